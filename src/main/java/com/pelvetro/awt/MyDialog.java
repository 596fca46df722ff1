package com.pelvetro.awt;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;

/**
 * A modal dialog with GridBag helpers
 */
public class MyDialog extends Dialog
{
	public MyDialog(Frame parent, String title)
	{
		super(parent, title, true);
	}

	/** gbAdd with the alignment flags and the weight flags given apart */
	public static void gbAdd(Container parent, Object comp, int x, int y, String align, String wgt)
	{
		MyGridBagConstraints.gbAdd(parent, comp, x, y, (align != null ? align : "") + (wgt != null ? wgt : ""));
	}
}

package com.pelvetro.awt.datatransfer;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

/**
 * Text access to the system clipboard
 */
public class Clipboard
{
	private Clipboard()
	{
	}

	/** @return the clipboard's text, or null if it holds none (or there is no clipboard) */
	public static String getString()
	{
		try
		{
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null).getTransferData(DataFlavor.stringFlavor);
		}
		catch (Throwable t)
		{
		}
		return null;
	}
}

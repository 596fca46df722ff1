package com.pelvetro.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * GridBagConstraints set from a flags string of letter+number pairs, e.g. "t5l30x1f1w2":
 *	t, l, b, r	top, left, bottom, right inset; i all four insets
 *	x, y		weightx, weighty
 *	w, h		gridwidth, gridheight
 *	f		fill: 0 none, 1 horizontal, 2 vertical, 3 both
 *	a		anchor as on a numeric keypad: 7 8 9 = NW N NE, 4 5 6 = W CENTER E, 1 2 3 = SW S SE
 */
public class MyGridBagConstraints extends GridBagConstraints
{
	private static final int[] ANCHORS = { CENTER, SOUTHWEST, SOUTH, SOUTHEAST, WEST, CENTER, EAST, NORTHWEST, NORTH, NORTHEAST };
	private static final int[] FILLS = { NONE, HORIZONTAL, VERTICAL, BOTH };

	public MyGridBagConstraints(int x, int y, String flags)
	{
		gridx = x;
		gridy = y;
		insets = new Insets(0, 0, 0, 0);

		int len = flags != null ? flags.length() : 0;

		for (int i = 0; i < len; )
		{
			char c = flags.charAt(i++);
			int start = i;

			while (i < len && Character.isDigit(flags.charAt(i)))
				i++;

			int n = i > start ? Integer.parseInt(flags.substring(start, i)) : 0;

			switch (c)
			{
			case 't':
				insets.top = n;
				break;
			case 'l':
				insets.left = n;
				break;
			case 'b':
				insets.bottom = n;
				break;
			case 'r':
				insets.right = n;
				break;
			case 'i':
				insets = new Insets(n, n, n, n);
				break;
			case 'x':
				weightx = n;
				break;
			case 'y':
				weighty = n;
				break;
			case 'w':
				gridwidth = n;
				break;
			case 'h':
				gridheight = n;
				break;
			case 'f':
				fill = FILLS[n & 3];
				break;
			case 'a':
				anchor = ANCHORS[n % 10];
				break;
			}
		}
	}

	/** Add comp (or a MyLabel of its text if it is not a Component) to a GridBagLayout container */
	public static void gbAdd(Container parent, Object comp, int x, int y, String flags)
	{
		Component c = comp instanceof Component ? (Component) comp : new MyLabel(String.valueOf(comp));

		parent.add(c);

		try
		{
			((GridBagLayout) parent.getLayout()).setConstraints(c, new MyGridBagConstraints(x, y, flags));
		}
		catch (Exception e)
		{
			System.out.println("gbAdd setConstraints failed: " + e);
		}
	}
}

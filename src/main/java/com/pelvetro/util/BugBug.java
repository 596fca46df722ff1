package com.pelvetro.util;

import java.awt.Component;

/**
	Avoid quirky browser behaviors & display issues that deserve *Bug Fixes*.
*/
public class BugBug
{
	private static boolean bNetscape = -1 != System.getProperty("java.vendor").indexOf("Netscape");
	private static boolean bVersion10x = System.getProperty("java.version").startsWith("1.0");

	private static int m_nNumSmoothPix;

	public static void imageWork(int w, int h)
	{
		// accumulate the number of smoothed pixels
		m_nNumSmoothPix += (w * h);
		if (m_nNumSmoothPix > 2000000) {
			m_nNumSmoothPix = 0;
		}
	}

	public static void repaint(Component c, long delay, int x, int y, int w, int h)
	{
		// clip a negative origin and skip empty areas
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (w > 0 && h > 0) {
			c.repaint(delay, x, y, w, h);
		}
	}

	public static boolean toTopFix()
	{
		return bVersion10x;
	}
}

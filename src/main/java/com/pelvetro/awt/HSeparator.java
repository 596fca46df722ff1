/*
 * Paints an etched horizontal rule: a gray line over a white line, across the full width, near the
 * vertical middle.
 */
package com.pelvetro.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * An etched horizontal rule
 */
public class HSeparator extends Canvas
{
	public Dimension getPreferredSize()
	{
		return new Dimension(10, 6);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void paint(Graphics g)
	{
		// At the preferred height of 6, y is 6 / 2 - 1 = 2, so the gray line sits on row 2 and the
		// white one on row 3.
		int w = getSize().width, y = getSize().height / 2 - 1;

		g.setColor(Color.gray);
		g.drawLine(0, y, w - 1, y);
		g.setColor(Color.white);
		g.drawLine(0, y + 1, w - 1, y + 1);
	}
}

package com.pelvetro.awt;

import java.awt.Rectangle;

/**
 * A rectangular hit region from (x1, y1) to (x2, y2)
 */
public class RectHitRegion extends HitRegion
{
	private int m_x1, m_y1, m_x2, m_y2;

	public RectHitRegion(String name, Object what, int x1, int y1, int x2, int y2)
	{
		super(name, what);
		m_x1 = Math.min(x1, x2);
		m_y1 = Math.min(y1, y2);
		m_x2 = Math.max(x1, x2);
		m_y2 = Math.max(y1, y2);
	}

	public Rectangle rect()
	{
		return new Rectangle(m_x1 + m_xOff, m_y1 + m_yOff, m_x2 - m_x1, m_y2 - m_y1);
	}
}

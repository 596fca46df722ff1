package com.pelvetro.awt;

import java.awt.Rectangle;

/**
 * A named, clickable area carrying an object. This base class has no area of its own:
 * subclasses give rect(), which includes the offset set by setExtra.
 */
public class HitRegion
{
	private String m_name;
	private Object m_what;
	protected int m_xOff, m_yOff;

	public HitRegion(String name, Object what)
	{
		m_name = name;
		m_what = what;
	}

	/** @return this region if it holds the point, else null */
	public HitRegion find(int x, int y)
	{
		Rectangle r = rect();
		return r != null && r.contains(x, y) ? this : null;
	}

	public boolean isa(String name)
	{
		return m_name != null && m_name.equals(name);
	}

	/** @return the area, or null if none */
	public Rectangle rect()
	{
		return null;
	}

	/** Offset the region by (xOff, yOff) */
	public void setExtra(int xOff, int yOff)
	{
		m_xOff = xOff;
		m_yOff = yOff;
	}

	public Object what()
	{
		return m_what;
	}
}

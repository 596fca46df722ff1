package com.pelvetro.plot;

import com.pelvetro.util.U;

import java.util.Date;

/**
 * A point in time, written as local "yyyy/MM/dd HH:mm:ss" (which new Date(String) reads back)
 */
public class MetricTime
{
	private long m_time;

	public MetricTime(long time)
	{
		m_time = time;
	}

	/** Reads the text written by toString (any form Date.parse accepts), or a count of milliseconds */
	public MetricTime(String s)
	{
		s = s.trim();
		try
		{
			m_time = Date.parse(s);
		}
		catch (IllegalArgumentException e)
		{
			m_time = Long.parseLong(s);
		}
	}

	public long getTime()
	{
		return m_time;
	}

	public String toString()
	{
		return U.yyyymmddhhmmss(m_time);
	}
}

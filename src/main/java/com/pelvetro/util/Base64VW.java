package com.pelvetro.util;

import java.util.Base64;

/**
 * Standard Base64 on a single line (no line breaks)
 */
public class Base64VW
{
	private Base64VW()
	{
	}

	public static String encode(byte[] b)
	{
		return Base64.getEncoder().encodeToString(b);
	}

	/** @return the decoded bytes, or null if s is not valid Base64 */
	public static byte[] decode(String s)
	{
		try
		{
			return Base64.getDecoder().decode(s.trim());
		}
		catch (Exception e)
		{
		}
		return null;
	}
}

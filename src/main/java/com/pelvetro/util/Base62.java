package com.pelvetro.util;

import com.pelvetro.crypt.MP;

/**
 * Packs text into the 62 characters 0-9, A-Z, a-z, so it can go into a URL
 * or a DNS label unescaped.
 */
public class Base62
{
	private Base62()
	{
	}

	/**
	 * Pack a string written in the 98 symbols tab, LF, CR and ' '..'~'
	 * (any other character is taken as '?'). The string is read as a number
	 * in base 98 (tab=0, LF=1, CR=2, ' '=3 ... '~'=97) behind a leading 1,
	 * which keeps leading zero symbols, and that number is written in base 62.
	 */
	public static String pack98(String s)
	{
		MP n = new MP(1);
		MP base = new MP(98);

		for (int i = 0; i < s.length(); i++)
		{
			n.mul(base).add(new MP(sym98(s.charAt(i))));
		}

		return n.toString(62);
	}

	private static int sym98(char c)
	{
		if (c == '\t')
			return 0;
		if (c == '\n')
			return 1;
		if (c == '\r')
			return 2;
		if (c < ' ' || c > '~')
			c = '?';
		return c - ' ' + 3;
	}
}

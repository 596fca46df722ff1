package com.pelvetro.net;

import comx.pelvetro.win32.Win32;

import java.net.URLEncoder;

/**
 * Sends the user to the vendor's recovery page for a program, when LiveUpdate is told to
 */
public class Recover
{
	private Recover()
	{
	}

	/** Open the vendor's recovery page for the named program in the browser; nothing if program is null */
	public static void go(String program)
	{
		if (program != null && program.length() > 0)
		{
			try
			{
				Win32.ShellOpen("http://secure.vendor.example/crm/Recover?p=" + URLEncoder.encode(program, "UTF-8"));
			}
			catch (Throwable t)
			{
			}
		}
	}
}

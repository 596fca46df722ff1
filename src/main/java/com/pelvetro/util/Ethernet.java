/*
 * Finds one hardware address for the machine, computed once when the class loads and returned by
 * addr(). On Windows it parses ipconfig /all output and falls back to Win32.getEID; elsewhere it
 * parses ifconfig -a. Output tokens of six hex groups are kept only if isAddressUsable accepts
 * them, and the numerically smallest wins, with 0 meaning none was found.
 */
package com.pelvetro.util;

import com.pelvetro.io.StreamReader;

import comx.pelvetro.win32.Win32;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
	Determine ethernet address
*/
public class Ethernet
{
	/**
	 * Hex strings of rejected addresses, so a rejected value stays rejected; it must be declared
	 * before g_eid because static initializers run in textual order and g_eid's constructor
	 * already uses it.
	 */
	private static Hashtable g_ex		= new Hashtable();
	
	private static Ethernet g_eid	= new Ethernet();
	
	private 		long m_eid;
	
	private Ethernet()
	{
		m_eid = init();
	}

	public static long addr()
	{
		return g_eid.m_eid;
	}
	
	private static long fromExec(String cmd)
	{
		long eid = 0L;
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			new StreamReader(p.getErrorStream(), System.err);
			eid = fromInputStream(p.getInputStream());
			p.destroy();
		}
		catch (Exception e) {
		}
		return eid;
	}
	
	// parse input stream output of program & return valid eid found
	
	private static long fromInputStream(final InputStream in)
		throws IOException
	{
		long nSelected = 0L; // no valid eid yet
		
		DataInputStream d = new DataInputStream(in);
		String s;
		boolean bSkip = false;
		while (null != (s = d.readLine())) {
			if (s.trim().length() > 0) {
				// skip the line following an NDIS line
				if (false == bSkip) {
					for (StringTokenizer tok = new StringTokenizer(s, "\r\n "); tok.hasMoreTokens();) {
						long E = isAddr(tok.nextToken());
						if (0L != E && isAddressUsable(E)) {
							// Taking the smallest usable value makes the result independent of the
							// order in which adapters are listed.
							if (0L == nSelected || E < nSelected) {
								nSelected = E;
							}
						}
					}
				}
				// bSkip comes from the current line, so only the line right after one mentioning
				// NDIS is ignored.
				bSkip = isNDIS(s);
			}
	    }
		return nSelected;	
	}
	
	private static long init()
	{
		long eid;
		if (OS.isWindows()) {
			eid = fromExec(U.mapWinExe("ipconfig.exe") + " /all"); // Windows
			if (0L == eid) {
				long E = Win32.getEID();
				if (isAddressUsable(E)) {
					eid = E;
				}
			}
		} else {
			eid = fromExec("ifconfig -a"); // Unix
		}
		return eid;
	}
	
	private static long isAddr(final String s)
	{
		try {
			long v = 0L;
			final StringTokenizer tok = new StringTokenizer(s, ":-");
			// "00-1A-2B-3C-4D-5E" parses to 0x001A2B3C4D5E; a group longer than two chars, or text
			// splitting into other than six groups, yields 0.
			if (6 == tok.countTokens()) {
				for (int i = 0; i < 6; ++i) {
					final String t = tok.nextToken();
					int n;
					switch (t.length()) {
						case 2:
						case 1:
							n = Integer.parseInt(t, 16);
							break;
						default:
							n = -1;
					}
					if (n < 0 || n >= 0x100) {
						return 0L;
					}
					v = 0x100L * v + n;
				}
				return v;
			}
		} catch (Exception ign) {
		}
		return 0L;
	}
	
	private static boolean isAddressUsable(long eid)
	{
		String s = Long.toHexString(eid);
		boolean bOK =
			-1 == s.indexOf("44455354") &&
			-1 == s.indexOf("4C4F4F50") &&
			-1 == s.indexOf("74890932") &&
			-1 == s.indexOf("FFFD01") &&
			-1 == s.indexOf("0222F0") &&
			0x5077 != (eid >> 24) &&
			0xff00 != (eid >> 24) &&
			false == s.endsWith("3030") &&
			false == isSuspect(eid) &&
			null == g_ex.get(s);
		if (false == bOK) {
			g_ex.put(s, s);
		}
		return bOK;
	}
	
	private static boolean isNDIS(String s)
	{
		int i = s.toLowerCase().indexOf("ndis");
		if (i >= 0) {
			return true; // ndis adapter
		}
		return false;	
	}
	
	/**
	 * Counts equal neighbouring nibbles among the low six; 0x111123 has three equal pairs, so it
	 * is suspect, while 0x111234 has two and is not.
	 */
	private static boolean isSuspect(long eid)
	{
		int n = 0;
		int k = -1;
		for (int i = 0; i < 6; ++i) {
			final int b = (int)eid & 0xF;
			if (b == k) {
				++n;
			}
			k = b;
			eid >>= 4;
		}
		if (n >= 3) {
			return true;
		}
		return false;
	}
}

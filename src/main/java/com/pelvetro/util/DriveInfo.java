package com.pelvetro.util;

import comx.pelvetro.win32.Win32;

/**
	Gets the serial number of a drive volume.
*/
public class DriveInfo
{
	private static int[] g_dsn = new int[26];
	
	/**
		Get the drive serial number for the specified drive
		
		@return dsn or zero if not accessible
	*/
	public static int dsn(char drive)
	{
		drive = Character.toLowerCase(drive);
		if (drive >= 'a' && drive <= 'z') {
			int i = drive - 'a';
			if (0 == g_dsn[i] && OS.isWindows()) {
				g_dsn[i] = Win32.dsn(drive);
			}
			return g_dsn[i];
		}
		return 0;
	}
		
	private static String hex(final long n, final int digits)
	{
		return U.zfill(Long.toHexString(n).toUpperCase(), digits);
	}
	
	public static String dsnDump()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Driveinfo" + " eid=" + hex(Ethernet.addr(), 12));
		for (int i = 0; i < g_dsn.length; ++i) {
			int dsn = Win32.dsn((char)('a' + i));
			if (0 != dsn) {
				sb.append(" dsn[" + i + "/" + (char)('a' + i) + "]=" + dsn + "/" + hex(0xFFFFFFFFL & dsn, 8));
			}
		}
		return sb.toString();
	}
}

package com.pelvetro.util;

/**
	Prints hex dumps of bytes.
*/
public class Dump
{
	private static String g_hex = "0123456789ABCDEF";
	
	public static void dump(final byte[] b) {
		dump(null, b);
	}
	
	public static void dump(final String pref, final byte[] b)
	{
		char[] buf = new char[76];
		int start = 0;
		
		if (null != pref) {
			System.out.println(pref);
		}
		while (start < b.length) {
			int v;
			int i;
			// clear line
			for (i = 0; i < buf.length; buf[i++] = ' ') {
			}
			// start line with offset
			put(buf, 0, start, 8);
			buf[8] = ':';
			
			//fill 16 hex values in columns 10..56 && text in cols 60..75
			for (i = 0; i < 16; i++) {
				final int O = (3 * i) + 10; // first column of hex columns
				final int E = start + i; // current byte in array b to dump
				if (E >= b.length) { // end?
					continue;
				}
				v = 0xFF & b[E]; // the byte to put out
				put(buf, O, 0xFF & b[E], 2); //print the hex
				buf[60+i] = (v < 32 || v >= 126) ? '.' : (char)v; //the text
			}
			start += 16;
			System.out.println(buf);
		}
	}
	
	private static void put(char buf[], int offset, int value, int places)
	{
		for (int i = 0; i < places; i++) {
			buf[offset + places - 1 - i] = g_hex.charAt(value % 16);
			value /= 16;
		}
	}
}

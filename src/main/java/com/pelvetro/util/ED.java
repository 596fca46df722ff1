package com.pelvetro.util;

import java.util.BitSet;

/**
	Simple reversible byte scrambling and URL-style string encoding.
*/
public class ED
{
	private static int g_largeprime = 1073741827;
	private static int g_offset = 107;
	private ED()
	{
	}

	/**
		uncompresses the unscrambled data
	*/
	public static byte[] dec(byte[] data)
	{
		return ZIP.uncompress(dec(data, g_largeprime));
	}

	public static byte[] dec(byte[] data, long seed)
	{
		byte[] out = (byte[])null;
		if (data != null && data.length > 0 && (int)data[0] == 'S') { // check version to use for enc
			// Use bytes other than first byte
			out = new byte[data.length - 1];
			int k = 0;
			for (int i = 0; i < out.length; ++i) {
				k = (int)((k+seed)%out.length);
				out[k] = (byte)((((int)data[1+i])^0xff) + g_offset);
			}
			return out;
		}
		return out;
	}

	/**
		decodes a URL-encoded string
	*/
	public static String decode(String s)
	{
		if (s != null) {
			int len = s.length();
			StringBuffer sb = new StringBuffer(len);
			for (int i = 0; i < len; i++) {
				char c = s.charAt(i);
				if (c == '+') {
					c = ' ';
				} else if (c == '%') {
					try {
						c = (char)Integer.parseInt(s.substring(i+1,i+3),16);
						i+=2;
					}
					catch (Exception e) {
						c = '%';
					}
				}
				sb.append(c);
			}
			return sb.toString();
		}
		return null;
	}

	/**
		compresses and scrambles byte[] to byte[]
	*/
	public static byte[] enc(byte[] data)
	{
		return enc(ZIP.compress(data), g_largeprime);
	}

	public static byte[] enc(byte[] data, long seed)
	{
		byte[] out = (byte[])null;
		if (data != null) {
			// Use first byte for version
			out = new byte[data.length + 1];
			out[0] = (byte)'S';
			int k = 0;
			for (int i = 0; i < data.length; ++i) {
				k = (int)((k+seed)%data.length);
				out[1+i] = (byte)(((int)(data[k]-g_offset)) ^0xff);
			}
			return out;
		}
		return out;
	}

	/**
		URL-encodes a string
	*/
	public static String encode(String s)
	{
		if (s != null) {
			int len = s.length();
			StringBuffer sb = new StringBuffer(len);
			for (int i = 0; i < len; i++) {
				char c = s.charAt(i);
				if (c_no.get(c)) {
					sb.append(c == ' ' ? '+' : c);
				} else {
					sb.append('%');
					sb.append(Character.forDigit((c >> 4) & 0xF,16));
					sb.append(Character.forDigit(c & 0xF,16));
				}
			}
			return sb.toString();
		}
		return null;
	}

	/**
		characters that are not encoded
	*/
	private static BitSet c_no = new BitSet(256);
	static {
		for (int i = 'a'; i <= 'z'; ++i) {
			c_no.set(i);
		}
		for (int i2 = 'A'; i2 <= 'Z'; ++i2) {
			c_no.set(i2);
		}
		for (int i3 = '0'; i3 <= '9'; ++i3) {
			c_no.set(i3);
		}
		c_no.set('/');
		c_no.set(' ');
	}
	private static byte[] scramble(byte[] data, int seed, int offset)
	{
		byte[] out = (byte[])null;
		if (data != null) {
			// Use first byte for version
			out = new byte[data.length + 1];
			out[0] = (byte)'S';
			int k = 0;
			for (int i = 0; i < data.length; ++i) {
				k = (k+seed)%data.length;
				out[1+i] = (byte)(((int)(data[k]-offset)) ^0xff);
			}
			return out;
		}
		return out;
	}

	private static byte[] unscramble(byte[] data, int seed, int offset)
	{
		byte[] out = (byte[])null;
		if (data != null && data.length > 0 && (int)data[0] == 'S') { // check version to use for enc
			// Use bytes other than first byte
			out = new byte[data.length - 1];
			int k = 0;
			for (int i = 0; i < out.length; ++i) {
				k = (k+seed)%out.length;
				out[k] = (byte)((((int)data[1+i])^0xff) + offset);
			}
			return out;
		}
		return out;
	}
}

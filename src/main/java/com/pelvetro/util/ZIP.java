package com.pelvetro.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZIP
{

private ZIP() {}

/**
 * Creates a compressed byte array that can be passed to uncompress.  The
 * first 5 bytes hold 'Z' and the uncompressed length, followed by the gzip
 * data.  Returns null on error.
**/
public static byte[]       compress(byte[] b)
{
	if (b != null)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			out.write('Z');
			for (int n = 3; n >= 0; n--) out.write((b.length
		         >> n*8) & 0xff);

			GZIPOutputStream tozip = new GZIPOutputStream(out);
			tozip.write(b);
			tozip.close();

			return out.toByteArray();
		}
		catch (Exception ex) {}
	}
	return null;
}

/**
 * Uncompresses a byte array created by compress.  Returns null on error.
**/
public static byte[]       uncompress(byte[] b)
{
	// 'Z' marks data produced by compress, followed by the big-endian length
	//
	if (b != null && b.length >= 5 && b[0] == 'Z')
	{
		int n_ufLength = 0, n_b = 0;
		for (int n = 1; n < 5; n++) n_ufLength =
		((n_ufLength <<  8) | (0xff & b[n]));

		byte[] b_ret   = new byte[n_ufLength];

		try
		{
			// Stream over the gzip data after the header
			//
			ByteArrayInputStream bytestream =
			new ByteArrayInputStream(b, 5, b.length - 5);

			GZIPInputStream unzip =
			new GZIPInputStream(bytestream);

			// Unzip the data
			//
			while (n_b < b_ret.length)
			{
				int n_rb
				=  unzip.read(b_ret,     n_b,
				              b_ret.length-n_b);
				if (n_rb <= 0) break;
				                                 n_b += n_rb;
			}
		}
		catch (Exception ignore) {}

		return n_b == b_ret.length
			?           b_ret
			:                null;
	}
	else
	{
		return null;
	}
}

}

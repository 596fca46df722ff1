package com.pelvetro.util;

import com.pelvetro.io.IO;

public class vsign
{

// Marker separating the file contents from the appended signature data.
private static byte[] g_sig = { ',',  'C',  'W',  '"',  0x17, 0x1A, 'M',  'S',
                                '[',  0x13, 'Y',  '6',  '@',  'L',  'A',  'c'  };

/**
 * Returns the file bytes padded to a multiple of 16, followed by g_sig and
 * the signature bytes.
**/
private static byte[] doSet(byte[] b_file, byte[] b_signature)
{
	int n_fb  = b_file.length,
	    n_st  = b_signature.length,
	    n_vs  = g_sig.length,
	    n_pad = (16 - (n_fb % 16)) % 16;

	byte[] b = new byte[n_fb + n_pad + n_vs + n_st];

	System.arraycopy(b_file     , 0, b,               0, n_fb );
	System.arraycopy(g_sig      , 0, b,    n_fb + n_pad, n_vs );
	System.arraycopy(b_signature, 0, b, n_fb + n_pad + n_vs, n_st );

	return b;
}

/**
 * Returns Signature read from ps_path.  Null is returned on error.
**/
public static KVLine get(String ps_path)
{
	byte[] b_in =                           IO.readFile(ps_path);
	if (                              b_in != null)
	{
		String s      = U.btos(b_in);
		int    rs_sig =
		s.lastIndexOf(U.btos(g_sig));

		if (                      rs_sig > 0)
		{
			return new KVLine(s.substring(rs_sig + g_sig.length), "\r\n");
		}
	}
	return null;
}

/**
 * Returns the contents of ps_path with pa_signature appended as a signature,
 * one line per entry.
**/
public static byte[] set(String ps_path, String[] pa_signature)
{
	byte[] b_in   = IO.readFile(ps_path);
	if (b_in == null)
	return  null;
	StringBuffer line = new            StringBuffer();

	for (int n = 0; n < pa_signature.length; n++)
	{
		line.append(pa_signature[n]);
		line.append("\r\n");
	}

	return doSet(b_in, line.toString().getBytes());
}

/**
 * Appends the contents of ps_sigPath as a signature to ps_path, overwriting
 * ps_path.  Returns null on success, or a descriptive error if not.
**/
public static String set(String ps_path, String ps_sigPath)
{
	byte[] b_in  = IO.readFile(ps_path   );
	byte[] b_sig = IO.readFile(ps_sigPath);

	if (b_in  == null)
	return  new StringBuffer("'").append(ps_path   ).append("' not found").toString();
	else if (b_sig == null)
	return  new StringBuffer("'").append(ps_sigPath).append("' not found").toString();

	return IO.writeFile(ps_path, doSet(b_in, b_sig))
		?   null
		:   new StringBuffer("Error writing to '").append(ps_path).append("'").toString();
}

}

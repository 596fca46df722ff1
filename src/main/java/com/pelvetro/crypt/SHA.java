/*
 * Computes a SHA-1 digest as 40 uppercase hex characters. compute(byte[]) builds a separate
 * padding array and reads 64-byte blocks straight from data, followed by that padding. Each block
 * is expanded into an 80-word schedule and run through four 20-round stages that update the five
 * chaining words h0..h4. outputHex then writes those words big-endian.
 */
package com.pelvetro.crypt;

import com.pelvetro.util.U;

public class SHA
{
	private static char [] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Computes the SHA checksum on an array of bytes
     * @param  data An array of bytes
     * @return The hexadecimal string (40 chars long) of the SHA 160 bits checksum
     */
	
	public static String compute(byte [] data)
	{
		/*
		** Calc padding
		*/
		
		int len = data.length;
		
		// Padding is 0x80, then zeros, then the 64-bit big-endian bit length, rounding the total
		// up to a multiple of 64 bytes. For example, len=3 gives 61 padding bytes, while len=56
		// gives 72 because the length field no longer fits in the first block.
		byte [] padded = new byte [((len + 1 + 8 + 63)/ 64) * 64 - len];
		
		padded[0] = (byte)(1 << 7);
		
		long bits = len * 8L;
		
		for (int i = 0; i < 8; i ++)
		{
			padded[padded.length - 1 - i] = (byte)(0xFFL & (bits >> (i * 8)));
		}

        int h0 = 0x67452301, 
			h1 = 0xEFCDAB89, 
			h2 = 0x98BADCFE, 
			h3 = 0x10325476, 
			h4 = 0xC3D2E1F0;
        
        int [] w = new int [80];
        
        // bx advances inside the word loop, 64 bytes per block, which is why the outer loop has no
        // increment.
        for (int bx = 0, t = 0; bx < len + padded.length; )
        {
	        for (t = 0; t < 16; t ++)
	        {
	        	int v = 0;
	        	
	        	for (int i = 0; i < 4; i ++, bx ++)
	        	{
	        		v <<= 8;
	        		// Bytes past the end of the input come from padded, offset by len.
	        		v |= 0xFF & (bx < len ? data[bx] : padded[bx - len]);
	        	}
	            w[t] = v;
	        }
	        
	        /*
	        ** Expand
	        */
	        
	        for (t = 16; t < 80; t ++)
	        {
	        	int v = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
	        	
	        	// Java masks int shift distances to five bits, so >>> -1 is >>> 31 and this line
	        	// is a rotate left by 1. Likewise, the -5 and -30 distances below give rotates
	        	// left by 5 and 30.
	        	w[t] = (v << 1) | (v >>> -1);
	        }
	        
	        /*
	        ** Process
	        */
	        
	        int a = h0, b = h1, c = h2, d = h3, e = h4;
	        
	        final int K1 = 0x5A827999;
	
	        for (t = 0; t < 20; t ++)
	        {
	           int temp = (a << 5 | a >>> -5) + ((b & c) | (~b & d)) + e + w[t] + K1;
	           e = d;
	           d = c;
	           c = b << 30 | b >>> -30;
	           b = a;
	           a = temp; 
	        }
	
			final int K2 = 0x6ED9EBA1;
	
	        for (t = 20; t < 40; t ++) 
	        {
	           int temp = (a<<5 | a>>>-5) + (b ^ c ^ d) + e + w[t] + K2;
	           e = d;
	           d = c;
	           c = b<<30 | b>>>-30;
	           b = a;
	           a = temp;
	        }
	
			final int K3 = 0x8F1BBCDC;
	
	        for (t = 40; t < 60; t ++)
	        {
	           int temp = (a << 5 | a >>> -5) + ((b & c) | (b & d) | (c & d)) + e + w[t] + K3;
	           e = d;
	           d = c;
	           c = b << 30 | b >>> -30;
	           b = a;
	           a = temp;
	        }
	
			final int K4 = 0xCA62C1D6;
	
	        for (t = 60; t < 80; t ++)
	        {
	           int temp = (a << 5 | a >>> -5) + (b ^ c ^ d) + e + w[t] + K4;
	           e = d;
	           d = c;
	           c = b << 30 | b >>> -30;
	           b = a;
	           a = temp;
	        }
	
	        h0 += a;
	        h1 += b;
	        h2 += c;
	        h3 += d;
	        h4 += e;
        }
        
        StringBuffer buf = new StringBuffer(40);
        
        outputHex(buf, h0);
        outputHex(buf, h1);
        outputHex(buf, h2);
        outputHex(buf, h3);
        outputHex(buf, h4);

        return buf.toString();
	}
    
    /**
     * Computes the SHA checksum from a string
     * @param  s The string to calculate the checksum on
     * @return The hexadecimal string of the corresponding SHA checksum
     */
 
    public static String compute(String s)
    {
		return compute(U.stob(s));
    }

	private static String hex(int v)
	{
		String s = "";
		for (int i = 0; i < 8; i ++)
		{
			int q = (v >> (i * 4)) & 0x0F;
			s = new StringBuffer(String.valueOf((char)(q < 10 ? '0' + q : 'A' + (q - 10)))).append(s).toString();
		}
		return s;		
	}

	private static void outputHex(StringBuffer buf, int v)
	{
		for (int i = 0; i < 8; i ++)
		{
			// Takes the top nibble first, so each word prints most significant digit first.
			buf.append(HEX[v >>> 28]);
			v <<= 4;
		}
	}	
}

/*
 * Loads a data file from the data directory into two shared values, a list of text lines and a raw
 * byte block, and hands them out under one lock. reboot runs load, which unscrambles the file,
 * inflates it, then walks its marked sections. Until reboot has run, getP returns an empty array
 * and getG returns null.
 */
package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.io.RandomAccessByteArray;
import com.pelvetro.util.Lock;
import com.pelvetro.util.MyVector;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class VDB
{
	private static final String 		g_vdbFilename = new File(Boot.dataDir(), "geo.vdb").toString();
	private static Lock 				g_lock = new Lock();
	private static String[] 			g_places;
	private static byte[]				g_geo;
	
	private static String[] bytolines(byte[] b)
	{
		String s;
		MyVector vs = new MyVector();
		RandomAccessByteArray rab = new RandomAccessByteArray(b);
		while (null != (s = rab.readLine())) {
			vs.add(s);
		}
		return vs.toStrings();
	}

	private static int getn4(InputStream in) throws IOException
	{
		int n = 0;
		// Reads four bytes big-endian, so the bytes 0, 0, 1, 2 give 1*256+2 = 258.
		for (int i=0; i < 4; n = (256*n) + in.read(), i++) {
			;
		}
		return n;
	}

	private static byte[] uncompress(byte[] bytes)
	{
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
			// Only input whose first byte is 'f' is inflated; that byte is followed by a 4-byte
			// size and a gzip stream, and any other input yields null.
			if (bin.read() == 'f') {
				
				int uncompressedSize = getn4(bin);
				byte[] b = new byte[uncompressedSize];
	
				GZIPInputStream gz = new GZIPInputStream(bin);
				int copied = 0;
				for (int itemCopied; 0 < (itemCopied = gz.read(b, copied, b.length - copied)); copied += itemCopied) {
					;
				}
				// The output is kept only if the gzip stream filled exactly the announced size.
				return copied==b.length?b:null;
			}
		} catch (Exception e) {
			System.out.println(""+e);
		}
		return null;
	}
	
	// Undoes the byte scrambling of a file that starts with 'e'
	private static byte[] decrypt(byte[] b)
	{
		byte[] c = null;
		if (b != null && b.length > 0) {
			if (b[0] == 'e') {
				c = new byte[b.length-1];
				for (int i=0; i < c.length; i++) {
					// Payload byte i lands at position i*521 mod length, so with a length of 3 the
					// bytes go to positions 0, 2 and 1.
					c[i*521%c.length] = b[1+i];
				}
			}
		}
		return c;
	}
	
	public static String getFilename()
	{
		return g_vdbFilename;
	}
	
	public static void reboot()
	{
		synchronized (g_lock) {
			load();
		}
	}
	
	public static String[] getP()
	{
		synchronized (g_lock) {
			return g_places != null ? g_places : new String[0];
		}
	}
	
	public static byte[] getG()
	{
		synchronized (g_lock) {
			return g_geo;
		}
	}
	
	private static void load()
	{
		String filename = getFilename();
		try {
			byte[] b = decrypt(IO.readFile(filename));
			b = uncompress(b);
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(b));
			// Each section starts with a fixed marker, a name line and a length line
			for (;-1313754703 == getn4(din);) {
				String s = din.readLine();
				int count = Integer.parseInt(din.readLine());
				byte[] data = new byte[count];
				// Sections other than *P and *G are read and dropped, and a section missing from
				// the file leaves its previous value in place.
				din.read(data);
				if (s.equals("*P")) {
					g_places = bytolines(data);
				} else if (s.equals("*G")) {
					g_geo = data;
				}
			}
		} catch (Exception e) {
			System.out.println(""+e);
		}
	}

}

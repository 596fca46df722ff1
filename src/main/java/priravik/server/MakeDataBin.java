/*
 * Writes the download and upload test files into the www directory by concatenating chunks of
 * random bytes until each requested size is reached.
 */
package priravik.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

// Generates random data.bin and upload.bin files for the myspeed test
public class MakeDataBin
{
	private static Random g_r = new Random(System.currentTimeMillis());
	/**
	 * Emits bytes so that each ordered pair of consecutive bytes occurs at most once per call.
	 * Each draw tries up to 7 neighbouring values, and with only 65536 possible pairs a chunk is
	 * at most 65536 bytes long.
	 */
	private static byte[] gen()
	{
		ByteArrayOutputStream hOut = new ByteArrayOutputStream();
		boolean pairs[][] = new boolean[256][256];
		int last = 0;
		for (int i = 0; i < 65536 * 3; i ++)
		{
			int ch = g_r.nextInt() & 0xff;
			for (int j = 0; j < 7; j ++)
			{
				int ch2 = (ch + j) & 0xff;
				if (pairs[last][ch2] == false)
				{
					hOut.write((char)ch2);
					pairs[last][ch2] = true;
					last = ch2;
				}
			}
		}

		return hOut.toByteArray();
	}
	public static boolean makeDataBin()
	{
		// Both files are always attempted, since each result is stored before being combined.
		// data.bin gets 10485760 bytes and upload.bin gets 9.
		final boolean b1 = makeDataBin("data.bin", 10485760);
		final boolean b2 = makeDataBin("upload.bin", 9);
		return b1 && b2 ? true : false;
	}
	private static boolean makeDataBin(String binName, int size)
	{
		File www = Boot.wwwDir();
		// mkdirs on a child creates the www directory as well.
		if(!www.exists())
			(new File(www, "aaa")).mkdirs();
		FileOutputStream hOut = null;
		byte []b;
		File dtBin = new File(www, binName);
		try
		{
			hOut = new FileOutputStream(dtBin);
			while(size > 0)
			{
				b = gen();
				// The last chunk is trimmed so the file ends at exactly size bytes.
				int len = Math.min(size, b.length);
				hOut.write(b, 0, len);
				size -= len;
			}
			return true;
		}
		catch(Exception ex)
		{
			Boot.appLog("MakeDataBin exception:" + ex.getMessage());
			return false;
		}
		finally
		{
			try
			{
				hOut.close();
			}
			catch(Exception ioex){};
		}
	}
}

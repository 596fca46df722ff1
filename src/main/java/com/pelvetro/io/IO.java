package com.pelvetro.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

/**
 * Static file helpers. Every call returns null/false on error instead of throwing.
 */
public class IO
{
	/** The filesystem separator */
	public static final String sep = File.separator;

	private IO()
	{
	}

	/** Append a line (plus CRLF) to a file, creating the file if need be */
	public static boolean append(String filename, String line)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(filename, true);
			out.write((line + "\r\n").getBytes());
			return true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (Exception e2)
			{
			}
		}
		return false;
	}

	public static BufferedInputStream buffer(InputStream in)
	{
		return new BufferedInputStream(in, 4096);
	}

	public static BufferedOutputStream buffer(OutputStream out)
	{
		return new BufferedOutputStream(out, 4096);
	}

	public static boolean delete(String filename)
	{
		try
		{
			return new File(filename).delete();
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/** The current user's folder ("Documents and Settings" on old Windows), ending in a separator */
	public static String dscDir()
	{
		String dir = System.getProperty("user.home", ".");
		return dir.endsWith(sep) ? dir : dir + sep;
	}

	public static boolean exists(String filename)
	{
		return filename != null && new File(filename).exists();
	}

	/** Create the parent folders of the specified file */
	public static void mkdirs(File f)
	{
		try
		{
			new File(f.getParent()).mkdirs();
		}
		catch (Exception e)
		{
		}
	}

	public static void mkdirs(String f)
	{
		try
		{
			mkdirs(new File(f));
		}
		catch (Exception e)
		{
		}
	}

	/** Read a whole file, null on error */
	public static byte[] readFile(String filename)
	{
		RandomAccessFile f = null;
		byte[] b = null;
		boolean good = false;
		try
		{
			f = new RandomAccessFile(filename, "r");
			b = new byte[(int) f.length()];
			f.readFully(b);
			good = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				f.close();
			}
			catch (Exception e)
			{
			}
		}
		return good ? b : null;
	}

	/** Read a whole file through its channel, null on error */
	public static byte[] readFileChannel(String filename)
	{
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(filename);
			FileChannel ch = in.getChannel();
			ByteBuffer bb = ByteBuffer.allocate((int) ch.size());
			while (bb.hasRemaining() && ch.read(bb) >= 0)
				;
			return bb.array();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e2)
			{
			}
		}
		return null;
	}

	/** The first line of a file, null if missing */
	public static String readFileLine(String filename)
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
			return reader.readLine();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (Exception e2)
			{
			}
		}
		return null;
	}

	/** The lines of a file (bytes taken as characters), null if missing */
	public static String[] readFileLines(String filename)
	{
		DataInputStream in = null;
		try
		{
			Vector v = new Vector();
			in = new DataInputStream(buffer(new FileInputStream(filename)));
			for (String line; (line = in.readLine()) != null; )
				v.addElement(line);
			String[] lines = new String[v.size()];
			v.copyInto(lines);
			return lines;
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e2)
			{
			}
		}
		return null;
	}

	public static boolean writeFile(String filename, byte[] b)
	{
		FileOutputStream f = null;
		try
		{
			f = new FileOutputStream(filename);
			f.write(b);
			return true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				f.close();
			}
			catch (Exception e2)
			{
			}
		}
		return false;
	}

	public static boolean writeFile(String filename, StringBuffer sb)
	{
		return writeFile(filename, sb.toString().getBytes());
	}

	/** Overwrite a file with a single line plus CRLF */
	public static boolean writeFileLine(String filename, String line)
	{
		return writeFile(filename, (line + "\r\n").getBytes());
	}

	/** Overwrite a file with lines, each plus CRLF, characters written as bytes (as readFileLines reads them) */
	public static boolean writeFileLines(String filename, String[] lines)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			sb.append(lines[i]).append("\r\n");
		try
		{
			return writeFile(filename, sb.toString().getBytes("ISO-8859-1"));
		}
		catch (Exception e)
		{
			return false;
		}
	}
}

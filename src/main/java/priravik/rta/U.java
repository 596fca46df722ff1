package priravik.rta;

import com.pelvetro.crypt.SHA;
import com.pelvetro.io.IO;
import com.pelvetro.util.Base64VW;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.Label;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * General-purpose utility functions for the remote agent. The agent also runs
 * inside the server, so nothing here depends on the server's Boot.
 */
public class U
{
	private U()
	{
	}

	// Read a file, null if it is missing or unreadable
	public static byte[] readFile(String filename)
	{
		return IO.readFile(filename);
	}

	// Write a byte array to a file
	public static boolean writeFile(String filename, byte[] b)
	{
		return IO.writeFile(filename, b);
	}

	// Delete the specified dir and every file under it
	public static boolean deleteDir(File dir)
	{
		if (!dir.exists())
			return true;

		String[] fileList = dir.list();
		boolean good = true;
		for (int i = 0; fileList != null && i < fileList.length; i++)
		{
			if (fileList[i].equals(".") || fileList[i].equals(".."))
				continue;
			File f = new File(dir, fileList[i]);
			if (f.isDirectory())
				good &= deleteDir(f);
			else
				good &= f.delete();
		}

		good &= dir.delete();
		return good;
	}

	// Read the entire contents of the specified stream
	public static byte[] readStream(InputStream is) throws IOException
	{
		byte[] result = new byte[0];
		int increment = 65536, pos = 0;
		byte[] data2 = new byte[increment];
		while (true)
		{
			int read = is.read(data2, 0, data2.length);
			if (read < 0)
				break;

			while (pos + read > result.length)
			{
				byte[] data3 = new byte[result.length + increment];
				System.arraycopy(result, 0, data3, 0, pos);
				result = data3;
			}

			System.arraycopy(data2, 0, result, pos, read);
			pos += read;
		}

		byte[] result2 = new byte[pos];
		System.arraycopy(result, 0, result2, 0, result2.length);
		return result2;
	}

	// "key=value" tokens separated by any of delims into a Hashtable
	public static Hashtable stringToHash(String s, String delims)
	{
		if (s == null)
			return null;

		Hashtable result = new Hashtable();
		for (StringTokenizer st = new StringTokenizer(s, delims); st.hasMoreTokens();)
		{
			String tok = st.nextToken();
			int pos = tok.indexOf('=');
			if (pos > 0)
				result.put(tok.substring(0, pos), tok.substring(pos + 1));
		}
		return result;
	}

	// Decode a string made by the server's Util.encToHex, null if the checksum is wrong
	public static String decFromHex(String str)
	{
		if (str.length() < 10)
			return null;
		String crc = str.substring(0, 10);
		str = str.substring(10);

		if (!SHA.compute(str).substring(0, 10).toUpperCase().equals(crc))
			return null;

		final String key = "electron/muon\\tau|Ths5a73nut7n000typs";
		byte[] key2 = key.getBytes();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			short c = -1;
			try
			{
				c = Short.parseShort(str.substring(i * 2, i * 2 + 2), 16);
				c ^= (short) key2[i % key2.length];
			}
			catch (Exception e)
			{
				c = -1;
			}

			if (c >= 0)
				buf.append((char) c);
		}
		return buf.toString();
	}

	// Fetch the contents of a URL, null on failure
	public static byte[] readUrl(URL url)
	{
		InputStream is = null;
		try
		{
			is = url.openStream();
			return readStream(is);
		}
		catch (Exception e)
		{
			Boot.appLog("Could not read " + url + ": " + e);
			return null;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static String sha(String s)
	{
		return SHA.compute(s);
	}

	// Decode a string made by the server's Util.enc, null if it is not Base64
	public static String base64Decode(String s)
	{
		byte[] b = Base64VW.decode(s);
		return b == null ? null : new String(b);
	}

	// True if both tables hold the same keys and values
	public static boolean compareHash(Hashtable a, Hashtable b)
	{
		if (a == null || b == null)
			return a == b;
		if (a.size() != b.size())
			return false;
		for (Enumeration e = a.keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			if (!a.get(key).equals(b.get(key)))
				return false;
		}
		return true;
	}

	public static String stringsToString(String[] strings, String delim)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; strings != null && i < strings.length; i++)
		{
			if (i > 0)
				buf.append(delim);
			buf.append(strings[i]);
		}
		return buf.toString();
	}

	public static Component label(String text)
	{
		return new Label(text);
	}

	public static Component label(String text, int size)
	{
		Label l = new Label(text);
		l.setFont(new Font("SansSerif", Font.PLAIN, size));
		return l;
	}

	// An image from the agent's resource folder
	public static Image getImage(Component c, String name)
	{
		Image image = null;
		try
		{
			image = c.getToolkit().getImage(new File(Boot.resDir(), name).toString());
		}
		catch (Exception e)
		{
		}
		return image;
	}

	public static void centreMe(Window w)
	{
		com.pelvetro.util.U.centreMe(w);
	}

	public static void gbAdd(Container parent, Object comp, int x, int y, String flags)
	{
		com.pelvetro.util.U.gbAdd(parent, comp, x, y, flags);
	}
}

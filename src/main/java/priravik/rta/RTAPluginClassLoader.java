package priravik.rta;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RTAPluginClassLoader extends ClassLoader
{
	private Hashtable m_classes;
	private byte[] m_jar;
	
	
	public RTAPluginClassLoader(File fJar, String name)
	{
		m_classes = new Hashtable();
		m_jar = readFile(fJar);
		if (m_jar == null)
			throw RTAPluginClassLoader.<RuntimeException>sneakyThrow(new FileNotFoundException(fJar.toString()));
	}

	// Reads the whole file; null if it is missing, unreadable or short
	private static byte[] readFile(File f)
	{
		if (!f.exists())
			return null;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			int off = 0;
			while (off < data.length)
			{
				int read = fis.read(data, off, data.length - off);
				if (read < 0)
					break;
				off += read;
			}
			return (off == data.length) ? data : null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
	
    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
    	String clsName = name.substring(name.lastIndexOf(".") + 1);
    	if (clsName == null)
    		return findSystemClass(name);
    	Class c = (Class)m_classes.get(name);
		if (c != null)
		{
			if (resolve)
				resolveClass(c);
			return c;
		}
		byte[] code = null;
		if (m_jar != null)
		{
			ZipInputStream zis = null;
			try
			{
				zis = new ZipInputStream(new ByteArrayInputStream(m_jar));
				ZipEntry ze = null;
				while ((ze = zis.getNextEntry()) != null)
				{
					if ((name.replace('.','/') + ".class").equals(ze.getName()))
					{
						code = U.readStream(zis);
						break;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					zis.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		c = (code != null) ? defineClass(code, 0, code.length) : null;
		if (c != null)
		{
			if (resolve)
				resolveClass(c);
			m_classes.put(name, c);
		}
		else
		{
			// Not in the plug-in jar; fall back to the system class loader
			c = findSystemClass(name);
		}
		return c;
    }
}

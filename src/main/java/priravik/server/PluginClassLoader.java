/*
 * Loads classes whose names begin with the plugin prefix from jars under the plugins directory,
 * and hands every other name, and any failed lookup, to the system loader. The first segment after
 * the prefix names both a subdirectory and its jar, so "mssplugins.foo.Bar" is read from
 * foo/foo.jar as entry "mssplugins/foo/Bar.class". Jar bytes are cached per path and defined
 * classes per name.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads classes from plugin jar files.  Plugin classes are
 * assumed to be packaged in the jar files.
 */
public class PluginClassLoader extends ClassLoader
{
	private Hashtable m_classes = new Hashtable();
	private Hashtable m_jars = new Hashtable();

	public PluginClassLoader()
	{
	}

	/**
	 * Loads a class by name.
	 */
	public Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException
	{
		String pp = "mssplugins.";
		if (name.startsWith(pp))
		{
			String rname = name.substring(pp.length());
			int q = rname.indexOf(".");
			// q > 0 needs a non-empty segment followed by a dot, so a name like "mssplugins.Bar"
			// yields null and goes to the system loader.
			String jarname = (q > 0) ? rname.substring(0, q) : null;
			if (jarname != null)
			{
				// Reusing the cached class avoids defining the same name twice in this loader,
				// which defineClass rejects.
				Class c = (Class)m_classes.get(name);
				if (c != null)
				{
					if (resolve) { resolveClass(c); }
					return c;
				}
				String jarpath =
					new File(new File(Boot.pluginsDir(), jarname),
						jarname + ".jar").toString();
				byte[] jardata = (byte[])m_jars.get(jarpath);
				if (jardata == null)
				{
					// Load and cache the jar file as a byte array:
					jardata = IO.readFile(jarpath);
					if (jardata != null)
					{
						// Only successful reads are cached, so a missing jar is read again on the
						// next lookup.
						m_jars.put(jarpath, jardata);
					}
				}

				byte[] classdata = null;
				if (jardata != null)
				{
					ZipInputStream zis = null;
					try
					{
						zis = new ZipInputStream(
							new ByteArrayInputStream(jardata));
						ZipEntry entry = null;
						while ((entry = zis.getNextEntry()) != null)
						{
							String classfilename =
								name.replace('.', '/') + ".class";
							if (classfilename.equals(entry.getName()))
							{
								classdata = readStream(zis);
								break;
							}
						}
					}
					catch (Exception ex)
					{
						Boot.appLog(
							"PluginClassLoader.loadClass exception:" +
							ex.getMessage());
						classdata = null;
					}
					finally
					{
						try { zis.close(); } catch (Exception ex) { }
						zis = null;
					}
				}

				if (classdata != null)
				{
					c = defineClass(classdata, 0, classdata.length);
					if (c != null)
					{
						if (resolve) { resolveClass(c); }
						m_classes.put(name, c);
						return c;
					}
				}
			}
		}
		return findSystemClass(name);
	}

	private byte[] readStream(InputStream is)
		throws IOException
	{
		byte[] data = new byte[0];
		byte[] buf = new byte[64*1024];
		int incr = 64*1024;
		int total = 0;
		while (true)
		{
			int rc = is.read(buf, 0, buf.length);
			if (rc < 0) { break; }
			// Grows the array in 64 KB steps until the chunk fits; 60 KB held plus a 10 KB read in
			// a 64 KB array grows it to 128 KB.
			while ((total + rc) > data.length)
			{
				byte[] ndata = new byte[data.length+incr];
				System.arraycopy(data, 0, ndata, 0, total);
				data = ndata;
			}
			System.arraycopy(buf, 0, data, total, rc);
			total += rc;
		}
		// Copy data into an array of correct length:
		byte[] ndata = new byte[total];
		System.arraycopy(data, 0, ndata, 0, ndata.length);
		return ndata;
	}
}

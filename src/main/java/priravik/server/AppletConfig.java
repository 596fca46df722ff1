package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An applet configuration: the key=value settings in a .bin file that a published applet
 * page names (APPLETCONFIG). A publication's own config (www/NAME.bin) is made from the
 * .bin files of its applet templates. The names of the configs made are kept in
 * appletconfigs.db, one "name=description" line each.
 */
public class AppletConfig
{
	private static final File	CONFIGSFILE	= new File(Boot.storageDir(), "appletconfigs.db");

	private static Hashtable	g_configs	= new Hashtable();	// key is the config name, val its description

	private File				m_file;
	private Hashtable			m_values	= new Hashtable();

	public AppletConfig(File file)
	{
		m_file = file;
	}

	/** loads the names of the applet configs */
	public static synchronized void init()
	{
		Hashtable	h = read(CONFIGSFILE);
		g_configs = h == null ? new Hashtable() : h;
	}

	/** adds (or replaces) the applet config called name */
	public static synchronized void addConfig(String name, String description)
	{
		g_configs.put(name, description == null ? "-" : description);
		write(CONFIGSFILE, g_configs);
	}

	/**
	 * Reads the settings from the file. With bCreate a missing file is a new, empty config;
	 * without it a missing file is an error.
	 */
	public boolean load(boolean bCreate)
	{
		Hashtable	h = read(m_file);
		m_values = h == null ? new Hashtable() : h;
		if (h == null && !bCreate)
		{
			Boot.appLog("AppletConfig.load could not read " + m_file);
			return false;
		}
		return true;
	}

	/** copies the settings of ac into this config */
	public void copyInto(AppletConfig ac)
	{
		m_values.putAll(ac.m_values);
	}

	public boolean save()
	{
		return write(m_file, m_values);
	}

	/** the key=value lines of a file, null if it cannot be read */
	private static Hashtable read(File file)
	{
		String		lines[] = IO.readFileLines(file.toString());
		if (lines == null)
			return null;
		Hashtable	h = new Hashtable();
		for (int i=0; i < lines.length; i++) {
			int		n = lines[i].indexOf('=');
			if (n > 0)
				h.put(lines[i].substring(0, n), lines[i].substring(n + 1));
		}
		return h;
	}

	private static boolean write(File file, Hashtable h)
	{
		StringBuffer	out = new StringBuffer();
		for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
			String		key = (String)e.nextElement();
			out.append(key).append('=').append(h.get(key)).append("\n");
		}

		FileWriter		w = null;
		try
		{
			file.getAbsoluteFile().getParentFile().mkdirs();
			w = new FileWriter(file);
			w.write(out.toString());
			return true;
		}
		catch (Exception e) {
			Boot.appLog("AppletConfig.write " + file + " exception:" + e.getMessage());
			return false;
		}
		finally
		{
			try { w.close(); }
			catch (Exception e) {}
		}
	}
}

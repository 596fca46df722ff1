/*
 * Static settings store filled once from startup.ini in the working directory and read through
 * typed getters. Call load before reading: until then every getter returns its default. Load does
 * nothing when the file is absent, and logs any read failure.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class VisualPulseINI {

	private static Properties g_prop = new Properties();

	
	private VisualPulseINI() { }
		
	public static String get(String key) { return get(key, null); }
	/**
	 * A missing key gives null, which Integer.parseInt rejects, so missing and unparsable values
	 * both fall back to defaultVal; the long overload works the same way.
	 */
	public static int get(String key, int defaultVal) { int ret = defaultVal; try { ret = Integer.parseInt(getProperty(key, null)); } catch (Exception e) { } return ret; }
	public static long get(String key, long defaultVal) { long ret = defaultVal; try { ret = Long.parseLong(getProperty(key, null)); } catch (Exception e) { } return ret; }
	public static String get(String key, String defaultVal) { return getProperty(key, defaultVal); }
	/**
	 * Only integers count: "1" or "5" give true, "0" gives false, and text such as "true" fails to
	 * parse and yields the default.
	 */
	public static boolean get(String key, boolean defaultVal) { return (get(key, defaultVal ? 1 : 0) != 0); }
	private static String getProperty(String key, String defaultVal) { return g_prop.getProperty(key, defaultVal); }
	
	public static void load()
	{
		try {
			if (new File("startup.ini").exists() == false) return;
			InputStream is = IO.buffer(new FileInputStream(makeFilename()));
			g_prop.load(is);
			is.close();
		}
		catch (Exception e) {
			Boot.appLog("VisualPulseINI.load exception:" + e.getMessage());
		}
	}
	
	public static String makeFilename()
	{
		return new File("startup.ini").toString();
	}
}

/*
 * Looks up display strings in the Messages bundle family. getBundle caches one bundle per language
 * code, init picks the bundle that every s() call reads, and the s() variants fetch a string and
 * can substitute arguments with MessageFormat. The static initializer selects English, so s()
 * works before any init call, and a later init switches the bundle for all callers.
 */
package com.pelvetro.rc;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
	Resource string class
*/
public class RC
{
	/**
	 * Cache keyed by language code; entries are never removed.
	 */
	private static Hashtable g_ht = new Hashtable();
	private static ResourceBundle g_def;
	
	private RC() {}
	public static ResourceBundle getBundle(String language)
	{
		ResourceBundle rc = (ResourceBundle)g_ht.get(language);
		if (null == rc) {
			Locale locDef = Locale.getDefault();
			Locale locUse = new Locale(language, "", "");
			// ResourceBundle.getBundle falls back to the default locale before the base bundle, so
			// the default is set to the requested language while loading and then restored.
			Locale.setDefault(locUse);
			rc = ResourceBundle.getBundle("com.pelvetro.rc.Messages", locUse);
			Locale.setDefault(locDef);
			g_ht.put(language, rc);
		}		
		return rc;
	}
	private static ResourceBundle getThreadedBundle()
	{
		return g_def;
	}
	public static void init(String language)
	{
		g_def = getBundle(language);
	}
	static {
		init("en");
	}
	/**
	 * Missing keys or lookup failures are logged to stderr and yield "???" instead of throwing.
	 */
	public static String s(String name)
	{
		String s = null;
		ResourceBundle rc = null;
		try	{
			s = (rc=getThreadedBundle()).getString(name);
		}
		catch (MissingResourceException err) {
			String className = rc != null ? rc.getClass().getName() : null;
			System.err.println("RC[" + className + "]: '" + name + "' not found");
		}
		catch (Exception err) {
			String className = rc != null ? rc.getClass().getName() : null;
			System.err.println("RC[" + className + "]: '" + name + "': " + err);
		}
		return s != null ? s : "???";
	}
	public static String s(String name, String args[])
	{
		String s = s(name);
		try {
			// For a missing key, s is "???", which has no placeholders, so format returns it
			// unchanged.
			s = MessageFormat.format(s, args);
		} catch(Exception err) {
			System.err.println("RC: '" + name + "': " + err);
		}
		return s;
	}
	public static String s(String name, String arg)
	{
		return s(name, new String[] {arg});
	}
}

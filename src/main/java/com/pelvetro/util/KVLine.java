/*
 * Holds string pairs parsed from "key=value" text: the constructors split a string on a delimiter
 * (comma by default) or take one pair per array element, and toString joins the pairs back with
 * commas. A repeated key keeps its last value, and iteration order follows the Hashtable, not the
 * input.
 */
package com.pelvetro.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
	KVLine - a way of storing "key=value" pairs.
*/
public class KVLine implements Cloneable
{
	private Hashtable m_ht = new Hashtable(11);
	
	public KVLine()
	{	
	}
	
	public KVLine(String[] lines)
	{	
		for (int i = 0, n = lines != null ? lines.length : 0; i < n; ++i) { // parse each line
			parseKeyValue(lines[i]);
		}
	}
	
	public KVLine(String s)
	{
		this(s, ",");
	}
	
	public KVLine(String s, String delim)
	{
		if (s != null) {
			for(StringTokenizer tok = new StringTokenizer(s, delim); tok.hasMoreTokens();) {
				parseKeyValue(tok.nextToken());
			}
		}
	}
	
	public synchronized Object clone()
	{
		KVLine kv = new KVLine();
		// The cloned table is separate, so set on the copy leaves this one unchanged, while the
		// String entries are shared.
		kv.m_ht = (Hashtable)m_ht.clone();
		return kv;	
	}
	
	public String get(String name)
	{
		return (String)m_ht.get(name);
	}

	/**
	 * Returns dflt when the key is absent (parseLong(null) throws) or the value is not a decimal
	 * long.
	 */
	public long get(String name, long dflt)
	{
		try {
			return Long.parseLong(get(name));
		} catch(Exception err) {
			return dflt;
		}
	}

	public String get(String name, String dflt)
	{
		String v = get(name);
		return v != null ? v : dflt;
	}

	public Enumeration keys()
	{
		return m_ht.keys();
	}

	private void parseKeyValue(String s)
	{
		// Splits at the first '=', so "a=b=c" gives key a and value b=c; tokens with no '=' or an
		// empty key are dropped.
		int i = s.indexOf('=');
		if (i > 0) {
			set(s.substring(0, i), s.substring(i+1));
		}
	}
	
	/**
	 * Hashtable rejects a null name or value with NullPointerException.
	 */
	public void set(String name, String value)
	{
		m_ht.put(name, value);
	}
	
	/**
	 * Always joins with commas whatever delimiter was parsed, so KVLine(String) reads the output
	 * back only if no key or value contains a comma.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (Enumeration e = m_ht.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("" + k + "=" + m_ht.get(k));
		}
		return sb.toString();			
	}
}

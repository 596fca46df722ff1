/*
 * Parses "key=value" pieces split by a delimiter (comma by default) into a Hashtable of strings,
 * offers lookups with defaults, and writes the pairs back out joined by commas.
 */
package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class KeyValueLine implements Cloneable {
	
	private Hashtable m_ht = new Hashtable(11);
	
	public KeyValueLine()
	{
	}
	
	/**
	 * Keeps a shallow copy of the given table, so later changes to that table do not show here.
	 */
	public KeyValueLine(Hashtable ht) {
		m_ht = (Hashtable)ht.clone();
	}
	
	public KeyValueLine(String[] line)
	{
		int count = line != null ? line.length : 0;
		for(int a = 0; a < count; a++)
			parseKeyValue(line[a]);
	}
	
	public KeyValueLine(String line)
	{
		this(line, ",");
	}
	
	/**
	 * Each character of token acts as a separator, and empty pieces are skipped.
	 */
	public KeyValueLine(String line, String token)
	{
		if(line != null)
		{
			StringTokenizer st = new StringTokenizer(line, token);
			while(st.hasMoreTokens())
				parseKeyValue(st.nextToken());
		}
	}
	
	public synchronized Object clone() {
		KeyValueLine clone = new KeyValueLine();
		clone.m_ht = (Hashtable)m_ht.clone();
		return clone;
	}
	
	public String
	get(String key)
	{
		return (String)m_ht.get(key);
	}
	
	/**
	 * A missing key or a non-numeric value returns defaultValue, because parseLong throws on both.
	 */
	public long
	get(String key, long defaultValue)
	{
		try
		{
			return Long.parseLong(get(key));
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}
	
	public String
	get(String key, String defaultValue)
	{
		String ret = get(key);
		return ret != null ? ret : defaultValue;
	}
	
	public int size() {
		return m_ht.size();
	}
	
	public void remove(String name) {
		m_ht.remove(name);
	}
	
	public Enumeration keys() {
		return m_ht.keys();
	}
	
	/**
	 * Returns the live table, so changes made through it change this line.
	 */
	public Hashtable table() {
		return m_ht;
	}
	
	private void
	parseKeyValue(String key)
	{
		// Pieces with no '=' or with '=' first are ignored; the split is at the first '=', so
		// "a=b=c" gives key "a" and value "b=c", and a repeated key keeps its last value.
		int offset = key.indexOf('=');
		if(offset <= 0)
			return;
		set(key.substring(0, offset), key.substring(offset + 1));
	}
	
	public void
	set(String key, String value)
	{
		m_ht.put(key, value);
	}
	
	/**
	 * Order follows Hashtable enumeration rather than input order, and a comma is always the
	 * separator, whatever delimiter was used for parsing.
	 */
	public String
	toString() {
		StringBuffer sb = new StringBuffer();
		Enumeration e = m_ht.keys();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
			if(sb.length() > 0)
				sb.append(",");
			sb.append(key + "=" + m_ht.get(key));
		}
		return sb.toString();
	}

}

/*
 * Holds one peer server of the mirror network: its id, database id, display name, mirror role,
 * address and last-contact time. It converts to and from a comma-separated key=value record:
 * toString writes the keys id, fname, dbid, mirror and addr, and fromString reads them back, so
 * saved records can be reloaded. toShortString gives a compact form with the role as a word and
 * the time since the last contact.
 */
package priravik.server;

import java.util.StringTokenizer;

public class Machine
{
	/**
	 * Mirror roles stored in m_nMirrorType; getMirrorTypeString maps each to a short word.
	 */
	public static final byte MIRROR_NONE = 0;
	public static final byte MIRROR_FILES = 1;
	public static final byte MIRROR_DATABASE = 2;
	public static final byte MIRROR_MASTER = 0x10;


	/**
	 * Returns null when parsing throws (for example a non-numeric dbid, which goes through
	 * Integer.parseInt), when the id is 0, or when no name was given.
	 */
	public static Machine fromString(String str)
	{
		try
		{
			Machine m = new Machine();
			StringTokenizer st = new StringTokenizer(str, ",");
			while(st.hasMoreTokens())
			{
				String pair = st.nextToken();
				int n = pair.indexOf('=');
				// Pairs with no '=' or an empty key are skipped, and unknown keys are ignored. The
				// value is split at the first '=', so it may itself contain '='.
				if(n > 0)
				{
					String name = pair.substring(0, n);
					String value = pair.substring(n+1);
					if(name.equals("id"))
						m.m_lID = Util.parseLong(value, 0);
					else if(name.equals("friendlyname") || name.equals("fname"))
						m.m_fname = value.equals("-") ? null : Util.dec(value);
					else if(name.equals("dbid"))
						m.m_nDatabaseID = Integer.parseInt(value);
					else if(name.equals("mirror"))
						m.m_nMirrorType = (byte)Util.parseInt(value, 0);
					else if(name.equals("addr"))
						m.m_address = value;
				}
			}

			return m.m_lID != 0 && m.m_fname != null ? m : null;
		}
		catch(Exception ex)
		{
			Boot.appLog("Machine.fromString cannot create Machine from " + (str == null ? "blank" : str) + " exception:" + ex.getMessage());
			return null;
		}
	}
	
	private long m_lID;
	private int m_nDatabaseID;
	private String m_fname;
	private byte m_nMirrorType;
	private String m_address;
	/**
	 * Time of the last contact in epoch milliseconds; it stays 0 until setLast is called, and 0
	 * shows as "-".
	 */
	private long m_last;

	private Machine() {}

	public Machine(long lID, int nDBID)
	{
		this();
		m_lID = lID;
		m_nDatabaseID = nDBID;
		m_fname = "-";
	}

	public long getId()
	{
		return m_lID;
	}

	public int getDatabaseId()
	{
		return m_nDatabaseID;
	}

	public String getName()
	{
		return m_fname;
	}

	public long getLast()
	{
		return m_last;
	}

	public void setName(String fname)
	{
		m_fname = fname;
	}

	public byte getMirrorType()
	{
		return m_nMirrorType;
	}

	public String getMirrorTypeString()
	{
		switch(m_nMirrorType)
		{
		case MIRROR_FILES : return "mfiles";
		case MIRROR_DATABASE : return "mdb";
		case MIRROR_MASTER : return "mmaster";
		}
		// Any value other than the three cases also falls through to "repl".
		return "repl";	// MIRROR_NONE;
	}

	public void setLast()
	{
		m_last = System.currentTimeMillis();
	}

	public void setMirrorType(byte type)
	{
		m_nMirrorType = type;
	}

	public String getAddress()
	{
		return m_address;
	}

	public void setAddress(String address)
	{
		m_address = address;
	}

	/**
	 * Formats the time from millis until now, dropping seconds. For example, 93784 seconds elapsed
	 * gives 1 day, 2 hours and 3 minutes, so "1d2h3m". Hours are shown whenever days are, so the
	 * form "1d0h5m" can occur. Days wrap at 365.
	 */
	public String convertToDaysHrsMins(long millis)
	{
		if(millis == 0)
			return "-";
		final long val = (System.currentTimeMillis() - millis) / 1000;
		final int mins = (int)(val / 60 % 60);
		final int hours = (int)(val / 3600 % 24);
		final int days = (int)(val / 86400 % 365);
		String ret = "";
		if(days > 0)
			ret += days + "d";
		if(hours > 0 || days > 0)
			ret += hours + "h";
		ret += mins + "m";
		return ret;
	}

	public String toString()
	{
		return "id=" + m_lID + "," +
				"fname=" + (m_fname == null ? "-" : Util.enc(m_fname)) + "," +
				"dbid=" + m_nDatabaseID + "," +
				"mirror=" + m_nMirrorType + "," +
				"addr=" + m_address ;
	}

	public String toShortString()
	{
		// The name is left out when it is unset or "-".
		return (m_fname != null && !"-".equals(m_fname) ? "name=" + m_fname + "," : "") + 
				"addr=" + m_address + "," +
				"dbid=" + m_nDatabaseID + "," +
				"type=" + getMirrorTypeString() + "," +
				"last=" + convertToDaysHrsMins(m_last);
	}
}

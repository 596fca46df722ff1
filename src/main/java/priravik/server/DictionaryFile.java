package priravik.server;

import com.pelvetro.io.IO;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores the keys and values off in a file in key=value form
 * Only stores strings
 */
public class DictionaryFile
{

	private File m_file;
	private Hashtable m_entries;
	private int m_nNextKey = 1;

	public DictionaryFile(File f)
	{
		m_file = f;
		load();
	}

	/**
	 * Loads the dictionary from the file
	 */
	private void load()
	{
		DataInputStream in = null;
		int nMaxKey = 0;

		m_entries = new Hashtable();

		try
		{
			in = new DataInputStream(new FileInputStream(m_file));

			String sLine = null;

			while ((sLine = in.readLine()) != null)
			{
				int nKey = -1;
				int nEquals = sLine.indexOf('=');
				try
				{
					nKey = Integer.parseInt(sLine.substring(0, nEquals));
				}
				catch (Exception e)
				{
				}
				String sValue = sLine.substring(nEquals + 1);

				if (nKey >= 0 && sValue.length() > 0)
				{
					m_entries.put(nKey + "", sValue);
				}

				nMaxKey = Math.max(nMaxKey, nKey);
			}
			m_nNextKey = nMaxKey + 1;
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
			catch (Exception e1)
			{
			}
		}

	}

	/**
	 * Gets the key of a value or -1 if not found
	 */
	public int getKeyFor(String sValue)
	{
		Enumeration e = m_entries.keys();
		while (e.hasMoreElements())
		{
			String sEntry = (String) e.nextElement();
			if (((String) m_entries.get(sEntry)).equals(sValue))
			{
				try
				{
					return Integer.parseInt(sEntry);
				}
				catch (Exception e1)
				{
				}
				break;
			}
		}
		return -1;
	}

	/**
	 * Adds a entry and automatically picks a key
	 */
	public int addEntry(String sValue)
	{
		int nKey = m_nNextKey++;
		m_entries.put(nKey + "", sValue);
		refreshFile();
		return nKey;
	}

	/**
	 * Gets the value from a key
	 */
	public String getValue(int nKey)
	{
		return (String) m_entries.get(nKey + "");
	}

	/**
	 * Recreates the dictionary file on disk
	 */
	private synchronized void refreshFile()
	{
		StringBuffer sbData = new StringBuffer();

		Enumeration e = m_entries.keys();
		while (e.hasMoreElements())
		{
			String sKey = (String) e.nextElement();
			sbData.append(sKey).append('=').append(m_entries.get(sKey)).append('\n');
		}

		IO.writeFile(m_file.toString(), sbData);
	}

}

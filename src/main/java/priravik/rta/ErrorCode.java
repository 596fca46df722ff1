package priravik.rta;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An error a test ran into: a code (plugin number in the high 16 bits, see
 * RTAPlugin.makeErrorCode), a message and named details.
 */
public class ErrorCode
{
	private int			m_nCode;
	private String		m_message;
	private Hashtable	m_details = new Hashtable();

	public ErrorCode(int code, String message)
	{
		m_nCode = code;
		m_message = message;
	}

	public void addDetail(String name, String value)
	{
		if (name != null && value != null)
			m_details.put(name, value);
	}

	public int getCode()
	{
		return m_nCode;
	}

	public String getMessage()
	{
		return m_message;
	}

	public Hashtable getDetails()
	{
		return m_details;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("Error " + m_nCode + ": " + m_message);
		for (Enumeration e = m_details.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			sb.append(", " + key + "=" + m_details.get(key));
		}
		return sb.toString();
	}
}

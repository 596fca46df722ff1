package priravik.server;

import java.util.StringTokenizer;

/**
 * Holds an IP alias as an IP and 6 settable fields.
 *
 * ToString returns comma seperated values for
 * the IP and fields.
 */
public class IPAlias
{
	private String m_ip = null;
	private String m_field1 = null;
	private String m_field2 = null;
	private String m_field3 = null;
	private String m_field4 = null;
	private String m_field5 = null;
	private String m_field6 = null;
	
	public IPAlias(String line)
	{
		StringTokenizer st = new StringTokenizer(line, ",");
		int max = st.countTokens();
		if(max == 7)
		{
			m_ip	 = st.nextToken();
			m_field1 = st.nextToken();
			m_field2 = st.nextToken();
			m_field3 = st.nextToken();
			m_field4 = st.nextToken();
			m_field5 = st.nextToken();
			m_field6 = st.nextToken();
		}
		else
			System.out.println(" IPAlias constructor incorrect token count="+max+" expect seven in "+line);
	}
	
	public IPAlias(IPAlias ipAlias) 
	{
		m_ip = ipAlias.m_ip;
		m_field1 = ipAlias.m_field1;
		m_field2 = ipAlias.m_field2;
		m_field3 = ipAlias.m_field3;
		m_field4 = ipAlias.m_field4;
		m_field5 = ipAlias.m_field5;
		m_field6 = ipAlias.m_field6;
	}

	public IPAlias() 
	{
	}

	static public IPAlias fromString(String line)
	{
		StringTokenizer st = null;
		try
		{
			st = new StringTokenizer(line, ",");
			IPAlias ipAlias = new IPAlias();
			int max = st.countTokens();
			if(max == 7)
			{
				ipAlias.m_ip	  = st.nextToken(); // token(0)=ip
				ipAlias.m_field1 = st.nextToken(); // token(1)=field1
				ipAlias.m_field2 = st.nextToken(); // token(2)=field2
				ipAlias.m_field3 = st.nextToken(); // token(3)=field3
				ipAlias.m_field4 = st.nextToken(); // token(4)=field4
				ipAlias.m_field5 = st.nextToken(); // token(5)=field5
				ipAlias.m_field6 = st.nextToken(); // token(6)=field6
			}
			else
				System.out.println(" IPAlias constructor incorrect token count="+max+" expect seven in "+line);
			return ipAlias;
		}
		catch(Exception e)
		{
			System.out.println(" IPAlias.fromString exception:"+e.getMessage());
		}
		return null;
	}
	
	// Accessors & Mutators
	// ------------------------------------------------------
	
	public String getIp()
	{
		return m_ip;
	}
	
	public void setIp(String ip)
	{
		m_ip = ip;
	}
	
	public String getField1()
	{
		return m_field1;
	}
	
	public void setField1(String field1)
	{
		if (field1 == null || field1.length() == 0)
			field1 = "blank";
		// Comma seperated value table would be corrupted by a comma at this point
		int commaPosition = field1.indexOf(",");
		if (commaPosition > -1)
			field1 = field1.substring(0, commaPosition);
		field1 = field1.substring(0, Math.min(40, field1.length()));
		m_field1 = field1;
	}
	
	public String getField2()
	{
		return m_field2;
	}
	
	public void setField2(String field2)
	{
		if (field2 == null || field2.length() == 0)
			field2 = "blank";
		// Comma seperated value table would be corrupted by a comma at this point
		int commaPosition = field2.indexOf(",");
		if (commaPosition > -1)
			field2 = field2.substring(0, commaPosition);
		field2 = field2.substring(0, Math.min(40, field2.length()));
		m_field2 = field2;
	}
	
	public String getField3()
	{
		return m_field3;
	}
	
	public void setField3(String field3)
	{
		if (field3 == null || field3.length() == 0)
			field3 = "blank";
		// Comma seperated value table would be corrupted by a comma at this point
		int commaPosition = field3.indexOf(",");
		if (commaPosition > -1)
			field3 = field3.substring(0, commaPosition);
		field3 = field3.substring(0, Math.min(40, field3.length()));
		m_field3 = field3;
	}
	
	public String getField4()
	{
		return m_field4;
	}
	
	public void setField4(String field4)
	{
		if (field4 == null || field4.length() == 0)
			field4 = "blank";
		// Comma seperated value table would be corrupted by a comma at this point
		int commaPosition = field4.indexOf(",");
		if (commaPosition > -1)
			field4 = field4.substring(0, commaPosition);
		field4 = field4.substring(0, Math.min(40, field4.length()));
		m_field4 = field4;
	}
	
	public String getField5()
	{
		return m_field5;
	}
	
	public void setField5(String field5)
	{
		if (field5 == null || field5.length() == 0)
			field5 = "blank";
		// Comma seperated value table would be corrupted by a comma at this point
		int commaPosition = field5.indexOf(",");
		if (commaPosition > -1)
			field5 = field5.substring(0, commaPosition);
		field5 = field5.substring(0, Math.min(40, field5.length()));
		m_field5 = field5;
	}
	
	public String getField6()
	{
		return m_field6;
	}
	
	public void setField6(String field6)
	{
		if (field6 == null || field6.length() == 0)
			field6 = "blank";
		// Comma seperated value table would be corrupted by a comma at this point
		int commaPosition = field6.indexOf(",");
		if (commaPosition > -1)
			field6 = field6.substring(0, commaPosition);
		field6 = field6.substring(0, Math.min(40, field6.length()));
		m_field6 = field6;
	}
	

	public void setWebSettings(KeyValueLine kvl)
	{
		m_ip = kvl.get("ip");
		m_field1 = kvl.get("field1");
		m_field2 = kvl.get("field2");
		m_field3 = kvl.get("field3");
		m_field4 = kvl.get("field4");
		m_field5 = kvl.get("field5");
		m_field6 = kvl.get("field6");
	}

	public String[][] getWebSettings()
	{
	    String obj[] = new String[]{
	                               "IP",
	                               "FIELD1",
	                               "FIELD2",
	                               "FIELD3",
	                               "FIELD4",
	                               "FIELD5",
	                               "FIELD6"};
	    String value[] = new String[]{
	    						   m_ip,
	                               m_field1,
	                               m_field2,
	                               m_field3,
	                               m_field4,
	                               m_field5,
	                               m_field6};

	   return new String[][]{obj, value};
	}

	/**
	 * @return the IP and fields as comma separated values
	 */
	@Override
	public String toString()
	{
		StringBuffer line = new StringBuffer();
		line.append(m_ip);
		line.append(",");
		line.append(m_field1);
		line.append(",");
		line.append(m_field2);
		line.append(",");
		line.append(m_field3);
		line.append(",");
		line.append(m_field4);
		line.append(",");
		line.append(m_field5);
		line.append(",");
		line.append(m_field6);
		return line.toString();
	}
}

package priravik.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ReportTemplate
	{
	// test id constant for correlating to none
	public static final int	NO_TEST				= 0;
	// parameter description constants
	public static final String	PARAM_IP		= "ip";
	public static final String	PARAM_TESTTO	= "testto";
	public static final String	PARAM_DNS		= "dns";
	public static final String	PARAM_SID		= "sid";
	public static final String	PARAM_ADV		= "adv";
	public static final String	PARAM_NAME		= "nam";
	public static final String	PARAM_DESC		= "desc";
	public static final String	PARAM_OPOP		= "opop";
	public static final String	PARAM_TPOP		= "tpop";
	public static final String	PARAM_REFR		= "refr";
	public static final String	PARAM_RTYPE		= "rtype";
	public static final String	PARAM_TESTCONF	= "tconf";

	/** template id */
	private int					m_nId;
	/** test id that the template is predefined for */
	private int					m_nTestSpecId	= 0;
	/** time of last template access */
	public long					m_lAccessTempTime;

	/** all template parameters, and their values */
	private Hashtable			m_htParams		= new Hashtable();

	/**
	 * Construct a new report template object
	 * 
	 * @param nId
	 *            id for the new template
	 */
	public ReportTemplate(int nId)
		{
		m_lAccessTempTime = System.currentTimeMillis();

		m_nId = nId;
		}


/**
 * Tests for existance of specified test template or deactivated tests 
 * 
 * @return test spec is obsoleted 
 */
public boolean isOldTestSpecConfig()
	{
	if(getTestSpecId()==0)
		{
		return false;
		}  
		
	String sConfString = getParam(PARAM_TESTCONF); 
	if(sConfString==null)
		{
		return true;
		} 
	
	int nTestSpecId = getTestSpecId();
	TestSpec testSpec = Boot.getTestSpecs(false).getTestSpec(nTestSpecId); 
	if(testSpec==null)
		{
		return true;
		} 
	
	String sTestPlugins[] = testSpec.getPluginNames();
	String sConfigPlugins[] = new String[sTestPlugins.length];
	
	StringTokenizer st = new StringTokenizer(sConfString,":");  
	int i=0; 
	while(st.hasMoreTokens())
		{
		String sName = st.nextToken();
		boolean bFound = false;
		for(int j=0; !bFound && j<sTestPlugins.length; j++)
			{
			if(sName.equals(sTestPlugins[j]))
				{
				bFound = true;
				sConfigPlugins[i++] = sName;
				}
			}
		if(!bFound)
			{
			return true;
			} 
		}  
	
	for(i=0; i<sConfigPlugins.length; i++)
		{
		if(sConfigPlugins[i]==null)
			{
			return true;
			}
		}
	return false;
	}



	/**
	 * Returns all fields that are used in a template
	 * 
	 * @return Vector containing all fields used in the template
	 */
	public Vector getUsedFields()
		{
		Vector vRet = new Vector();
		IPlugin[] plugs = Boot.getPlugins().getPlugins();
		// Foreach plugin
		for(int i = 0; i < plugs.length; i++)
			{
			String sParams = getParam(plugs[i].getName());
			// If the plugin is used for the template
			if(sParams != null && sParams.length() > 0)
				{
				// List all used fields
				StringTokenizer st = new StringTokenizer(sParams, ":");
				while(st.hasMoreTokens())
					{
					vRet.add(plugs[i].getName() + "." + st.nextToken());
					}
				}
			}
		return vRet;
		}

	/**
	 * Get an intArray of all of the database masks for the unique plugins used in this template
	 * 
	 * @return IntArray containing the database mask for each plugin used in the template
	 */
	public int[] getUsedPluginIds()
		{
		IPlugin[] plugs = Boot.getPlugins().getPlugins();
		int[] ids = new int[plugs.length];
		int nIndex = 0;
		// Foreach plugin
		for(int i = 0; i < plugs.length; i++)
			{
			// If the plugin is used for the template
			if(getParam(plugs[i].getName()) != null)
				{
				ids[nIndex++] = plugs[i].getDatabaseMask();
				}
			}
		int[] ret = new int[nIndex];
		System.arraycopy(ids, 0, ret, 0, nIndex);
		return ret;
		}

	/**
	 * Get the id for the report template
	 * 
	 * @return Id for this report report template
	 */
	public int getTemplateId()
		{
		return m_nId;
		}



	/** Friendly name for the Report Template */
	public String getFriendlyName()
		{
		String a = getParam(PARAM_NAME);
		if(a == null)
			return "";
		return a;
		}

	/** Friendly name for the Report Template */
	public void setFriendlyName(String ss)
		{
		addParam(PARAM_NAME, ss);
		}

	/** tell whether the template is of grv type */
	public boolean isTemplateGrv()
		{
		String ss = getParam(PARAM_RTYPE, null);
		if(ss != null)
			{
			return !ss.equals("norm");
			}
		return false;
		}

	/** Description for the Report Template */
	public String getDescription()
		{
		String a = getParam(PARAM_DESC);
		if(a == null)
			return "";
		return a;
		}

	/** Description for the Report Template */
	public void setDescription(String sd)
		{
		addParam(PARAM_DESC, sd);
		}

	/**
	 * Get the id of the test linked to this report template
	 * 
	 * @return Id for this report report template
	 */
	public int getTestSpecId()
		{
		return m_nTestSpecId;
		}

	/**
	 * Get a parameter from the report template
	 * 
	 * @param sParam
	 *            Parameter name
	 * @param sDefault
	 *            Value returned when the parameter is not set
	 * @return Value for the associated parameter
	 */
	public String getParam(String sParam, String sDefault)
		{
		return (String)m_htParams.get(sParam) != null ? (String)m_htParams
				.get(sParam) : sDefault;
		}

	/**
	 * Get a parameter from the report template
	 * 
	 * @param sParam
	 *            Parameter name
	 * @return Value for the associated parameter
	 */
	public String getParam(String sParam)
		{
		return (String)m_htParams.get(sParam);
		}

	/**
	 * Get a param from the specified plugin
	 * 
	 * @param pluginName
	 *            Name of the plugin to get the parameters for
	 * @return Parameters from the specified plugin
	 */
	public String getPluginParams(String pluginName)
		{
		return (String)m_htParams.get(pluginName);
		}

	/**
	 * Get the plugin name that is used in the template
	 * 
	 * @return Name of the plugin used by the template
	 */
	public String getPlugin()
		{
		String sRet = "";
		// Foreach item in the hash
		for(Enumeration e = m_htParams.keys(); e.hasMoreElements();)
			{
			// get plugin name and associated parameters
			String sPlugName = (String)e.nextElement();
			String sParams = (String)m_htParams.get(sPlugName);

			// If the parameter name could be the name of a plugin (bookended
			// with colons)
			if(sParams != null && sParams.length() > 1 && sParams.startsWith(":")
					&& sParams.endsWith(":"))
				{
				sRet = sPlugName;
				break;
				}
			}
		return sRet;
		}

	/**
	 * Get the list of parameters for the plugin used in the template
	 * 
	 * @return parameters with the plugin used in the template
	 */
	public String getPluginVariables()
		{
		StringBuffer sbRet = new StringBuffer();
		// Foreach parameter
		for(Enumeration e = m_htParams.keys(); e.hasMoreElements();)
			{
			// Get parameter name
			String sParam = (String)e.nextElement();
			String sParams = (String)m_htParams.get(sParam);
			// If it is the parameter that corresponds to a plugin field
			if(sParams != null && sParams.length() > 1 && sParams.startsWith(":")
					&& sParams.endsWith(":"))
				{
				// get the plugin field name
				String sPlugField = sParam + "."
						+ sParams.substring(1, sParams.length() - 1);
				// append text for field
				sbRet.append(Boot.getPlugins().getPluginField(sPlugField).description
						+ "<br>");
				}
			}
		return sbRet.toString();
		}

	/**
	 * Indicate whether or not the specified plugin field is used in the template
	 * 
	 * @param pluginName
	 *            Name of the plugin
	 * @param pluginField
	 *            Name of the field to check for
	 * @return true if the field is used
	 */
	public boolean usesPluginField(String pluginName, String pluginField)
		{
		// There is no plugin field
		if(pluginName == null || pluginField == null || pluginField.length() == 0)
			{
			return false;
			}

		// Get all of the parameters for the plugin
		String pluginParams = getPluginParams(pluginName);
		// There are no parameters for the plugin, thus the field cannot be in
		// the parameters
		if(pluginParams == null || pluginParams.length() == 0)
			{
			return false;
			}

		// If it is the parameter that corresponds to a plugin field
		if(pluginParams.indexOf(":" + pluginField + ":") >= 0)
			{
			return true;
			}
		return false;
		}

	/**
	 * Set the test template
	 * 
	 * @param nTest
	 *            Test configuration for the report template, zero if none
	 */
	public void setTest(int nTest)
		{
		m_nTestSpecId = nTest;
		}

	/**
	 * Add a parameter to the report template. Parameter can be a plugin name to indicate that the associated
	 * value is one of the plugin fields
	 * 
	 * @param sParam
	 *            Parameter to add to the template
	 * @param sValue
	 *            Value for the parameter
	 */
	public void addParam(String sParam, String sValue)
		{
		if(sParam == null || sValue == null)
			return;
		m_htParams.remove(sParam);
		m_htParams.put(sParam, sValue);
		}

	/**
	 * Reset all parameters
	 */
	public void resetParams()
		{
		m_htParams.clear();
		}

	/**
	 * Set the report template parameters
	 * 
	 * @param htParams
	 *            Hashtable contain param name and value pairs
	 */
	private void setParams(Hashtable htParams)
		{
		if(htParams == null)
			return;
		m_htParams = htParams;
		}

	/**
	 * Get a string representation of the report template
	 * 
	 * @return String representation of the report template
	 */
	public String toString()
		{
		StringBuffer sb = new StringBuffer();
		sb.append(m_nId + "");
		sb.append("|");
		sb.append(m_nTestSpecId + "");
		sb.append("|");
		sb.append(hashToString(m_htParams));
		return sb.toString();
		}

	/**
	 * Turns comma separated strings into bar separated strings
	 * 
	 * @param str
	 *            String to replace
	 * @return New string (String replaced strictly in between commas)
	 */
	public String commaToBar(String str)
		{
		if(str == null || str.indexOf(",") == -1)
			return str;
		StringBuffer ret = new StringBuffer();
		StringTokenizer st = new StringTokenizer(str, ",");
		for(int cCnt = 0, count = st.countTokens(); cCnt < count; cCnt++)
			{
			String temp = (cCnt == 0 ? "" : "|") + st.nextToken();
			ret.append(temp);
			}
		return ret.toString();
		}

	/**
	 * Converts a bar delimited string into a query expression This Replaces all '|' with 'or' and adds the
	 * necessary field names Case 1. If the string is delimited with '|' marks -each token will be split into its
	 * own where statement with an 'or' delimiter Case 2. If the string is not delimited with '|' marks -the
	 * whole string is the where statement, or it is split on spaces if it contains any
	 * 
	 * @param str
	 *            Bar delimited string to be converted
	 * @param fieldName
	 *            Name of the field to be in the where statement
	 * @return A new string that resembles a query expression
	 */
	public String barToOr(String str, String fieldName)
		{
		if(str == null)
			return str;
		if(str.length() > 0 && str.indexOf("|") == -1)
			{
			if(str.indexOf(" ") > 0)
				return spaceToOr(str, fieldName);
			return fieldName + "^" + str;
			}
		StringBuffer ret = new StringBuffer();
		StringTokenizer st = new StringTokenizer(str, "|");
		for(int cCnt = 0, count = st.countTokens(); cCnt < count; cCnt++)
			{
			String temp = (cCnt == 0 ? "" : " or ") + fieldName + "^"
					+ st.nextToken();
			ret.append(temp);
			}
		return ret.toString();
		}

	/**
	 * Converts a space delimited string into a query expression This Replaces all ' ' with 'or' and adds the
	 * necessary field names Case 1. If the string is delimited with ' ' marks -each token will be split into its
	 * own where statement with an 'or' delimiter Case 2. If the string is not delimited with ' ' marks -the
	 * whole string is the where statement
	 * 
	 * @param str
	 *            Space delimited string to be converted
	 * @param fieldName
	 *            The field to be appended to the query (the field that there are options for)
	 * @return A string resembling a query expression
	 */
	public String spaceToOr(String str, String fieldName)
		{
		if(str == null)
			return str;
		// If just one token
		if(str.length() > 0 && str.indexOf(" ") == -1)
			{
			// Just add the field to the word by word standard
			return fieldName + "^" + str;
			}
		StringBuffer ret = new StringBuffer();
		StringTokenizer st = new StringTokenizer(str, " ");
		for(int cCnt = 0, count = st.countTokens(); cCnt < count; cCnt++)
			{
			String temp = (cCnt == 0 ? "" : " or ") + fieldName + "^"
					+ st.nextToken();
			ret.append(temp);
			}
		return ret.toString();
		}

	/**
	 * Turns bar separated strings into comma separated strings
	 * 
	 * @param str
	 *            String to replace
	 * @return New string (String replaced strictly in between bars)
	 */
	public String barToComma(String str)
		{
		if(str == null || str.indexOf("|") == -1)
			return str;
		StringBuffer ret = new StringBuffer();
		StringTokenizer st = new StringTokenizer(str, "|");
		for(int cCnt = 0, count = st.countTokens(); cCnt < count; cCnt++)
			{
			String temp = (cCnt == 0 ? "" : ",") + st.nextToken();
			ret.append(temp);
			}
		return ret.toString();
		}

	/**
	 * Get a report template from a string
	 * 
	 * @param sRep
	 *            String to parse and make the report template out of
	 * @return Report template associated with the string
	 */
	public static ReportTemplate fromString(String sRep)
		{
		try
			{
			StringTokenizer st = new StringTokenizer(sRep, "|");
			int nId = Integer.parseInt(st.nextToken());
			int nTestId = Integer.parseInt(st.nextToken());
			Hashtable htParams = stringToHash(st.nextToken());
			ReportTemplate ret = new ReportTemplate(nId);
			ret.setTest(nTestId);
			ret.setParams(htParams);
			return ret;
			}
		catch(Exception e)
			{
			return null;
			}
		}

	/**
	 * Converts a hashtable into a string
	 * 
	 * @param htIn
	 *            hashtable to convert
	 * @return A String representation of the hashtable
	 */
	private static String hashToString(Hashtable htIn)
		{
		StringBuffer sb = new StringBuffer();
		// For all entries in hash
		for(Enumeration e = htIn.keys(); e.hasMoreElements();)
			{
			// Get the attribute name and encode the value
			String sName = (String)e.nextElement();
			String sValue = (String)htIn.get(sName);
			String sEncoded = Util.enc(sValue);
			// append the attribute name and value separated by an '='
			sb.append(sName + "=" + sEncoded + ",");
			}
		return sb.toString();
		}

	/**
	 * Converts a string into a hashtable
	 * 
	 * @param str
	 *            String to covert
	 * @return Hashtable representation of the string
	 */
	private static Hashtable stringToHash(String str)
		{
		Hashtable htRet = new Hashtable();
		// tokenize attributes separated by ','
		StringTokenizer st = new StringTokenizer(str, ",");
		while(st.hasMoreTokens())
			{
			// For each attribute/value pair
			String sAttribValue = st.nextToken();
			int equal = sAttribValue.indexOf('=');
			if(equal > 0)
				{
				// add the attibute name and decoded value to the hash
				htRet.put(sAttribValue.substring(0, equal),
						Util.dec(sAttribValue.substring(equal + 1)));
				}
			}
		return htRet;
		}

	}

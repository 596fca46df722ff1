/*
 * Replaces each delimiter-enclosed field name in a string with a value taken from a master-file
 * record, its master file, a plugin test or a registered plugin. evaluate finds the delimiter
 * pairs and passes each enclosed name to getValueForField, which matches it case-insensitively
 * against fixed record fields and otherwise treats it as "plugin.field". A null result marks the
 * field unknown and leaves that text as written.
 */
package priravik.server;

import java.util.Calendar;
import java.util.Date;

/**
 * Evaluates a string containing field expressions and places 
 * the value each field represents in place of the expression. 
 * e.g, for string "My record is %recordid%" evaluated with '%'
 * as the delimiter for a master file record, the record id is
 * placed where the expression was, e.g, "My record is 1234".
 * Unknown fields are left untouched.
 * 
 */
public class FieldExpression
{
	public static String evaluate(String sExpression, MasterFile f, MasterFileRecord m, PluginTest t, char cDelimiter, boolean bFormat)
	{		
		int nStart = sExpression.indexOf(cDelimiter);
		
		while (nStart >= 0)
		{
			int nEnd = sExpression.indexOf(cDelimiter, nStart+1);
			
			if (nEnd > nStart)
			{
				String sField = sExpression.substring(nStart+1, nEnd);
				String sValue = getValueForField(f, m, t, sField, bFormat);
				
				if (sValue != null)
				{
					sExpression = sExpression.substring(0, nStart) + sValue + sExpression.substring(nEnd+1);
					// The search restarts at nStart - 1 + value length: for "My record is
					// %recordid%" with value 1234, nStart is 13 and the old nEnd is 22, giving 22
					// - 8 - 2 + 4 = 16.
					nEnd = sExpression.indexOf(cDelimiter, nEnd-sField.length()-2+sValue.length());
				}
			}
			
			// For an unknown field the closing delimiter becomes the next opening one, so in
			// "%x%recordid%" the x is kept and "%recordid%" is still replaced; with no closing
			// delimiter nEnd is -1 and the loop ends.
			nStart = nEnd;
		}
			
		return sExpression;
	}
	
	private static String toSQLTime(long lTime)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lTime);
		
		// Calendar months count from zero, hence the +1; fields are read in the default time zone,
		// and each part after the year goes through Util.zfill with width 2.
		return c.get(Calendar.YEAR) + Util.zfill(c.get(Calendar.MONTH)+1, 2) + Util.zfill(c.get(Calendar.DAY_OF_MONTH), 2) + 
			   Util.zfill(c.get(Calendar.HOUR_OF_DAY), 2) + Util.zfill(c.get(Calendar.MINUTE), 2) + Util.zfill(c.get(Calendar.SECOND), 2);
	}
	
	private static String getValueForField(MasterFile f, MasterFileRecord m, PluginTest t, String sField, boolean bFormat)
	{
		String s = sField.toLowerCase();
		
		if ("time".equals(s))
			return (new Date(m.lTime)).toGMTString();
		else
		if ("timeint".equals(s))
			return toSQLTime(m.lTime);
		else
		if ("detaillink".equals(s))
			return "/myspeed/db/report?id=" + m.lRecordId + (m.nServerId > 0 ? "." + m.nServerId : "");
		if ("recordid".equals(s))
			return m.lRecordId + "";
		else
		if ("serverid".equals(s))
			return m.nServerId + "";
		else
		if ("testid".equals(s))
			return m.lTestId + "";
		else
		if ("recordserverid".equals(s))
			return (m.lRecordId + (m.nServerId > 0 ? "/" + m.nServerId : ""));			
		else
		if ("ip".equals(s))
			return IPToRIR.numToIP(m.lLowIP, true);
		else
		if ("dnsname".equals(s))
		{
			String sHostName = f.getNodeName(m.nHostName);			
			return (sHostName == null ? "" : sHostName);
		}
		else
		if ("testto".equals(s))
		{
			String sTestTo = f.getTestTo(m.nTestTo);			
			return (sTestTo == null ? "" : sTestTo);
		}
		else
		if ("isp".equals(s))		
		{
			String sIsp = f.getIspName(m.nIsp);			
			return (sIsp == null ? "" : sIsp);
		}
		else
		if ("sid".equals(s))
		{
			String sSid = f.getSid(m.nSid);			
			return (sSid == null ? "" : sSid);
		}
		else
		if ("testspecid".equals(s))
			return m.nTestSpecId + "";
		else
		if ("testspecname".equals(s))
		{
			TestSpecs specs = Boot.getTestSpecs(false);
			TestSpec spec = (specs == null ? null : specs.getTestSpec(m.nTestSpecId));
			String sTestSpecName = (spec == null ? null : spec.getFriendlyName());
			
			return (sTestSpecName == null ? "[Unknown]" : sTestSpecName);
		}
		else
		if ("pluginid".equals(s))
			return m.nPluginId + "";
		else
		if ("cc".equals(s))
			return (m.cc == null ? "" : (new String(m.cc)).trim());
		else
		{
			// plugin fields are named "plugin.field"
			String sPlugin = null;
			String sPluginField = null;
			
			// Only the first '.' splits the name, so "a.b.c" is plugin "a" and field "b.c";
			// without a dot the plugin is null and the method returns null.
			int nPos = s.indexOf('.');
			
			sPlugin	= (nPos == -1 ? null : s.substring(0, nPos));
			sPluginField = (nPos == -1 ? null : s.substring(nPos+1));
				
			IPlugin p = (sPlugin == null ? null : Boot.getPlugins().getPlugin(sPlugin));
			DatabaseField f2 = (p == null ? null : p.getDatabaseField(sPluginField));
				
			if (f2 != null)
			{
				if (bFormat)
					return f2.format(p.getDatabaseValueForField(f2, t));				
				else
				{
					// The raw value is read from the test only when the record's plugin id equals
					// this plugin's database mask; otherwise, or when t.getField returns null, the
					// field's null-value string is used.
					String s2 = (m.nPluginId != p.getDatabaseMask() ? null : t.getField(sPlugin + "." + sPluginField));
					
					return (s2 == null ? f2.getNullValueString() : s2);
				}
			}
			else
				return null;
		}					
	}
}

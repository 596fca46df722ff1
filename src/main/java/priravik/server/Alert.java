package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.Base64VW;
import com.pelvetro.util.U;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class Alert
{
	// alert levels
	public static final int ALERTTYPE_INF = 1;
	public static final int ALERTTYPE_WARN = 2;
	public static final int ALERTTYPE_CRIT = 3;

	// class fields
	private static int g_nNextNewId = 100;

	// fields
	private Alerts m_alerts;
	
	private String m_criteria;
	
	private int m_id;
	private String m_name;
	private byte m_nLevel;
	
	private String m_rtaId = null;
	private String m_rtaInstanceName = null;
	private String m_sid = null;
	private String []m_fields;
	private String []m_operators;
	private String []m_values;
	private boolean m_bAnd;
	
	private int m_didNotConnect = 60;
	private boolean m_bDidNotConnect = false;
	private boolean m_bAll = false;
	
	private boolean m_bSendEmail = false;
	private String m_emailAddress = "";
	private String m_emailSubject = Boot.appName() + " Alert";
	private String m_emailTemplate = "default";
	
	private boolean m_bSendTrap = false;
	private String m_snmpdest = "";
	private String m_snmpoid = "";
	private String m_snmpgeneric = "";
	private String m_snmpspecific = "";
	private String m_snmpTemplate = "default";
	
	private boolean m_bRunSQL = false;
	private String m_sqlConfigId = null;
	
	private boolean m_bWriteFile = false;
	private String m_filename= "log.txt";
	private String m_fileLine = "%RECORDID%,%TIME%,%IP%,%DNSNAME%,%SID%";
	
	private int m_nMinRetriggerInterval = 10;
	private boolean m_bLimitRetriggers = false;
	
	// local
	private long m_lLastTrigger = 0L;
	
	public static Alert fromString(Alerts engine, String s)
	{
		try
		{
			StringTokenizer st =  new StringTokenizer(s, "|", true);

			Alert alert = new Alert();
			alert.m_alerts = engine;
			
			String version = nextToken(st);
			if ("v3".equals(version) || "v4".equals(version))
			{
				boolean isMySpeed7Compat = "v3".equals(version);
				
				Vector vFields = new Vector();
				Vector vOperators = new Vector();
				Vector vValues = new Vector();
				
				while (st.hasMoreTokens())
				{
					String u = nextToken(st);
					int pos = u.indexOf('=');
					String u0 = pos > 0 ? u.substring(0, pos) : null;
					String u1 = pos > 0 ? u.substring(pos + 1) : null;
					
					// handle id
					if ("id".equals(u0)) alert.m_id = parseNewId(u1);
					else if ("name".equals(u0)) alert.m_name = dec(u1);
					else if ("level".equals(u0)) alert.m_nLevel = Byte.parseByte(u1);
					else if ("t.all.u".equals(u0)) alert.m_bAll = parseFlag(u1);
					else if ("t.dnc.u".equals(u0)) alert.m_bDidNotConnect = parseFlag(u1);
					else if ("t.dnc.v".equals(u0)) alert.m_didNotConnect = Integer.parseInt(u1);
					else if ("sendtrap".equals(u0)) alert.m_bSendTrap = parseFlag(u1);
					else if ("snmpdest".equals(u0)) alert.m_snmpdest = dec(u1);
					else if ("snmpoid".equals(u0)) alert.m_snmpoid = dec(u1);
					else if ("snmpgeneric".equals(u0)) alert.m_snmpgeneric = dec(u1);
					else if ("snmpspecific".equals(u0)) alert.m_snmpspecific = dec(u1);
					else if ("snmptmpl".equals(u0)) alert.m_snmpTemplate = dec(u1);
					else if ("sendemail".equals(u0)) alert.m_bSendEmail = parseFlag(u1);
					else if ("emailaddr".equals(u0)) alert.m_emailAddress = dec(u1);
					else if ("emailsubj".equals(u0)) alert.m_emailSubject = dec(u1);
					else if ("emailtmpl".equals(u0)) alert.m_emailTemplate = dec(u1);
					else if ("sql".equals(u0)) alert.m_bRunSQL = parseFlag(u1);
					else if ("sqlprofile".equals(u0)) alert.m_sqlConfigId = u1;
					else if ("writefile".equals(u0)) alert.m_bWriteFile = parseFlag(u1);
					else if ("filename".equals(u0)) alert.m_filename = dec(u1);
					else if ("fileline".equals(u0)) alert.m_fileLine = dec(u1);
					else if ("limitretr".equals(u0)) alert.m_bLimitRetriggers = parseFlag(u1);
					else if ("limitretrintvl".equals(u0)) alert.m_nMinRetriggerInterval = Integer.parseInt(u1);
					else if ("rta".equals(u0)) alert.m_rtaId = u1.equals("-") ? null : u1;
					else if ("rtainst".equals(u0)) alert.m_rtaInstanceName = u1.equals("-") ? null : dec(u1);
					else if ("sid".equals(u0)) alert.m_sid = u1.equals("-") ? null : dec(u1);
					else if ("and".equals(u0)) alert.m_bAnd = parseFlag(u1);
                    else if (u0 != null && u0.startsWith("t."))
					{
						// condition
						vFields.addElement(u0.substring(2));
						vOperators.addElement(u1.startsWith("<") ? "less" : "more");

						u1 = u1.substring(1);

						// validate
						Long lv = null;
						Double dv = null;

						try { lv = new Long(u1); } catch(Exception e) { }
						try { dv = new Double(u1); } catch(Exception e) { }

						if(lv != null || dv != null) vValues.addElement(u1);
					}
				}
				
				alert.m_fields = (String []) Util.renderVector(vFields, String.class);
				alert.m_operators = (String []) Util.renderVector(vOperators, String.class);
				alert.m_values = (String []) Util.renderVector(vValues, String.class);
				
				if(isMySpeed7Compat)
				{
					for(int i = 0; alert.m_fields != null && i < alert.m_fields.length; i++)
					{
						DatabaseField field = Boot.getPlugins().getPluginField(alert.m_fields[i]);
						if(field != null && field.nDivisor > 1)
						{
							try { alert.m_values[i] = (Long.parseLong(alert.m_values[i]) / field.nDivisor) + ""; }
							catch(Exception e1)
							{
								try { alert.m_values[i] = (Double.valueOf(alert.m_values[i]).doubleValue() / field.nDivisor) + ""; }
								catch(Exception e2) { }
							}
						}
					}
				}
			}
			else
			{
				// MySpeed 7 format: { enabled, operator, performance-level } for each field, then the e-mail settings
				alert.m_fields = new String[0];
				alert.m_operators = new String[0];
				alert.m_values = new String[0];
				
				addMySpeed7CompatField(alert, parseFlag(nextToken(st)), "dspeed", nextToken(st), Integer.parseInt(nextToken(st)));
				addMySpeed7CompatField(alert, parseFlag(nextToken(st)), "uspeed", nextToken(st), Integer.parseInt(nextToken(st)));
				addMySpeed7CompatField(alert, parseFlag(nextToken(st)), "qos", nextToken(st), Integer.parseInt(nextToken(st)));
				addMySpeed7CompatField(alert, parseFlag(nextToken(st)), "jitter", nextToken(st), Integer.parseInt(nextToken(st)));
				addMySpeed7CompatField(alert, parseFlag(nextToken(st)), "loss", nextToken(st), Integer.parseInt(nextToken(st)));

				alert.m_bSendEmail = parseFlag(nextToken(st));
				alert.m_emailAddress = dec(nextToken(st));
				alert.m_emailSubject = dec(nextToken(st));
				alert.m_emailTemplate = dec(nextToken(st));
				
				if(st.countTokens() >= 3)
				{
					alert.m_bLimitRetriggers = parseFlag(nextToken(st));
					alert.m_nMinRetriggerInterval = Integer.parseInt(nextToken(st));
					String rta = nextToken(st);
					alert.m_rtaId = rta.equals("-") ? null :  rta;
				}
				
				alert.m_nLevel = Alert.ALERTTYPE_INF;
			}
			
			
			alert.buildCriteria();
			
			return alert;
		}
		catch(Exception e) { }
		
		return null;
	}
	
	private static String nextToken(StringTokenizer st)
	{
		// returns "" for an empty field, otherwise the field and skips the delimiter after it
		String s = st.nextToken();
		if(s.equals("|")) return "";
		else if(st.hasMoreTokens()) st.nextToken();
		return s;
	}
	
	private static int parseNewId(String s)
	{
		try
		{ 
			return Integer.parseInt(s);
		}
		catch(Exception e)
		{
			// no usable id; hand out a new one
			return g_nNextNewId++;
		}
	}
	
	private static void addMySpeed7CompatField(Alert a, boolean bEnabled, String sName, String sOperator, int nValue)
	{
		if(bEnabled)
		{
			int i = a.m_fields.length;
			a.m_fields = U.resize(a.m_fields, i + 1);
			a.m_operators = U.resize(a.m_operators, i + 1);
			a.m_values = U.resize(a.m_values, i + 1);
			a.m_fields[i] = sName;
			a.m_operators[i] = sOperator;
			a.m_values[i] = nValue + "";
		}
	}
	
	private static boolean parseFlag(String s)
	{
		return "t".equals(s);
	}
	
	private static String dec(String s)
	{
		return "#".equals(s) ? null : new String(Base64VW.decode(s));
	}
	
	public Alert(Alerts engine, int nAlertId, String alertName)
	{
		m_alerts = engine;
		m_id = nAlertId;
		m_name = alertName;
		m_criteria = "";
		m_nLevel = Alert.ALERTTYPE_INF;
		m_bAnd = true;
	}
	
	private Alert()
	{
		
	}
	
	public int getId()
	{
		return m_id;
	}
	
	public int getLevel()
	{
		return m_nLevel;
	}
	
	public String getName()
	{
		return m_name;
	}

	public void setWebSettings(KeyValueLine kvl)
	{
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		int n = 0;
		
		String []fields = new String[5];
		String []values = new String[5];
		String []operators = new String[5];
		
		for(int i = 0; plugins != null && i < plugins.length; i++)
		{
			DatabaseField []dbFields = plugins[i].getAllDatabaseFields();
			for(int j = 0; dbFields != null && j < dbFields.length; j++)
			{
				String field = plugins[i].getName() + "." + dbFields[j].iname;
				
				Number value = null;
				try { value = new Long(Long.parseLong(kvl.get(field + "val"))); }
				catch(Exception e) { }
				if(value == null)
				{
					try { value = new Double(Double.parseDouble(kvl.get(field + "val"))); }
					catch(Exception e) { }
				}
				
				if("yes".equals(kvl.get(field)) && value != null)
				{
					if(n >= fields.length)
					{
						fields = U.resize(fields, fields.length + 5);
						values = U.resize(values, fields.length + 5);
						operators = U.resize(operators, fields.length + 5);
					}
					
					fields[n] = field;
					values[n] = value.toString();
					operators[n] = kvl.get(field + "opr");
					
					n++;
				}
			}
		}
		
		m_fields = U.resize(fields, n);
		m_values = U.resize(values, n);
		m_operators = U.resize(operators, n);
		
		String s = kvl.get("rtaid");
		m_rtaId = "any".equals(s) ? null :  s;
		
		s = kvl.get("sid");
		m_sid =  s == null || s.trim().length() == 0 ? null : s;
		
		s = kvl.get("rtainstance");
		m_rtaInstanceName = s == null || s.trim().length() == 0 ? null : s;
		
		m_bAnd = "and".equals(kvl.get("andor"));
		try { m_nLevel = Byte.parseByte(kvl.get("level")); } catch(Exception e) { } 
		m_bAll = "yes".equals(kvl.get("all"));
		m_bDidNotConnect = "yes".equals(kvl.get("didnotconnect"));
		try { m_didNotConnect = Math.max(5, Integer.parseInt(kvl.get("didnotconnectval"))); } catch(Exception e) { }
		m_bSendEmail = "yes".equals(kvl.get("sendemail"));
		m_emailAddress = kvl.get("emailto");
		m_emailSubject = kvl.get("emailsubject");
		m_emailTemplate = kvl.get("emailtemplate");
		m_bSendTrap = "yes".equals(kvl.get("sendsnmp"));
		m_snmpdest = kvl.get("snmpto");
		m_snmpoid = kvl.get("snmpoid");
		m_snmpgeneric = kvl.get("snmpgeneric");
		m_snmpspecific = kvl.get("snmpspecific");
		m_snmpTemplate = kvl.get("snmptemplate");
		m_bRunSQL = "yes".equals(kvl.get("runsql"));
		m_sqlConfigId = kvl.get("sqlconfigid");
		m_bWriteFile = "yes".equals(kvl.get("writefile"));
		m_filename = kvl.get("filename");
		m_fileLine = kvl.get("fileline");
		m_fileLine = m_fileLine == null ? null : Util.replace(m_fileLine, "\\t", "\t");
		m_bLimitRetriggers = "yes".equals(kvl.get("limitretriggers"));
		try { m_nMinRetriggerInterval = Integer.parseInt(kvl.get("retriggerinterval")); } catch(Exception e) { }

		buildCriteria();
	}

	private void buildCriteria()
	{
		StringBuffer sb = new StringBuffer();
		String andor = m_bAnd ? " and " : " or ";
		for(int i = 0; m_fields != null && i < m_fields.length; i++)
		{
			if(sb.length() > 0) sb.append(andor);
			sb.append("(" + m_fields[i] + opr(m_operators[i]) + m_values[i] + ")");
		}
		
		if(m_sid != null)
		{
			if(sb.length() > 0) sb.append(andor);
			sb.append("(sid=" + m_sid + ")");
		}
		
		m_criteria = sb.toString();
	}

	private String opr(String s)
	{
		return "more".equals(s) ? ">" : "<";
	}
	
	public String[][] getWebSettings()
	{
		StringBuffer sbEmailTemplates = new StringBuffer();
		StringBuffer sbSNMPTemplates = new StringBuffer();
		
		StringBuffer sbAgentOptions;
		StringBuffer scriptVariables = new StringBuffer();
		StringBuffer fieldsConditions = new StringBuffer();

		String []names;
		String []values;
		String [][]keys;
		
		// build sb options.emailtemplate
		String[] templates = Email.getTemplateNames();
		sbEmailTemplates.append("<select name=\"emailtemplate\">");
		for(int i = 0; i < templates.length; i++)
		{
			String s = sel(templates[i].equals(m_emailTemplate));
			sbEmailTemplates.append("<option value=\"" + templates[i] + "\" " + s + ">" + templates[i] + "</option>");
		}
		sbEmailTemplates.append("</select>");
		
		// build sb options.snmptemplate
		templates = SNMPTrap.getTemplateNames();
		sbSNMPTemplates.append("<select name=\"snmptemplate\">");
		for(int i = 0; i < templates.length; i++)
		{
			String s = sel(templates[i].equals(m_snmpTemplate));
			sbSNMPTemplates.append("<option value=\"" + templates[i] + "\" " + s + ">" + templates[i] + "</option>");
		}
		sbSNMPTemplates.append("</select>");
		
		// build sba rtas
		Agent []agents = Boot.getAgents(false).getAgents();
		Util.sortMCSObject(agents);
		sbAgentOptions = new StringBuffer();
		for(int i = 0; agents != null && i < agents.length; i++)
		{
			String rtaid = agents[i].getAgentId();
			String s = sel(m_rtaId != null && m_rtaId.equals(rtaid));
			sbAgentOptions.append(("<option value=\"" + rtaid + "\" " + s + ">'" + agents[i].getFriendlyName() + "' (Remote Agent)</option>").replace('\'', '"'));
		}
		
		StringBuffer configOptions = new StringBuffer();
		configOptions.append("<select name=\"sqlconfigid\">");
		SQLConfig []configs = Boot.getSQLConfigs(false).getSQLConfigs();
		for(int i = 0; configs != null && i < configs.length; i++)
		{
			String configId = configs[i].getSQLConfigId();
			String s = (configId != null && configId.equals(m_sqlConfigId)) ? " selected" : "";
			configOptions.append("<option value=\"" + configId + "\"" + s + ">" + configs[i].getFriendlyName() + "</option>");
		}
		configOptions.append("</select>");
		
		// build fields
		int nCols = 2;
		
		IPlugin []plugins = Boot.getPlugins().getPlugins();
		for(int i = 0; plugins != null && i < plugins.length; i++)
		{
			if(!plugins[i].isEnabled()) continue;
			
			DatabaseField []dbFields = plugins[i].getAllDatabaseFields();
			fieldsConditions.append("<b>" + plugins[i].getShortDisplayName() + "</b><br/>");
			fieldsConditions.append("<table style=\"font-size: 1.0em;margin-bottom: 1.0em;\" width=\"100%\">");
			int nCol = 0;
			for(int j = 0; dbFields != null && j < dbFields.length; j++)
			{
				if(dbFields[j].datatype == DatabaseField.DATATYPE_STRING) continue;
 
                if(nCol % nCols == 0)
				{
					// close previous row
					fieldsConditions.append(j > 0 ? "</tr>" : "");

					// open a new row
					fieldsConditions.append("<tr>");
				}

				int n = getFieldPos(plugins[i].getName() + "." + dbFields[j].iname);
				String id = plugins[i].getName() + "." + dbFields[j].iname; 
				String name = dbFields[j].displayName;
				String opr = (n >= 0 && "less".equals(m_operators[n])) || (n < 0 && dbFields[j].bHigherIsBetter) ? "less" : "more";
				String value = n >= 0 ? m_values[n] : (dbFields[j].defaultWarnValue + "");
				String units = dbFields[j].units;
				scriptVariables.append("\t\taddVariable(\"n" + id + "\", \"" + name  + "\", \"" + opr + "\", " + value  + ", \"" + units  + "\", \"" + plugins[i].getName() + "\");\r\n");
				fieldsConditions.append("<td width=\"50%\"><input type=\"checkbox\" name=\"" + id + "\" id=\"" + id + "\" value=\"yes\" onClick=\"updateSummary()\" " + chk(n >= 0) + "/> With " + aan(name) +" " + name + " of [X]</td>\r\n");

				nCol++;
			}
			
			fieldsConditions.append("</tr></table>");
		}
		
		// name values
		names = new String[] { 	"SID", 									"SIDSELECTED", 	"RTAINSTANCE", 									"RTAINSTANCESELECTED", "RALISTOPTIONS", 		"SOURCESELECTED", 						"ALLSELECTED", 								"DIDNOTCONNECTSELECTED", 								"DIDNOTCONNECTVAL",						"ALERTID",						"ALERTNAME",					"INFSELECTED",		
									"WARNSELECTED", 			"CRITSELECTED", 			"ANDOR", "ADDALLVARIABLES", 	"FIELDSCONDITIONS", 				"EMAILSELECTED", 										"EMAILTO", 						"EMAILSUBJECT", 							"EMAILTEMPLATE", 												"SNMPSELECTED", 						"SNMPTO", 										"SNMPOID",							"SNMPGENERIC", 									"SNMPSPECIFIC", 								"SNMPTEMPLATE", 				"TEMPLATESELECTOR", 		"SNMPTRAPSELECTOR", 						"RUNSQLSELECTED", 					"SQLCONFIGIDSELECTOR", 								"WRITEFILESELECTED", 					"FILENAME", 				"FILELINE", 							"RETRIGGERINTERVAL", 					"LIMITRETRIGGERSSELECTED"};
		values = new String[] { m_sid == null ? "" : m_sid, 	chk(m_sid != null), 	m_rtaInstanceName == null ? "" : m_rtaInstanceName, 	chk(m_rtaInstanceName != null), sbAgentOptions.toString(), 	chk(m_rtaId != null && !"any".equals(m_rtaId)), 	chk(m_bAll), 	chk(m_bDidNotConnect),						 	m_didNotConnect + "", 									m_id + "",								m_name,							sel(m_nLevel == ALERTTYPE_INF),												
									sel(m_nLevel == ALERTTYPE_WARN), 		sel(m_nLevel == ALERTTYPE_CRIT), 		m_bAnd ? "and" : "or", 	scriptVariables.toString(), fieldsConditions.toString(), 	chk(m_bSendEmail), 										qt(m_emailAddress), 			qt(m_emailSubject), 							m_emailTemplate, 	 											chk(m_bSendTrap), 					qt(m_snmpdest), 								qt(m_snmpoid), 						qt(m_snmpgeneric), 								qt(m_snmpspecific), 							m_snmpTemplate, 					sbEmailTemplates.toString(), 	sbSNMPTemplates.toString(), chk(m_bRunSQL), 							configOptions.toString(),							chk(m_bWriteFile), 			m_filename,				m_fileLine, 							m_nMinRetriggerInterval + "",		chk(m_bLimitRetriggers)
		};
		
		keys = new String[2][];
		keys[0] = names;
		keys[1] = values;
		
		return keys;
	}

	private int getFieldPos(String name)
	{
		for(int i = 0; m_fields != null && i < m_fields.length; i++)
		{
			if(name.equals(m_fields[i])) return i;
		}
		
		return -1;
	}
	
	private static String qt(String s)
	{
		return s == null ? null : s.replace('"', '\'');
	}
	
	private static String aan(String s)
	{
		char c = s == null || s.length() == 0 ? 'X' : s.toLowerCase().charAt(0);
		return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' ? "an" : "a";
	}
	
	private static String chk(boolean b)
	{
		return b ? "checked" : "";
	}
	
	private static String sel(boolean b)
	{
		return b ? "selected" : "";
	}

	private boolean triggers(PluginTest test)
	{
		// field 'All' - triggers on every test
		if(test != null && m_bAll)
		{
			return true;
		}
		
		// expression validity
		if(m_criteria == null || m_criteria.trim().equals(""))
		{
			return false;
		}
		
		// test field matchup against alert
		else
		{
			try
			{ 
				return SearchExpression.evaluate(m_criteria, test);
			}
			catch(Exception e)
			{
				Boot.appLog("Alert trigger error: Cannot evaluate criteria '" + m_criteria + "'");
			}

			return false;
		}
	}
	
	private boolean triggersExceptions()
	{ 
		if(m_bLimitRetriggers && (System.currentTimeMillis() - m_lLastTrigger < m_nMinRetriggerInterval * 60000))
		{
			// don't re-trigger if less the MinRetriggerInterval minutes passed
			return true;
		}
		
		return false;
	}
	
	private boolean appliesTo(String rtaId, String instanceFriendlyName)
	{
		if( (m_rtaId != null && !m_rtaId.equals(rtaId)) // correct agent?
		||	(m_rtaInstanceName != null &&
			 (instanceFriendlyName == null   ||
			 	!SearchExpression.wildcardSearch(m_rtaInstanceName.toLowerCase().trim(), instanceFriendlyName.toLowerCase().trim())
			 )
			)
		)
		{
			// nope; not this one
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public boolean trigger(AgentInstance instance, Database database, MasterFileRecord r, PluginTest test)
	{
		String rtaid = instance == null ? "applet" : instance.getRTAId();
		String instanceName = instance == null ? null : instance.getFriendlyName();

		boolean bApplies = appliesTo(rtaid, instanceName) && triggers(test);
		if(bApplies)
		{
			return runTrigger(instance, database, r, test);
		}

		return false;
	}

	public boolean trigger(AgentInstance instance, long lLastConnect)
	{
		String rtaid = instance.getRTAId();
		String instanceName = instance.getFriendlyName();

		// no connection within the configured number of minutes since 'lLastConnect'?
		boolean bApplies = appliesTo(rtaid, instanceName) && m_bDidNotConnect && System.currentTimeMillis() - lLastConnect > m_didNotConnect * 60000;
		
		if(bApplies)
		{
			Boot.appLog("Alert.trigger() did-not-connect: agent-rtaid=" + rtaid + ", agent-iname=" + instanceName + ", alert-rtaid=" + m_rtaId + ", alert-instanceName=" + m_rtaInstanceName + ", alert-mins=" + m_didNotConnect + ", mins=" + ((System.currentTimeMillis() - lLastConnect) / 60000));
			return runTrigger(instance, null, null, null);
		}
		else
		{
			return false;
		}
	}

	private boolean runTrigger(AgentInstance instance, Database database, MasterFileRecord r, PluginTest test)
	{
		if(triggersExceptions())
		{
			// retrigger interval not yet elapsed
			return false;
		}
		
		long recordId = test == null ? 0 : test.getRecordId();
		int masterFileId = test == null ? 0 : test.getServerId();
		m_alerts.getLog().addLine(test == null ? System.currentTimeMillis() : test.getTime(), m_id, recordId, masterFileId, m_nLevel);
		
		if(m_bSendEmail && m_emailAddress != null)
		{
			Email.sendEmail(m_emailAddress, m_emailSubject, Email.getTemplate(m_emailTemplate, this, instance, r, test));
		}
		
		if(m_bSendTrap && m_snmpdest != null)
		{
			// generic/specific trap numbers default to 1 and 2
			int g = 1;
			int s = 2;
			
			try { g = Integer.parseInt(m_snmpgeneric); } catch(Exception e) { }
			try { s = Integer.parseInt(m_snmpspecific); } catch(Exception e) { }
			
			if(m_snmpoid == null) m_snmpoid = ".1.3.1.4.1.2.2.2.2.2";
			new SNMPTrap(m_snmpdest, m_snmpoid, g, s, SNMPTrap.getTemplate(m_snmpTemplate, this, instance, r, test));
		}

		if(m_bRunSQL && m_sqlConfigId != null && database != null && r != null && test != null)
		{
			// run sql
			SQLConfig config = Boot.getSQLConfigs(false).getSQLConfig(m_sqlConfigId);
			if(config != null)
			{
				config.run(database, r, test);
			}
		}
	
		if(m_bWriteFile && m_filename != null && m_fileLine != null && database != null && test != null)
		{
			MasterFile m = database.getMasterFile();
			String filename = mapFilename(m_filename, m, r, test);
			if(filename != null)
			{
				IO.mkdirs(filename);
				IO.append(filename, FieldExpression.evaluate(m_fileLine, m, r, test, '%', false));
			}
			else
			{
				Boot.appLog("Alert write-file: expanded filename is outside the configured folder, line not written");
			}
		}
		
		m_lLastTrigger = System.currentTimeMillis();
		
		return true;
	}
	
	private static String mapFilename(String sFilename, MasterFile m, MasterFileRecord r, PluginTest test)
	{
		// replace date/time patterns in the filename based on test-time
		UTCDate utc = new UTCDate(test.getTime());
		String yyyyMMddHHmm = Util.zfill(utc.getYear() + 1900, 4) + Util.zfill(utc.getMonth() + 1, 2) + Util.zfill(utc.getDate(), 2) + Util.zfill(utc.getHours(), 2) + Util.zfill(utc.getMinutes(), 2);
		String yyyyMMdd = yyyyMMddHHmm.substring(0, yyyyMMddHHmm.length() - 4);
		
		sFilename = Util.replace(sFilename, "%YYYYMMDDHHMM%", yyyyMMddHHmm);
		sFilename = Util.replace(sFilename, "%YYYYMMDDHHNN%", yyyyMMddHHmm);
		sFilename = Util.replace(sFilename, "YYYYMMDDHHMM", yyyyMMddHHmm);
		sFilename = Util.replace(sFilename, "YYYYMMDDHHNN", yyyyMMddHHmm);
		sFilename = Util.replace(sFilename, "%YYYYMMDD%", yyyyMMdd);
		sFilename = Util.replace(sFilename, "YYYYMMDD", yyyyMMdd);
		sFilename = Util.replace(sFilename, "%YYYY%", (utc.getYear() + 1900) + "");
		sFilename = Util.replace(sFilename, "%YY%", (utc.getYear() % 100) + "");
		sFilename = Util.replace(sFilename, "%MM%", Util.zfill(utc.getMonth() + 1, 2) + "");
		sFilename = Util.replace(sFilename, "%DD%", Util.zfill(utc.getDate(), 2) + "");
		sFilename = Util.replace(sFilename, "%HH%", Util.zfill(utc.getHours(), 2) + "");
		sFilename = Util.replace(sFilename, "%NN%", Util.zfill(utc.getMinutes(), 2) + "");
		
		String sDated = sFilename;
		sFilename = FieldExpression.evaluate(sFilename, m, r, test, '%', false);
		return staysInFixedFolder(sDated, sFilename) ? sFilename : null;
	}
	
	private static boolean staysInFixedFolder(String sTemplate, String sFilename)
	{
		// the folder part written literally before the first field marker must contain the expanded file
		int pos = sTemplate.indexOf('%');
		if(pos < 0) return true;
		String prefix = sTemplate.substring(0, pos);
		int sep = Math.max(prefix.lastIndexOf('/'), prefix.lastIndexOf('\\'));
		File base = new File(sep < 0 ? "." : prefix.substring(0, sep + 1));
		try
		{
			String b = base.getCanonicalPath();
			if(!b.endsWith(File.separator)) b += File.separator;
			return new File(sFilename).getCanonicalPath().startsWith(b);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		// conditions
		for(int i = 0; m_fields != null && i < m_fields.length; i++)
		{
			sb.append("t.").append(m_fields[i]).append("=");
			sb.append(opr(m_operators[i])).append(m_values[i]).append("|");
		}

		// v4 serialization, conditions last
		String v2 = sb.toString();
		sb = new StringBuffer();
		sb.append("v4|");
		sb.append("id=").append(m_id).append("|");
		sb.append("name=").append(enc(m_name)).append("|");
		sb.append("level=").append(m_nLevel).append("|");
		sb.append("t.all.u=").append(flagText(m_bAll)).append("|");
		sb.append("t.dnc.u=").append(flagText(m_bDidNotConnect)).append("|");
		sb.append("t.dnc.v=").append(m_didNotConnect).append("|");
		sb.append("sendemail=").append(flagText(m_bSendEmail)).append("|");
		sb.append("emailaddr=").append(enc(m_emailAddress)).append("|");
		sb.append("emailsubj=").append(enc(m_emailSubject)).append("|");
		sb.append("emailtmpl=").append(enc(m_emailTemplate)).append("|");

		sb.append("sendtrap=").append(flagText(m_bSendTrap)).append("|");
			sb.append("snmpdest=").append(enc(m_snmpdest)).append("|");
			sb.append("snmpoid=").append(enc(m_snmpoid)).append("|");
			sb.append("snmpgeneric=").append(enc(m_snmpgeneric)).append("|");
			sb.append("snmpspecific=").append(enc(m_snmpspecific)).append("|");
			sb.append("snmptmpl=").append(enc(m_snmpTemplate)).append("|");

		sb.append("sql=").append(flagText(m_bRunSQL)).append("|");
		sb.append("sqlprofile=").append(m_sqlConfigId).append("|");

		sb.append("writefile=").append(flagText(m_bWriteFile)).append("|");
			sb.append("filename=").append(enc(m_filename)).append("|");
			sb.append("fileline=").append(enc(m_fileLine)).append("|");

		sb.append("limitretr=").append(flagText(m_bLimitRetriggers)).append("|");
			sb.append("limitretrintvl=").append(m_nMinRetriggerInterval).append("|");
			
		sb.append("rta=").append(m_rtaId == null ? "-" : m_rtaId).append("|");
		sb.append("rtainst=").append(m_rtaInstanceName == null ? "-" : enc(m_rtaInstanceName)).append("|");
		sb.append("sid=").append(m_sid == null ? "-" : enc(m_sid)).append("|");
		sb.append("and=").append(flagText(m_bAnd)).append("|");
		sb.append(v2);

		return sb.toString();
	}
	
	private static String flagText(boolean bFlag)
	{
		return bFlag ? "t" : "f";
	}
	
	private String enc(String s)
	{
		return s == null ? "#" : Base64VW.encode(s.getBytes());
	}
}

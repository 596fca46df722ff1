/*
 * Holds the settings of one SQL database connection plus a block of commands to run against it,
 * and converts them to and from a single comma-separated key=value line. fromString and toString
 * use the same keys; friendly name, description, database name and commands pass through Util.dec
 * and Util.enc, and "-" stands for no description. run opens a DatabaseConnection built from this
 * object and runs each command line that applies to the record's plugin, after expanding its %
 * field expressions.
 */
package priravik.server;

import java.util.StringTokenizer;

public class SQLConfig
{
	// Define type of database...
	public static final int SQL_TYPE_MYSQL=1;	// mysql
	public static final int SQL_TYPE_MSSQL=2;	// ms sql server

	// Properties...
	private String      m_id;			// Configuration id.
	private String      m_desc;			// Desc=... description, optional.
	private String      m_fname;		// Friendly name.
	private String      m_dbname;		// Database name.
	private String      m_server;		// IP address or hostname.
	private String		m_user;			// Username.
	private String      m_pass;			// Password.
	
	private int         m_nPort;		// Server port.
	private int         m_nType;		// SQL_TYPE_MYSQL or SQL_TYPE_MSSQL
	private boolean     m_bTrusted;		// trusted,y/n ""=> false
	private boolean     m_bAutoRun;		// autorun,y/n ""=> false
	private boolean     m_bSSL;         // ssl,y/n ""=> false
	private String		m_commands;		// Commands seperated by CR-LF, use % to escape FieldExpression values.

	// Create from config line...
	// id=t123455-24-1,fname=223:name,desc=Desc,user=,pass=
	public static SQLConfig fromString(String s)
	{
		// A parsing exception, or a missing id, fname, server, user or pass, gives null rather
		// than a partly filled object.
		try
		{
			KeyValueLine kval = new KeyValueLine(s,",");
			SQLConfig sqlc = new SQLConfig();
			String sDesc = kval.get("desc");
			sqlc.m_id        = kval.get("id");
			sqlc.m_fname      = Util.dec(kval.get("fname"));
			// A literal "-" is how toString writes a null description, so it reads back as null.
			sqlc.m_desc      = (("-".equals(sDesc) || sDesc == null) ? null : Util.dec(sDesc));
			sqlc.m_dbname    = Util.dec(kval.get("dbname"));
			sqlc.m_server    = kval.get("server");
			// Type and port take the defaults passed to get, MySQL and 3306.
			sqlc.m_nType     = (int)kval.get("type",(long)SQL_TYPE_MYSQL);
			sqlc.m_nPort     = (int)kval.get("port",3306L);
			sqlc.m_user      = kval.get("user");
			sqlc.m_pass      = kval.get("pass");
			// Flags are true only for exactly "y"; "n", empty or missing values give false.
			sqlc.m_bTrusted  = "y".equals(kval.get("trusted"));
			sqlc.m_bAutoRun  = "y".equals(kval.get("autorun"));
			sqlc.m_commands  = Util.dec(kval.get("commands"));
			sqlc.m_bSSL      = "y".equals(kval.get("ssl"));
			
			// Minimum requirements...
			if (sqlc.m_id == null || sqlc.m_fname == null || sqlc.m_server == null || sqlc.m_user == null || sqlc.m_pass == null)
			sqlc = null;
			
			return sqlc;
		}
		catch(Exception e)
		{ }
		
		return null;
	}

	private SQLConfig()
	{
	}

	/**
	 * Defaults for a new entry: MySQL on port 3306, with empty credentials, database name and
	 * commands; description and friendly name stay null until set.
	 */
	public SQLConfig(String sId)
	{
		m_id = sId;
		m_server = "sql.yourdomain.com";
		m_nPort = 3306;
		m_nType = SQL_TYPE_MYSQL;
		m_user = "";
		m_pass = "";
		m_bTrusted = false;
		m_bSSL = false;
		m_dbname = "";
		m_commands = "";
	}

	public String getSQLConfigId()
	{ return m_id; }

	public void setFriendlyName(String s)
	{ m_fname = s; }

	public String getFriendlyName()
	{ return m_fname; }

	public void setDescription(String s)
	{ m_desc = s; }

	public String getDescription()
	{ return m_desc; }

	public void setDatabaseName(String s)
	{ m_dbname = s; }

	public String getDatabaseName()
	{ return m_dbname; }

	public void setServer(String s)
	{ m_server = s; }

	public String getServer()
	{ return m_server; }

	public void setPort(int n)
	{ m_nPort = n; }

	public int getPort()
	{ return m_nPort; }

	public void setType(int n)
	{ m_nType = n; }

	public int getType()
	{ return m_nType; }

	public void setUsername(String s)
	{ m_user = s; }

	public String getUsername()
	{ return m_user; }

	public void setPassword(String s)
	{ m_pass = s; }

	public String getPassword()
	{ return m_pass; }

	public void setTrustedConnection(boolean b)
	{ m_bTrusted = b; }

	public boolean isTrustedConnection()
	{ return m_bTrusted; }
	
	public void setSSL(boolean b)
	{ m_bSSL = b; }

	public boolean isSSL()
	{ return m_bSSL; }
	
	public void setAutoRun(boolean b)
	{ m_bAutoRun = b; }

	public boolean isAutoRun()
	{ return m_bAutoRun; }

	public String getCommands()
	{ return m_commands; }

	public void setCommands(String s)
	{ m_commands = s; }

	// True if the command applies to the named plugin.
	public static boolean appliesToPlugin(String sCommand,String sPluginName)
	{
		// A command such as "[a,b] SQL" is limited to the listed names, split on comma, space,
		// semicolon, '|' or '/' and compared case-sensitively. Because n must exceed 1, "[]SQL"
		// counts as unprefixed and applies to every plugin.
		int n = sCommand.indexOf(']');
		if (sCommand.length() > 0 && sCommand.startsWith("[") && n > 1)
		{
			// [x,y,..] prefixed command. 
			StringTokenizer st = new StringTokenizer(sCommand.substring(1,n),", ;|/");

			while (st.hasMoreTokens())
			{
				if (st.nextToken().equals(sPluginName))
				return true;
			}

			// Unknown plugin name...
			return false;
		}

		// Commands without a plugin prefix always apply.
		return true;
	}

	// True if the SQL configuration applies to plugin.
	public boolean appliesToPlugin(String sPluginName)
	{
		// Parse the commands, look for plugin name...
		StringTokenizer st = new StringTokenizer(m_commands.toLowerCase(),"\r\n");
		// The commands were lowercased above, so only a lowercase sPluginName can match a prefix
		// list; any non-blank line without a prefix makes the whole configuration apply.
		while (st.hasMoreTokens())
		{
			String sCommand = st.nextToken().trim();

			if (sCommand.length() > 0 && appliesToPlugin(sCommand,sPluginName))
			return true;
		}

		return false;
	}

	/**
	 * Does nothing unless Boot.isLicenseSQL() is true, the record's plugin is known and there is
	 * at least one non-blank command. Here the plugin name is matched in its exact case. An
	 * exception stops the remaining lines and is only logged.
	 */
	public void run(Database sourceDatabase,MasterFileRecord mfr,PluginTest test)
	{
		MasterFile masterfile = sourceDatabase.getMasterFile();
		String sCommands = getCommands();

		IPlugin plugin = Boot.getPlugins().getPlugin(mfr.nPluginId);
		String sPluginName = (plugin == null ? null : plugin.getName());
	
		if (Boot.isLicenseSQL() &&
		    sPluginName != null && 
			sCommands != null &&
			sCommands.trim().length() > 0)
		{
			DatabaseConnection db = null;

			// The close in finally has its own empty catch, so a failure there is ignored,
			// including db still being null when the constructor threw.
			try
			{
				db = new DatabaseConnection(this);
				// If open returns false, no command runs and nothing is logged, but the connection
				// is still closed in finally.
				if (db.open())
				{
					StringTokenizer st = new StringTokenizer(sCommands,"\r\n");
					while (st.hasMoreTokens())
					{
						String sCommand = st.nextToken().trim();

						if (sCommand.length() > 0 && appliesToPlugin(sCommand,sPluginName))
						{
							// Remove leading '[*] ' on commands.
							int n = sCommand.indexOf(']');
							// E.g. "[dns,mail] INSERT INTO t VALUES (1)" is run as "INSERT INTO t
							// VALUES (1)".
							if (sCommand.startsWith("[") && n > 0)
							sCommand = sCommand.substring(n+1).trim();

							// Expand FieldExpressions in the query and run the expanded query.
							db.runInsertQuery(
								FieldExpression.evaluate(
									sCommand,
									masterfile,
									mfr,
									test,
									'%',false));
						}
					}
				}
			}
			catch(Exception e)
			{ Boot.appLog("SQLConfig run exception:"+e); }
			finally
			{ try {db.close();} catch(Exception e){} }
		}
	}

	@Override
	public String toString()
	{
		// Writes the line fromString reads, with a comma after the last pair too; server, user and
		// pass are written without encoding.
		StringBuffer buf = new StringBuffer();
		
		buf.append("id="+m_id).append(",");
		buf.append("fname="+Util.enc(m_fname)).append(",");
		buf.append("desc="+(m_desc == null ? "-" : Util.enc(m_desc))).append(",");
		buf.append("dbname="+Util.enc(m_dbname)).append(",");
		buf.append("server="+m_server).append(",");
		buf.append("port="+m_nPort).append(",");
		buf.append("type="+m_nType).append(",");
		buf.append("user="+m_user).append(",");
		buf.append("pass="+m_pass).append(",");
		buf.append("trusted="+(m_bTrusted ? "y" : "n")).append(",");
		buf.append("ssl="+(m_bSSL ? "y" : "n")).append(",");
		buf.append("autorun="+(m_bAutoRun ? "y" : "n")).append(",");
		buf.append("commands="+Util.enc(m_commands)).append(",");
		
		return buf.toString();
	}
}

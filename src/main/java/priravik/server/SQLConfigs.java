package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SQLConfigs extends ISharedConfig
{
	private final static File SQLCONFIGSFILE = new File(Boot.storageDir(), "sqlconfigs.db");

	// SQL drivers
	private static boolean g_bMySqlSupported = false;
	private static boolean g_bMSSqlSupported = false;

	@Override
	protected String getFileName() { return SQLCONFIGSFILE.toString(); }

	public static void tryLoadSQLDrivers()
	{
		if (!g_bMySqlSupported)
		{
            g_bMySqlSupported = loadDriver("com.mysql.jdbc.Driver");

			// Log results
            if(g_bMySqlSupported == true) Boot.appLog("SQLConfig load mysql sql successfull");
		}

		if (!g_bMSSqlSupported)
		{
            // If you get a runtime error such as "SQLJDBC is not compatible", then first check you
			// don't have several copies of the driver jar on your CLASSPATH - which may not be immediately
			// apparent if using a wildcard such as "*"

            g_bMSSqlSupported = loadDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver");

			// Log results
            if(g_bMSSqlSupported == true)  Boot.appLog("SQLConfig load microsoft sql successfull");
		}
	}

	private static boolean loadDriver(String strDriverClass)
	{
		try
		{
			Vector vectorJars = new Vector();
            getJarFileURLs(Boot.extDir(), vectorJars);
            removeOldMSJar(vectorJars);

			if (vectorJars.size() == 0)
				return false;

			URL[] jarURLs = (URL[]) Util.renderVector(vectorJars, URL.class);
			URLClassLoader classLoader = new URLClassLoader(jarURLs);

			// The driver comes from the extension jars' own class loader, so it is wrapped
			// in a shim before being registered with the DriverManager.
			Class driverClass = Class.forName(strDriverClass, true, classLoader);
			Driver driver = (Driver) driverClass.newInstance();

			// Attempt to register the driver to the DriverManager
			DriverManager.registerDriver(new SQLDriverShim(driver));

			return true;
		}

		catch (Exception e)
		{
			// Log results
            Boot.appLog("SQLConfigs.loadDriver exception:" + e.getMessage());
			return false;
		}
	}

    private static void removeOldMSJar(Vector vectorJars)
    {
        boolean doIt = false;
        try
        {
            StringTokenizer st = new StringTokenizer(System.getProperty("java.version"), "._");
            int ver0 = Integer.parseInt(st.nextToken());
            int ver1 = Integer.parseInt(st.nextToken());
            if (ver0 > 1 || (ver0 == 1 && ver1 >= 7))
                doIt = true;
        }
        catch (Exception e) {}
        if (doIt == false) return;

        for (int c = 0; c < vectorJars.size(); c++)
        {
            URL jarUrl = (URL) vectorJars.get(c);
            File file = new File(jarUrl.getFile());
            String filename = file.getName().toLowerCase();
            if (!filename.endsWith("sqljdbc.jar")) continue;
            Boot.appLog("WARNING: SQL driver " + jarUrl.getFile() + " is not compatible with this JVM version");
            vectorJars.remove(c--);
        }
    }

	private static void getJarFileURLs(File directory, Vector vectorURLs)
	{
		String arraylist[] = directory.list();
		for (int c = 0; arraylist != null && c < arraylist.length; c++)
		{
			File thisfile = new File(directory, arraylist[c]);
			if (thisfile.isDirectory()) getJarFileURLs(thisfile, vectorURLs);
			if (arraylist[c].endsWith(".jar") == false) continue;
            Boot.appLog("SQLConfigs.getJarFileURLs directory " + directory.toString() + " add jar " + arraylist[c]);
			try { vectorURLs.addElement(thisfile.toURL()); }
			catch (Exception e) { }
		}
	}

	public static boolean isMySQLDriverLoaded() { return g_bMySqlSupported; }
	public static boolean isMSSQLDriverLoaded() { return g_bMSSqlSupported; }

	//
	// INSTANCE
	//
	private Hashtable m_configs;	// SQLConfig

	public SQLConfigs()
	{
		load();
	}

	public void init()
	{
        Boot.getSharedConfig().addHook(SQLCONFIGSFILE, this, (byte) 1);
	}

	//
	// CONFIG CHANGE HOOKS
	//
	@Override
	public boolean updateConfig()
	{
		load();
		return true;
	}

	//
	// LOAD
	//
	public void load()
	{
		if (SQLCONFIGSFILE.exists())
		{
			Hashtable configs = new Hashtable();

			String arrayLines[] = IO.readFileLines(SQLCONFIGSFILE.toString());
			for (int c = 0; arrayLines != null && c < arrayLines.length; c++)
			{
				SQLConfig scnf = SQLConfig.fromString(arrayLines[c]);
				if (scnf != null) configs.put(scnf.getSQLConfigId(), scnf);
			}

			m_configs = configs;	// only commit once successful
		}
		else createSQLConfigs();
	}

	@Override
	public String doSave()
	{
		StringBuffer buffer = new StringBuffer();

		if (m_configs != null)
		{
			Enumeration eConfigs = m_configs.elements();
			while (eConfigs.hasMoreElements()) buffer.append(((SQLConfig)eConfigs.nextElement()).toString()).append("\n");
		}

		FileWriter file = null;
		try
		{
			String content = buffer.toString();
			String error = Boot.getSharedConfig().postUpdate(SQLCONFIGSFILE, content, FileChangeSpec.TYPE_ASCII);
			if (error == null) { file = new FileWriter(SQLCONFIGSFILE); file.write(content); }
			return error;
		}
		catch (Exception e)
		{
            Boot.appLog("SQLConfigs.doSave exception:" + e.getMessage());
			return "error:" + e;
		}
		finally
		{
			try { file.close(); }
			catch (Exception e) { }
		}
	}

	private void createSQLConfigs()
	{
		//
		// Create default configs
		//
		SQLConfig e1 = new SQLConfig("eg1");
		e1.setFriendlyName("Example 1 (Simple): Time and link to test");
		e1.setDescription("This example demonstrates how to store the time of a test and a link to the " + Boot.appName() + " " +
			"database which will provide further details. It assumes you have a table named 'basicinfo' in database 'mcs' " +
			"with fields called 'time' and 'link' which will respectively store the timestamp and link to the test.");
		e1.setCommands(
			"INSERT INTO basicinfo " +
			"(time, link) " +
			"VALUES " +
			"(\"%TIME%\", \"%DETAILLINK%\");");
		e1.setDatabaseName("mcs");

		SQLConfig e2 = new SQLConfig("eg2");
		e2.setFriendlyName("Example 2 (Intermediate): Speed test variables");
		e2.setDescription("This example demonstrates how to store information on all tests performed using the MySpeed plugin. " +
			"Note the word <b>[speed]</b> which prepends the SQL statement in the box below: this ensures that tests performed " +
			"using other plugins do not affect this SQL statement. It will place the time of the test, download speed, upload speed, " +
			"quality of service, round trip time and max pause numbers in fields named 'time', 'dspeed', 'uspeed', 'qos', 'rtt' " +
			"and 'maxpause' respectively. It will use a table named 'speed' in database 'mcs'.");
		e2.setCommands(
			"[speed] " +
			"INSERT INTO speed" +
			" (time, dspeed, uspeed, qos, rtt, maxpause)" +
			" VALUES" +
			" (\"%TIME%\", %SPEED.DSPEED%, %SPEED.USPEED%, %SPEED.QOS%, %SPEED.RTT%, %SPEED.MAXPAUSE%);");
		e2.setDatabaseName("mcs");

		SQLConfig e3 = new SQLConfig("eg3");
		e3.setFriendlyName("Example 3 (Advanced): Multi-test variables");
		e3.setDescription("This example demonstrates how to store and link information on multiple test items " +
			"performed by an applet, remote agent or Access Series device. For example consider a test which consists of " +
			"MySpeed, MyVoIP, MyRoute, MyVideo and MyIPTV sub-tests, and assume you want to store the results of each subtest " +
			"in separate, linked tables. Your database layout would be as indicated in the diagram below: <br/>" +
			"<div style=\"text-align:center; margin: 1.0em;\"/><img src=\"/myspeed/admin_sql_eg3.gif\"/></div>" +
			"You can use the %TESTID% field to facilitate the link - its value will be a unique number for each test performed, " +
			"but will remain constant across sub-tests.");
		e3.setCommands(
			"[speed] INSERT INTO speed (recordid, testid, dspeed, uspeed, qos) VALUES (%RECORDID%, %TESTID%, %SPEED.DSPEED%, %SPEED.USPEED%, %SPEED.QOS%);\r\n\r\n" +
			"[voip] INSERT INTO voip (recordid, testid, ujitter, uloss, djitter) VALUES (%RECORDID%, %TESTID%, %VOIP.JITTER%, %VOIP.LOSS%, %VOIP.DJITTER%);\r\n\r\n" +
			"[video] INSERT INTO video (recordid, testid, vjitter, ajitter, vloss) VALUES (%RECORDID%, %TESTID%, %VIDEO.VJITTER%, %VIDEO.AJITTER%, %VIDEO.VLOSS%);\r\n\r\n" +
			"[iptv] INSERT INTO iptv (recordid, testid, jitter1, jitter2, jitter3) VALUES (%RECORDID%, %TESTID%, %IPTV.JITTER1%, %IPTV.JITTER2%, %IPTV.JITTER3%);\r\n\r\n" +
			"[route] INSERT INTO route (recordid, testid, hops, endms, endloss) VALUES (%RECORDID%, %TESTID%, %ROUTE.HOPS%, %ROUTE.ENDMS%, %ROUTE.ENDLOSS%);\r\n\r\n");
		e3.setDatabaseName("mcs");

		//
		// Add defaults
		//
		m_configs = new Hashtable();
		m_configs.put("eg1", e1);
		m_configs.put("eg2", e2);
		m_configs.put("eg3", e3);
	}

	public SQLConfig createSQLConfig(String sName)
	{
		String id = Util.makeNewId();
		SQLConfig sqlcnf = new SQLConfig(id);
		sqlcnf.setFriendlyName(sName == null ? "[Unnamed]" : sName);
		m_configs.put(id, sqlcnf);

		return sqlcnf;
	}

	public boolean deleteSQLConfig(String sId)
	{
		if (m_configs.remove(sId) != null) return true;
		return false;
	}

	public SQLConfig getSQLConfig(String sId)
	{
		return (m_configs == null ? null : (SQLConfig)m_configs.get(sId));
	}

	public SQLConfig[] getSQLConfigs()
	{
		if (m_configs == null) return null;
		SQLConfig scnf[] = new SQLConfig[m_configs.size()];
		Enumeration e = m_configs.elements();
		for (int c = 0; c < scnf.length && e.hasMoreElements(); c++)
			scnf[c] = (SQLConfig)e.nextElement();

		sort(scnf, 0, scnf.length - 1);

		return scnf;
	}

	// Example configs are lower-cased so they sort after the upper-cased user configs
	private static String sortcase(String strField)
	{
		return (strField.startsWith("Example ") ? strField.toLowerCase() : strField.toUpperCase());
	}

	private static void sort(SQLConfig sorting[], int lbound, int ubound)
	{
		int lo = lbound;
		int hi = ubound;
		SQLConfig middle = null;

		if (ubound > lbound)
		{
			middle = sorting[(lbound + ubound) / 2];
			while (lo <= hi)
			{
				while ((lo < ubound) && (sortcase(sorting[lo].getFriendlyName()).compareTo(sortcase(middle.getFriendlyName())) < 0)) ++lo;
				while ((hi > lbound) && (sortcase(sorting[hi].getFriendlyName()).compareTo(sortcase(middle.getFriendlyName())) > 0)) --hi;

				if (lo <= hi)
				{
					SQLConfig swapTmp = sorting[hi];
					sorting[hi] = sorting[lo];
					sorting[lo] = swapTmp;

					++lo;
					--hi;
				}
			}
			if (lbound < hi) sort(sorting, lbound, hi);
			if (lo < ubound) sort(sorting, lo, ubound);
		}
	}

	public void runAuto(Database db, MasterFileRecord mfr, PluginTest pt)
	{
		for (Enumeration e = m_configs.elements(); e.hasMoreElements(); )
		{
			SQLConfig cnf = (SQLConfig)e.nextElement();
			if (cnf.isAutoRun()) cnf.run(db, mfr, pt);
		}
	}
}

package priravik.server;

import com.pelvetro.crypt.SHA;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class IPlugin
{	
	private SharedDictionaryFile m_databaseFieldIds;
	private String m_hash;
	private boolean m_bLoaded;
	private DatabaseField[] m_fields;

	public
	IPlugin()
	{
		if (!Boot.isSatellite())
			m_databaseFieldIds = new SharedDictionaryFile((byte) 2,
					new File(Boot.dbDir(), getName() + ".fields.txt"));
	}
	
	//
	// Name of the plugin - must be unique and simple - eg. fcc
	//
	public abstract String getName();
	
	//
	// Bitmask used in the database - change this often to force table upgrades for this data
	//
	public abstract short getDatabaseMask();
	
	//
	// Description of the plugin
	//
	public abstract String getDescription();
	
	//
	// Describe the plugin (eg. "FCC Measurement")
	//
	public abstract String getDisplayName();
	
	//
	// Short Describe the plugin (eg. "FCC")
	//
	public abstract String getShortDisplayName();
	
	//
	// Get the config required
	//
	public abstract String[][] getServerConfig();
	
	//
	// Set the config
	//
	public abstract void setServerConfig(KeyValueLine config);
	
	//
	// Get the config required
	//
	public String[][] getServerSecurityConfig() {
		return null;
	}
	
	//
	// Set the security config
	//
	public void setServerSecurityConfig(KeyValueLine config) {
	}
	
	/*
	 * Get the minimum build number of the plugin codebase 
	 */
	public abstract int getBuildNumber();
	
	/*
	 * Get the minimum required server version 
	 */
	public abstract int getMinRequiredServerVersion();
	
	/*
	 * Startup the plugin
	 */
	protected abstract boolean startup();
	
	/*
	 * Shutdown the plugin
	 */
	protected abstract boolean shutdown();
	
	/*
	 * Called to destroy or redo the plugin for a new update
	 */
	protected void onDestroy() {
		if (m_databaseFieldIds != null)
			m_databaseFieldIds.shutdown();
	}
	
	/*
	 * Start the server (called after a complete startup)
	 */
	public abstract boolean startServer();
	
	/*
	 * Stop the server
	 */
	public abstract boolean stopServer();
	
	/*
	 * Reconfigure the server for new options
	 */
	public abstract void reconfigureServer();
	
	/*
	 * Get pairs of values that can be manually configured in an MSS config file with arbitrary
	 * values for each (eg. tests_per_router:100)
	 * 
	 * 		Object[]	String key, default value, description
	 * 					Object use to show type, number or string, valid for number rules shown
	 */
	public abstract Object[][] getMSSOptions();
	
	/*
	 * To process options for this short url, respond with an HttpResponse
	 *  params - parameter strings from the URL
	 */
	public abstract HttpResponse getHttpResponse(MySpeedClient mc, String url, KeyValueLine params, 
			Vector headerKeys, Vector headerValues, boolean bIsFakeShortURL);
	
	public HttpResponse getLowLevelHttpResponse(MySpeedClient mc, String url, KeyValueLine params, 
			Vector headerKeys, Socket s, InputStream in, OutputStream out) {
		return null;
	}
	
	/*
	 * Add additional fields to the configuration page for a forwarder
	 */
	public TestSpecConfigField[] getTestSpecConfigFields() {
		return new TestSpecConfigField[0];
	}
	
	/*
	 * Get the list of database fields
	 */
	protected abstract DatabaseField[] getDatabaseFields();
	
	/*
	 * Get all the database fields plugin-defined and satellite defined
	 */
	public DatabaseField[] getAllDatabaseFields() {
		if(m_fields == null) {
			DatabaseField[] defined = getDatabaseFields();
			DatabaseField[] sat = null;
			try {
				sat = getFieldsFromFile("qfields-" + getName() + ".txt");
			}
			catch(Exception e) {}
			if(sat != null && sat.length == 0)
				sat = null;
			
			// satellite fields replace plugin-defined fields of the same name
			int changed = 0;
			for(int a=0; sat != null && a<sat.length; a++) {
				for(int b=0; defined != null && b<defined.length; b++) {
					if(sat[a].iname == null ||
									sat[a].iname.equalsIgnoreCase(defined[b].iname)) {
						defined[b] = sat[a];
						sat[a] = null;
						changed++;
						break;
					}
				}
			}
			if(sat != null && defined != null) {
				DatabaseField[] combined = new DatabaseField[(sat.length+defined.length)-changed];
				int n = 0;
				for(int a=0; a<defined.length; a++)
					if(defined[a] != null)
						combined[n++] = defined[a];
				for(int a=0; a<sat.length; a++)
					if(sat[a] != null)
						combined[n++] = sat[a];
				m_fields = combined;
			}
			else if(sat == null && defined == null)
				m_fields = new DatabaseField[0];
			else
				m_fields = sat != null ? sat : defined;
		}
		return m_fields;
	}
	
	/*
	 * Get the list of substitutions to translate the fields above to external views
	 */
	public abstract String[][] getDatabaseResultSubstitutions(DetailFile df, boolean bHTML);
	
	/*
	 * Get the list of tabs to show in the details window
	 */
	public abstract String[] getAppletTabs();
	
	/*
	 * Get the names of available tests to expose to a forwarder
	 */
	public abstract String[] getAppletTests();
	
	/*
	 * Get a list of the fields in the applet config applet
	 */
	public abstract AppletConfigField[] getAppletConfigFields();
	
	/*
	 * Return any substitution to the applet config for a specific test
	 */
	public String[][] getAppletConfigFindReplace(AppletConfig ac) {
		return null;
	}
	
	/*
	 * Get the friendly name for the agent test
	 */
	public abstract String getAgentTestFriendlyName();
	
	/*
	 * True if a P number is required to use this plugin
	 */
	public boolean isPNumberRequired() {
		return true;
	}
	
	/*
	 * True if tests from this plugin are possible to use on the applet
	 */
	public boolean isAppletTestable() {
		return true;
	}
	
	/*
	 * Return true if the plugin is "on" - ie. it is enabled in the license
	 */
	public final boolean
	isEnabled()
	{
		int[] ips = Boot.getLicenseEnabledPlugins();
		for(int a = 0; ips != null && a < ips.length; a++)
			if(ips[a] == getDatabaseMask())
				return true;
		return false;
	}
	
	/*
	 * Get a list of satellite defined fields
	 */
	protected final DatabaseField[] getFieldsFromFile(String name) {
		
		File f = new File(getDirectory().getParent(), name);
		if(!f.exists()) {
			f = new File(new File(getDirectory(),"data"), name);
			if(!f.exists()) {
				Boot.appLog("getFieldsFromFile file " + name + " not present");
				return null;
			}
		}
		
		DataInputStream d = null;
		
		try {
			d = new DataInputStream(new FileInputStream(f));
			
			Vector dbfields = new Vector();
			
			while(true) {
				
				String line = d.readLine();
				if(line == null)
					break;
				
				StringTokenizer st = new StringTokenizer(line, ",");
				
				if(st.countTokens() < 3)
					continue;
				
				String inam = st.nextToken().trim();
				String nam = st.nextToken().trim();
				String type = st.nextToken().trim();
				int t = 1; // long
				if("string".equals(type))
					t = 3;
				if("double".equals(type))
					t = 4;
				if("float".equals(type))
					t = 5;
				if("int".equals(type))
					t = 2;
				
				String tab = st.hasMoreTokens() ? st.nextToken().trim() : "";
				if(tab.equals("-"))
					tab = "";
				
				int width = 0;
				int desc = 0;
				boolean def = true;
				
				try {
					width = Util.parseInt(st.nextToken().trim(), width);
				}
				catch(Exception e) {}
				
				try {
					desc = Util.parseInt(st.nextToken().trim(), desc);
				}
				catch(Exception e) {}
				
				try {
					def = "y".equals(st.nextToken().trim().toLowerCase());
				}
				catch(Exception e) {}
				
				dbfields.addElement(new DatabaseField(this, inam, nam, nam, tab, (short) t, width, desc, def,
											t == 4 ? 1 : 0));
			}
			
			DatabaseField[] dfa = new DatabaseField[dbfields.size()];
			for(int a=0; a<dfa.length; a++)
				dfa[a] = (DatabaseField)dbfields.elementAt(a);
			
			return dfa;
		}
		catch(Exception e) {
			Boot.appLog("IPlugin.getFieldsFromFile error reading " + f + ":" +
							e.getMessage());
		}
		finally {
			try {
				d.close();
			}
			catch(Exception e) {}
		}
		
		return null;
	}
	
	/*
	 * Get a field by its internal name
	 */
	public final DatabaseField
	getDatabaseField(String name) {
		DatabaseField[] df = getAllDatabaseFields();
		for(int a=0; df != null && a<df.length; a++)
			if(df[a].iname.equals(name))
				return df[a];
		return null;
	}
	
	/*
	 * Get the value for a given database field
	 */
	public final Object
	getDatabaseValueForField(DatabaseField df, PluginTest pt)
	{
		if(df == null || pt == null || df.iname == null)
			return null;
		
		String s = pt.getField(df.plugin.getName() + "." + df.iname);
		
		switch(df.datatype)
		{
			case 1: return new Long(Util.parseLong(s, 0)); // long
			case 2: return new Integer(Util.parseInt(s, -1)); // int
			case 3: return s; // string
			case 4: // double
			case 5: return new Double(Util.parseDouble(s, -1.0)); // float
			default: return null;
		}
	}
	
	/*
	 * Get substitutions for TestSpec fields
	 */
	public final String[][]
	getTestSubstitutions(TestSpec ts)
	{
		TestSpecConfigField[] fields = getTestSpecConfigFields();
		if (fields == null)
			return null;
		String[] var = new String[fields.length];
		String[] vals = new String[fields.length];
		for (int a = 0; a < fields.length; a++) {
			var[a] = "PLUGIN_" + getName().toUpperCase() + "_" +
							fields[a].getName().toUpperCase() +
			(fields[a].getType() == TestSpecConfigField.TYPE_BOOLEAN ? "CHECKED" : "");
			vals[a] = fields[a].getValue(ts, true);
		}
		
		return new String[][]{ var, vals };
	}
	
	public final void
	doStartup()
	{
		if(isEnabled())
		{
			startup();
			m_bLoaded = true;
		}
	}
	
	public final void
	doShutdown()
	{
		m_bLoaded = false;
		shutdown();
	}
	
	public final boolean
	isLoaded()
	{
		return m_bLoaded;
	}
	
	public final String
	getHash()
	{
		if(m_hash == null)
		{
			byte[] b = Util.readFile(new File(Boot.pluginsDir(), getName() + ".mcsplugin").toString());
			if(b != null)
				m_hash = SHA.compute(b);
		}
		return m_hash == null ? "0000000000" : m_hash; // never return null
	}
		
	public final File
	getDirectory()
	{
		return new File(Boot.pluginsDir(), getName());
	}
	
	protected final File
	getWWWDir()
	{
		return Boot.wwwDir();
	}
	
	public int getDatabaseFieldId(String name, boolean bCreate) {
		int key = m_databaseFieldIds == null ? -1 : m_databaseFieldIds.getKeyFor(name);
		if (key >= 0)
			return key;
		if (bCreate) {
			SharedDictionaryFile save = m_databaseFieldIds.getSavable();
			key = save.addEntry(name);
			save.save(null, null, null);
			return key;
		} else
			return -1;
	}
	
	/*
	 * Get a thread pool for tasks
	 */
	public ThreadPoolExecutor getThreadPool() {
		return Boot.getThreadPool();
	}
	
	public static void main(String[] args)
	{
	}
}

/*
 * STAND-IN, not a product plugin: the shared part of the stand-ins for the vendor's result plugins that old
 * records name (speed and voip: V7DatabaseRecord; ping, port, web, snmp and router: VisualPulseV6DatabaseUpgrade).
 * Those plugins are separate products and do not ship. Each stand-in (results/<name>.java) names its fields and a
 * database mask of its own; this class gives it the other IPlugin members. It describes the fields to the database
 * (numbers, shown with two decimal places) and runs no server, page, applet or agent test.
 * PluginClassLoader looks for a plugin's classes (mssplugins.<name>.*) only in its own <name>.jar, so the build
 * (pom.xml) compiles a copy of this class into each plugin's package, then packs plugins/<name>.mcsplugin.
 */
package mssplugins.results;

import java.util.Vector;

import priravik.server.AppletConfigField;
import priravik.server.DatabaseField;
import priravik.server.DetailFile;
import priravik.server.HttpResponse;
import priravik.server.IPlugin;
import priravik.server.KeyValueLine;
import priravik.server.MySpeedClient;

public abstract class ResultPlugin extends IPlugin
{
	private short m_nMask;
	private String[] m_fields;

	/**
	 * @param nMask the plugin's database mask (the plugin id of its records)
	 * @param fields the names of the fields its records carry
	 */
	protected ResultPlugin(int nMask, String[] fields)
	{
		m_nMask = (short)nMask;
		m_fields = fields;
	}

	// the plugin's name is its class name, mssplugins.<name>.<name>
	public String getName()
	{
		return getClass().getSimpleName();
	}

	public short getDatabaseMask()
	{
		return m_nMask;
	}

	public String getDescription()
	{
		return "Stand-in for the " + getName() + " results plugin: its records, imported from older versions";
	}

	public String getDisplayName()
	{
		return getName();
	}

	public String getShortDisplayName()
	{
		return getName().toUpperCase();
	}

	public String[][] getServerConfig()
	{
		return null;
	}

	public void setServerConfig(KeyValueLine config)
	{
	}

	public int getBuildNumber()
	{
		return 1;
	}

	public int getMinRequiredServerVersion()
	{
		return 0;
	}

	protected boolean startup()
	{
		return true;
	}

	protected boolean shutdown()
	{
		return true;
	}

	public boolean startServer()
	{
		return true;
	}

	public boolean stopServer()
	{
		return true;
	}

	public void reconfigureServer()
	{
	}

	public Object[][] getMSSOptions()
	{
		return null;
	}

	public HttpResponse getHttpResponse(MySpeedClient mc, String url, KeyValueLine params,
			Vector headerKeys, Vector headerValues, boolean bIsFakeShortURL)
	{
		return null;
	}

	protected DatabaseField[] getDatabaseFields()
	{
		DatabaseField[] fields = new DatabaseField[m_fields.length];
		for (int i = 0; i < fields.length; i++)
			fields[i] = new DatabaseField(this, m_fields[i], m_fields[i], m_fields[i], "", DatabaseField.DATATYPE_DOUBLE, 0, 0, true, 2);
		return fields;
	}

	public String[][] getDatabaseResultSubstitutions(DetailFile df, boolean bHTML)
	{
		return null;
	}

	public String[] getAppletTabs()
	{
		return new String[0];
	}

	public String[] getAppletTests()
	{
		return new String[0];
	}

	public AppletConfigField[] getAppletConfigFields()
	{
		return new AppletConfigField[0];
	}

	public String getAgentTestFriendlyName()
	{
		return getName();
	}
}

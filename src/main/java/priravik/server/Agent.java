package priravik.server;

import com.pelvetro.util.U;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An agent as represented by the server.  Basically a collection of tests
 * configured to run on this device
 */
public class Agent
{
	private boolean m_bInstallService = false;	// If true, install as a service on your machine
	private boolean m_bShowGui = true;			// Show the agent's GUI?
	private boolean m_bContinuous = true;		// Continuous testing?
	private int m_nConnectInterval = 3*60;		// Interval between connects

	private String m_id;					// Unique identifier for this agent inst
	private String m_friendlyName;			// some more user-friendly name the user can call an agent
	private boolean m_bAllowSimultaneous;	// Whether simultaneous testing is allowed
	private boolean m_bVisibleToApplet;		// Whether the agent is visible to the applet
	private Vector m_tests;					// Test defs  
	private Hashtable m_urls;				// Hashtable<url, instance_name>

	public static Agent fromString( String configstr, int version )
	{
		try {
			if (version <= 1) {
				Agent agent = new Agent();
				StringTokenizer stok = new StringTokenizer(configstr, ",");
				agent.m_id = stok.nextToken();
				agent.m_friendlyName = Util.dec(stok.nextToken());
				agent.m_bAllowSimultaneous = "y".equals(stok.nextToken());
				agent.m_tests = new Vector();
				agent.m_urls = new Hashtable();
				StringTokenizer stok2 = new StringTokenizer(stok.nextToken(), ";");
				while (stok2.hasMoreTokens()) {
					AgentTest test = AgentTest.fromString(agent, stok2.nextToken());
					if (test != null)
						agent.m_tests.addElement(test);
				}
				stok2 = new StringTokenizer((stok.hasMoreTokens() ? stok.nextToken() : ""), ";");
				while (stok2.hasMoreTokens()) {
					String url_entry = stok2.nextToken();
					int sep = url_entry.indexOf("/");
					if (sep > 0) {
						try {
							String url = Util.dec(url_entry.substring(0, sep));
							String urlname = Util.dec(url_entry.substring(sep+1));
							agent.m_urls.put(url, urlname);
						}
						catch (Exception ae) {/* bad line but don't worry about it */}
					}
				}
	
				// Optional show-GUI flag
				boolean bShowGUI = (stok.hasMoreTokens() && "y".equals(stok.nextToken()));
	
				// Optional applet visibility flag
				agent.m_bVisibleToApplet = (stok.hasMoreTokens() && "y".equals(stok.nextToken()));
				
				// Service, GUI, interval and continuous settings, if present
				if (stok.countTokens() >= 3) {
					agent.m_bInstallService = "y".equals(stok.nextToken());
					agent.m_bShowGui = "y".equals(stok.nextToken());
					agent.m_nConnectInterval = Util.parseInt(stok.nextToken(), 3*60);
					agent.m_bContinuous = (stok.hasMoreTokens() ? "y".equals(stok.nextToken()) : true);
				}
				else {
					agent.m_bInstallService = !bShowGUI;
					agent.m_bShowGui = bShowGUI;
					agent.m_nConnectInterval = (bShowGUI ? 15 : (3*60));
				}
				return agent;
			}
			else {
				StringTokenizer restok = new StringTokenizer(configstr, ",");
				Agent agent = new Agent();
				while (restok.hasMoreTokens()) {
					String token = restok.nextToken();
					int loc = token.indexOf('=');
					if (loc > 0) {
						String key = token.substring(0, loc);
						String val = token.substring(loc+1);
						if (key.equals("id"))
							agent.m_id = val;
						else if (key.equals("fname"))
							agent.m_friendlyName = Util.dec(val);
						else if (key.equals("simul"))
							agent.m_bAllowSimultaneous = "y".equals(val);
						else if (key.equals("tests")) {
							agent.m_tests = new Vector();
							StringTokenizer stok = new StringTokenizer(val, ";");
							while (stok.hasMoreTokens()) {
								AgentTest test = AgentTest.fromString(agent, stok.nextToken());
								if (test != null)
									agent.m_tests.addElement(test);
							}
						}
						else if (key.equals("urls")) {
							agent.m_urls = new Hashtable();
							StringTokenizer stok = new StringTokenizer(val, ";");
							while (stok.hasMoreTokens()) {
								String url_entry = stok.nextToken();
								int sep = url_entry.indexOf("/");
								if (sep > 0) {
									try {
										String url = Util.dec(url_entry.substring(0, sep));
										String urlname = Util.dec(url_entry.substring(sep+1));
										agent.m_urls.put(url, urlname);
									}
									catch (Exception ae) {/* bad line but don't worry about it */}
								}
							}
						}
						else if (key.equals("appletvis"))
							agent.m_bVisibleToApplet = "y".equals(val);
						else if (key.equals("service"))
							agent.m_bInstallService = "y".equals(val);
						else if (key.equals("gui"))
							agent.m_bShowGui = "y".equals(val);
						else if (key.equals("continuous"))
							agent.m_bContinuous = "y".equals(val);
						else if (key.equals("connectinterval"))
							agent.m_nConnectInterval = Util.parseInt(val, 3*60);
					}
				}
				
				final boolean bAllGood = (agent.m_id != null && 
										  agent.m_friendlyName != null &&
										  agent.m_tests != null &&
				 						  agent.m_urls != null &&
		 								  agent.m_nConnectInterval > 0);
				return (bAllGood ? agent : null);
			}
		}
		catch (Exception ae) {
			return null;
		}
	}

	private Agent()
	{
		;
	}

	public Agent( String agent_id, String friendly_name, 
					boolean bVisibleToApplet, boolean bInstallService, 
					int connectInterval, boolean bContinuous )
	{
		m_id = agent_id;
		m_friendlyName = friendly_name;
		m_bVisibleToApplet = bVisibleToApplet;
		m_bInstallService = bInstallService;
		m_nConnectInterval = connectInterval;
		m_bContinuous = bContinuous;
		m_tests = new Vector();
		m_urls = new Hashtable();
	}

	public String getAgentId()
	{
		return m_id;
	}

	public void setFriendlyName( String name )
	{
		name = U.replace(name, "'", "_");
		m_friendlyName = name;
	}

	public String getFriendlyName()
	{
		return U.replace(m_friendlyName, "'", "_");
	}

	public void setConnectInterval( int mins )
	{
		m_nConnectInterval = mins;
	}
	
	public int getConnectInterval()
	{
		return m_nConnectInterval;
	}
	
	public void setShowGui( boolean bShowGui )
	{
		m_bShowGui = bShowGui;
	}

	public boolean isShowGui()
	{
		return m_bShowGui;
	}

	public void setInstallService( boolean bInstall )
	{
		m_bInstallService = bInstall;
	}
	
	public boolean isInstallService()
	{
		return m_bInstallService;
	}

	public void setContinuous( boolean bContinuous )
	{
		m_bContinuous = bContinuous;
	}
	
	public boolean isContinuous()
	{
		return m_bContinuous;
	}
	
	public void setVisibleToApplet( boolean bVisible )
	{
		m_bVisibleToApplet = bVisible;
	}

	public boolean isVisibleToApplet()
	{
		return m_bVisibleToApplet;
	}
	
	public boolean isAppletAgent()
	{
		return ("1000000000".equals(m_id));
	}

	public Hashtable getURLs()
	{
		return m_urls;
	}

	public String getInstanceNameFromURL( String url )
	{
		return (String)m_urls.get(url);
	}

	public void deleteURLs()
	{
		m_urls.clear();
	}

	public AgentTest createTest( int test_type, int test_flags )
	{
		AgentTest test = new AgentTest(Util.makeNewId(), test_type, 5, test_flags);
		if (m_tests == null)
			m_tests = new Vector();
		m_tests.addElement(test);
		return test;
	}

	public AgentTest createTest( int test_type, int test_flags, long dBeforeDelay )
	{
		AgentTest test = new AgentTest(Util.makeNewId(), test_type, 5, test_flags, dBeforeDelay);
		if (m_tests == null)
			m_tests = new Vector();
		m_tests.addElement(test);
		return test;
	}

	public void deleteTest( String test_id )
	{
		// Blow away the delay just in case.
		setDelayBeforeTest(test_id, 0);
		for (int i = 0; i < m_tests.size(); ++i) {
			AgentTest test = (AgentTest)m_tests.elementAt(i);
			if (test_id.equals(test.getTestId()))
				m_tests.removeElement(test);
		}
	}

	public AgentTest[] getTests()
	{
		AgentTest[] tests = (m_tests == null ? null : new AgentTest[m_tests.size()]);
		for (int i = 0; tests != null && i < tests.length; ++i)
			tests[i] = (AgentTest)m_tests.elementAt(i);
		return tests;
	}

	public AgentTest getTest( String test_id )
	{
		for (int i = 0; m_tests != null && i < m_tests.size(); ++i) {
			AgentTest test = (AgentTest)m_tests.elementAt(i);
			if (test_id.equals(test.getTestId()))
				return test;
		}
		return null;
	}

	public void setDelayBeforeTest( String test_id, long lBeforeDelay )
	{
		for (int i = 0; m_tests != null && i < m_tests.size(); ++i) {
			AgentTest test = (AgentTest)m_tests.elementAt(i);
			if (test_id.equals(test.getTestId())) {
				// Remove all the delays for this test, and whack up a new one
				for (int j = i-1; j >= 0; --j) {
					AgentTest test2 = (AgentTest)m_tests.elementAt(j);
					if (test2.getTestType() == AgentTest.TEST_TYPE_DELAY) {
						m_tests.removeElementAt(j);
						i--;
					}
					else
						break;
				}
				if (lBeforeDelay > 0) {
					AgentTest test2 = new AgentTest(Util.makeNewId(), 4, 5, 0);
					test2.setDelay(lBeforeDelay);
					m_tests.insertElementAt(test2, i);
				}
				return;
			}
		}
	}

	public long getDelayBeforeTest( String test_id )
	{
		long accum_delay = 0;
		for (int i = 0; m_tests != null && i < m_tests.size(); ++i) {
			AgentTest test = (AgentTest)m_tests.elementAt(i);
			if (test_id.equals(test.getTestId()))
				return accum_delay;
			else if (test.getTestType() == AgentTest.TEST_TYPE_DELAY)
				accum_delay += test.getDelay();
			else
				accum_delay = 0;
		}
		return 0;
	}
	
	// Transmit this definition to the agent in use *in the specified agent instance*
	public String toWebString( String inst_id, int agent_version )
	{
		String iserverip = null;
		try {
			iserverip = Boot.getServer().getBindAddress();
		}
		catch (Exception ae) {/**/}
		
		AgentInstance inst = (inst_id == null ? null : Boot.getAgentInstances(false).getInstance(inst_id));
		AgentTest[] inst_tests = (inst == null ? null : inst.getAllTests());

		// Tests are filtered by continuous mode and by the license addresses of their targets
		StringBuffer sbtst = new StringBuffer(";");
		boolean bEternal = inst_id != null && inst_id.equals(Boot.getGlobalSettings(false).getLocalAgentInstanceId());
		Vector netq_iplist = (inst_tests == null || bEternal ? null : CATLicenses.getLicenseAddresses(inst_tests));
		for (int i = 0; inst_tests != null && i < inst_tests.length; ++i) {
			int ttype = inst_tests[i].getTestType();
			String test_def = inst_tests[i].toWebString();
			if (test_def != null && 
					(m_bContinuous && (ttype == 1 || ttype == 5) ||
					 !m_bContinuous && (ttype == 4 || ttype == 2 || ttype == 3))) {
				 	
				String turl = inst_tests[i].getURL();
				String tip = CATLicenses.getLicenseAddressFromTargetUrl(turl, iserverip);
				if (bEternal || netq_iplist.indexOf(tip) < agent_version) {
					sbtst.append(test_def);
					sbtst.append(";");
				}
				else if (ttype == 4 || ttype == 3) {
					// Delay and type 3 tests are always sent
					sbtst.append(test_def);
					sbtst.append(";");
				}
			}
		}

		StringBuffer sburl = new StringBuffer(";");
		Enumeration keys = m_urls.keys();
		while (keys.hasMoreElements()) {
			String url = (String)keys.nextElement();
			sburl.append(Util.enc(url) + "/" + Util.enc((String)m_urls.get(url)));
			sburl.append(";");
		}

		String configstr = m_id + "," + 
						   Util.enc(m_friendlyName) + "," +
						   (m_bAllowSimultaneous ? "y" : "n") + "," +
						   sbtst.toString() + "," +
						   sburl.toString() + "," +
						   m_nConnectInterval; 
		
		return configstr;
	}

	public String toString()
	{
		StringBuffer sbtst = new StringBuffer(";");
		for (Enumeration en = m_tests.elements(); en != null && en.hasMoreElements();) {
			AgentTest test = (AgentTest)en.nextElement();
			sbtst.append(test.toDiskString());
			sbtst.append(";");
		}
		
		StringBuffer sburl = new StringBuffer(";");
		Enumeration keys = m_urls.keys();
		while (keys.hasMoreElements()) {
			String url = (String)keys.nextElement();
			sburl.append(Util.enc(url) + "/" + Util.enc((String)m_urls.get(url)));
			sburl.append(";");
		}

		String configstr = "id=" + m_id + "," +
						   "fname=" + Util.enc(m_friendlyName) + "," +
						   "simul=" + (m_bAllowSimultaneous ? "y" : "n") + "," +
						   "tests=" + sbtst.toString() + "," +
						   "urls=" + sburl.toString() + "," +
						   "appletvis=" + (m_bVisibleToApplet ? "y" : "n") + "," +
						   "service=" + (m_bInstallService ? "y" : "n") + "," +
						   "gui=" + (m_bShowGui ? "y" : "n") + "," +
						   "connectinterval=" + m_nConnectInterval + "," +
						   "continuous=" + (m_bContinuous ? "y" : "n");
		return configstr;
	}
}

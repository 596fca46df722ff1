/*
 * Keeps all agents in memory, keyed by agent ID, and stores them in agents.db as a "v=2" header
 * line followed by one Agent line per agent. init registers the file with the shared
 * configuration. updateConfig reloads it, and doSave sends the new content there before writing it
 * locally. The remaining methods look up or create agents, including the applet agent and the
 * local agent, and read a version number from rta.bin.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class Agents extends ISharedConfig
{
	private static final File AGENTSFILE = new File(Boot.storageDir(), "agents.db");
	
	public static final File RTABINARYFILE = new File(Boot.dataDir(), "rta.bin");

	public static final String APPLET_AGENT_ID = "1000000000";

	private int m_nVersion=-1;
	private long m_lVersionTime = 0;
	
	/**
	 * load replaces this whole table at once, so readers see either the old set or the new one.
	 */
	private Hashtable m_agents; // key:agentid value:Agent

	public Agents()
	{
		load();
	}
	
	@Override
	protected String getFileName() { return AGENTSFILE.toString(); }
	
	public void init()
	{
		// initialize file shared config
		Boot.getSharedConfig().addHook(AGENTSFILE, this, (byte) 1);
	}
	
	@Override
	public boolean updateConfig()
	{
		load();
		return true;
	}

	@Override
	public String doSave()
	{
		StringBuffer sb = new StringBuffer();
		if (m_agents != null) {
			sb.append("v=2\n");
			Enumeration en = m_agents.elements();
			while (en.hasMoreElements()) {
				Agent a = (Agent) en.nextElement();
				sb.append(a.toString()).append("\n");
			}
		}
		FileWriter fw = null;
		try {
			String s = sb.toString();
			// The local file is written only if the shared config accepts the update (error ==
			// null); otherwise the error text is returned and the file is unchanged.
			String error = Boot.getSharedConfig().postUpdate(AGENTSFILE, s, FileChangeSpec.TYPE_ASCII);
			if (error == null)
				synchronized (AGENTSFILE) {
					fw = new FileWriter(AGENTSFILE);
					fw.write(s);
					fw.close();
				}
			return error;
		} catch (Exception e) {
			Boot.appLog("Agents.doSave exception:" + e.getMessage());
			return "error:" + e;
		} finally {
			try {
				fw.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A file with no "v=" header, or a header that fails to parse, is read as version 1, where
	 * every line is an agent. Lines that Agent.fromString rejects are dropped, and a repeated
	 * agent ID keeps the later line.
	 */
	public void load()
	{
		Hashtable htagents = new Hashtable();
		
		String[] as = null;
		synchronized (AGENTSFILE) {
			as = IO.readFileLines(AGENTSFILE.toString());
		}
		
		int nVersion = 1;
		if (as != null && as.length > 0 && as[0].startsWith("v=")) {
			try {
				nVersion = Integer.parseInt(as[0].substring(2));
			} catch (Exception e) {}
		}

		for (int i=(nVersion == 1 ? 0 : 1); as != null && i < as.length; i++) {
			Agent a = Agent.fromString(as[i], nVersion);
			if (a != null)
				htagents.put(a.getAgentId(), a);
		}
		m_agents = htagents;
	}

	public Agent getAgent(String id)
	{
		return (m_agents == null ? null : (Agent) m_agents.get(id));
	}

	public Agent[] getAgents()
	{
		if (m_agents == null)
			return null;
		Agent[] as = new Agent[m_agents.size()];
		Enumeration en = m_agents.elements();
		for (int i = 0; i < as.length && en.hasMoreElements(); i++) {
			as[i] = (Agent) en.nextElement();
		}
		return as;
	}

	/**
	 * Get the Applet agent, create it if necessary
	 */
	public Agent getAppletAgent()
	{
		Agent a = getAgent(APPLET_AGENT_ID);
		if (a == null) {
			a = createAgent("Applet", APPLET_AGENT_ID, true, false, 15, false);
			AgentTest[] ats = a.getTests();
			for (int i=0; ats!=null && i<ats.length; i++)
				a.deleteTest(ats[i].getTestId());
			a.setVisibleToApplet(true); // upgrade to visible agent
			save(null,null,null, 1);
		}
		return a;
	}

	/**
	 * Get the agent defined as this local site (used for local quick-test)
	 */
	public Agent getLocalAgent(boolean bCreateIfNotExist)
	{
		// The ID of the local agent is kept in the global settings, not here. When a new agent is
		// created, both the settings and the agents are saved.
		String localAgentRTAId = Boot.getGlobalSettings(false).getLocalAgentRTAId();
		Agent a = (localAgentRTAId==null)?null:getAgent(localAgentRTAId);
		if (bCreateIfNotExist && a == null) {
			a = createAgent("Local Tasks", 
							null, // let it set the ID
							false, // not visible to applet
							true, // true local agent
							60, // period
							true
							);
			if (a != null) {
				GlobalSettings settings = Boot.getGlobalSettings(true); // set global setting local agent id
				settings.setLocalAgentRTAId(a.getAgentId());
				settings.save(null,null,null,1);
			}
			save(null,null,null,1);
			return a;
		}
		return a;
	}

	/**
	 * Get the agent that recognizes the given publish URL
	 */
	public Agent getAgentFromPublishURL(String sURL)
	{
		// Returns the first agent whose getInstanceNameFromURL gives a non-null name. The order
		// follows the hash table, so it is not fixed if several agents match.
		Enumeration en = m_agents.elements();
		while (en.hasMoreElements()) {
			Agent agent = (Agent) en.nextElement();
			String s = agent.getInstanceNameFromURL(sURL);
			if (s != null)
				return agent;
		}
		return null;
	}

	public Agent createAgent(String name, String id, boolean bVisibleToApplet, boolean bLocal, int period, boolean bEmbedded)
	{
		// A null ID gets a new ID from Util.makeNewId. An existing ID replaces the old agent.
		String tmp = (id == null ? Util.makeNewId() : id);
		Agent a = new Agent(tmp, name, bVisibleToApplet, bLocal, period, bEmbedded);
		m_agents.put(tmp, a);
		return a;
	}

	public void deleteAgent(String id)
	{
		// Also removes that agent's instances and saves them, but only if any were deleted.
		m_agents.remove(id);
		
		// delete all instances of the deleted agent
		AgentInstances ai = Boot.getAgentInstances(true);
		if (ai.deleteInstancesOf(id))
			ai.save(null,null,null,1);
	}

	public int getBinaryVersion()
	{
		// The file is read again only if the last successful read was more than 30 s ago. If no
		// version is found, the time is not updated, so later calls scan again.
		if (System.currentTimeMillis() > m_lVersionTime + 30 * 1000) {
			byte[] ab = IO.readFile(RTABINARYFILE.toString());
			String s = (ab==null?null:new String(ab));
			int n = (ab==null?-1:ab.length);
			// The file is searched backwards for "YYYY" preceded by 4 characters and "XXXX". For
			// "...XXXX0123YYYY" this gives 123. When a match fails, the search goes back 4
			// positions and tries again.
			while ((n = s==null?-1:s.lastIndexOf("YYYY",n))>0 ) {
				// "XXXX<ver>YYYY"
				//  45670123
				if (n>8 && s.substring(n-8,n-4).equals("XXXX")) {
					try {
						m_nVersion = Integer.parseInt(s.substring(n-4,n));
						m_lVersionTime = System.currentTimeMillis();
						break;
					} catch (Exception e) {}
				}
				n -= 4;
			}
		}
		return m_nVersion;
	}
}

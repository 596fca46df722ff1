package priravik.server;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AgentTest
{
	public static final int TEST_TYPE_CONTINUOUS_TEST	=1;
	public static final int TEST_TYPE_FINITE_TEST		=2;
	public static final int TEST_TYPE_DISCONNECT		=3;
	public static final int TEST_TYPE_DELAY				=4;
	public static final int TEST_TYPE_INFINITE_TEST		=5;
	
	public static final String DB_SEND_THISSERVER = "**thisserver";
	public static final String DB_SEND_TESTSERVER = "**testserver";

	private String	m_id;
	private String	m_url;
	private String	m_dburl					=DB_SEND_THISSERVER;
	private String	m_pass;
	private long	m_lDelay;
	private int		m_nTests;

	private int m_nTestType;
	private int m_nPrio						=5;
	
	private boolean m_bTestEnvironment;
		
	private int		m_nTestSpecId;
	private TestSpec m_testSpec;

	public static AgentTest fromString(Agent agent, String s)
	{
		try {
			AgentTest at = new AgentTest();	
			StringTokenizer st = new StringTokenizer(s, "|", true);
			String sv = nextToken(st);
			if ("v2".equals(sv)) {
				int nLength = Integer.parseInt(nextToken(st));
				at.m_id = nextToken(st);
				nLength--;
				at.m_nTestType = Integer.parseInt(nextToken(st));
				nLength--;
				String tmp = nextToken(st);
				at.m_url = "-".equals(tmp)?null:tmp;
				nLength--;
				tmp = Util.dec(nextToken(st));
				at.m_pass = "-".equals(tmp)?null:tmp;
				nLength--;
				at.m_lDelay = Long.parseLong(nextToken(st));
				nLength--;
				at.m_nTests = Integer.parseInt(nextToken(st));
				nLength--;
				tmp = nextToken(st);
				at.m_dburl = "-".equals(tmp)?DB_SEND_TESTSERVER:tmp;
				nLength--;
				at.m_bTestEnvironment = "y".equals(nextToken(st));
				nLength--;
				at.m_nTestSpecId = Integer.parseInt(nextToken(st));
				nLength--;

				try {
					at.m_nPrio = Integer.parseInt(nextToken(st));
					nLength--;
				} catch (Exception e) {} // Will default to 5
				
				if (nLength > 0) {
					// decode source URL (ignore! only used for HTML view)
					Util.dec(nextToken(st));
					nLength--;
				}
				
				// forward compatibility
				for (int i=0; i<nLength; i++) {
					nextToken(st);
				}
			} else {
				// v1?
				AgentTest[] att = agent.getTests();
				
				// convert test spec to version 2
				TestSpec ts = new TestSpec(agent.getFriendlyName() + " #" + ((att==null?0:att.length)+1), false, false);
				
				at.m_id = sv;
				at.m_nTestType = Integer.parseInt(nextToken(st));
				String tmp = nextToken(st);
				at.m_url = "-".equals(tmp)?null:tmp;
				tmp = Util.dec(nextToken(st));
				at.m_pass = "-".equals(tmp)?null:tmp;
				at.m_lDelay = Long.parseLong(nextToken(st));

				boolean dodownload = "y".equals(nextToken(st));
				boolean doupload = "y".equals(nextToken(st));
				boolean dovoip = "y".equals(nextToken(st));
				boolean doroute = "y".equals(nextToken(st));
				boolean isapplet = "y".equals(nextToken(st));
			
				at.m_nTests = Integer.parseInt(nextToken(st));
				
				at.m_bTestEnvironment = "y".equals(nextToken(st));
				at.m_dburl = DB_SEND_TESTSERVER;
				
				if (st.hasMoreTokens()) {
					String dburl = nextToken(st);
					at.m_dburl = "-".equals(dburl)?DB_SEND_TESTSERVER:dburl;
				}

				int vlines = 1;
				int vbytes = 8;
				int vpackets = 75;
				int vseconds = 10000;
				int vdiscard = 1000;
				boolean vmatch = false;
				if (st.hasMoreTokens()) {
					vmatch = true;
					vlines = Integer.parseInt(nextToken(st));
					vbytes = Integer.parseInt(nextToken(st));
					vpackets = Integer.parseInt(nextToken(st));
					vseconds = Integer.parseInt(nextToken(st));
					vdiscard = Integer.parseInt(nextToken(st));
					String vtype = nextToken(st);
					String valternate = st.hasMoreTokens()?nextToken(st):"n";
					if (!"y".equals(valternate))
						vlines = 1;
				}
				
				Vector vxplugins = new Vector();
				Vector vxoptions = new Vector();
				
				if (dodownload || doupload) {
					Hashtable ht = new Hashtable();
					ht.put("dodownload", dodownload?"yes":"no");
					ht.put("doupload", doupload?"yes":"no");
					ht.put("downtype", isapplet?"http":"socket");
					ht.put("uptype", isapplet?"http":"socket");
					vxplugins.addElement("speed");
					vxoptions.addElement(ht);
				}
				if (dovoip) {
					Hashtable ht = new Hashtable();
					ht.put("lines", ""+vlines);
					ht.put("bytesperpacket", ""+vbytes);
					ht.put("packetspersecond", ""+vpackets);
					ht.put("simulationseconds", ""+(vseconds/1000));
					ht.put("discardms", ""+vdiscard);
					vxplugins.addElement("voip");
					vxoptions.addElement(ht);
				}
				if (doroute) {
					Hashtable ht = new Hashtable();
					vxplugins.addElement("route");
					vxoptions.addElement(ht);
				}
				
				String[] sxplugins = (String[]) Util.renderVector(vxplugins, String.class);
				ts.setPluginNames(sxplugins);
				for (int i=0; i<sxplugins.length && i<vxoptions.size(); i++) {
					ts.setOptions(sxplugins[i], (Hashtable) vxoptions.elementAt(i));
				}

				TestSpecs tss = Boot.getTestSpecs(true);
				tss.addEntry(ts);
				int nStatus = tss.save(null,null,null,60000L).status;
				if (nStatus != ISharedConfig.SaveStatus.STATUS_COMPLETE_OK)
					return null;				
				
				at.m_nTestSpecId = ts.getTestSpecId();
			}
			return at;
		} catch (Exception e) {
			return null;
		}
	}
	
	private static String nextToken(StringTokenizer st)
	{
		String s = st.nextToken();
		if (s.equals("|"))
			return "";
		st.nextToken(); // skip next "|"
		return s;
	}

	private AgentTest()
	{
	}

	public AgentTest(String id, int ntype, int nPrio, int nTestSpecId, long lDelayOverride)
	{
		this(id, ntype, nPrio, nTestSpecId, null);
		m_lDelay = lDelayOverride;
	}

	public AgentTest(String id, int ntype, int nPrio, int nTestSpecId)
	{
		this(id, ntype, nPrio, nTestSpecId, null);
	}
	
	public AgentTest(String id, int ntype, int nPrio, TestSpec testSpec)
	{
		this(id, ntype, nPrio, (testSpec!=null)?testSpec.getTestSpecId():-1, testSpec);
	}

	public AgentTest(String id, int ntype, int nPrio, int nTestSpecId, TestSpec testSpec)
	{
		m_id = id;
		m_nTestType = ntype;
		m_nPrio = nPrio;
		m_lDelay = 60 * 60 * 1000; // 1 hour default
		m_nTestSpecId = nTestSpecId;
		m_testSpec = testSpec;

		m_bTestEnvironment = true;
		m_nTests = 1;
	}

	public String getTestId()
	{
		return m_id;
	}

	public void setTestType(int n)
	{
		m_nTestType = n;
	}

	public int getTestType()
	{
		return m_nTestType;
	}

	public void setURL(String s)
	{
		m_url = s;
	}

	public String getURL()
	{
		return m_url;
	}

	public void setDBURL(String s)
	{
		m_dburl = s;
	}

	public String getDBURL()
	{
		return m_dburl==null?DB_SEND_THISSERVER:m_dburl;
	}

	public void setPassword(String s)
	{
		m_pass = s;
	}

	public String getPassword()
	{
		return m_pass;
	}

	public void setDelay(long lDelay)
	{
		m_lDelay = lDelay;
	}

	public long getDelay()
	{
		return m_lDelay;
	}

	public void setEnvironmentTest(boolean b)
	{
		m_bTestEnvironment = b;
	}

	public boolean isEnvironmentTest()
	{
		return m_bTestEnvironment;
	}

	public void setNumTests(int nTests)
	{
		m_nTests = nTests;
	}

	public int getNumTests()
	{
		return m_nTests;
	}

	public void setTestSpecId(int nTestSpecId)
	{
		m_nTestSpecId = nTestSpecId;
	}

	public TestSpec getTestSpec()
	{
		return (m_testSpec!=null)?m_testSpec:Boot.getTestSpecs(false).getTestSpec(m_nTestSpecId);
	}
	
	public int getTestSpecId()
	{
		return m_nTestSpecId;
	}

	public String toDiskString()
	{
		return "v2|" + 9 + "|"
			+ m_id + "|"
			+ m_nTestType + "|"
			+ (m_url == null ? "-" : m_url) + "|"
			+ Util.enc(m_pass == null ? "-" : m_pass) + "|"
			+ m_lDelay + "|"
			+ m_nTests + "|"
			+ (m_dburl == null ? "-" : m_dburl) + "|"
			+ (m_bTestEnvironment ? "y" : "n") + "|"
			+ m_nTestSpecId + "|"
			+ m_nPrio + "|";
	}

	public String toWebString()
	{
		String surl;
		{
			surl = (m_url == null ? "-" : m_url);
			
			if (surl.startsWith("ss:")) {
				SatelliteServer ss = Boot.getSatelliteServers(false).getSatelliteServer(surl.substring("ss:".length()));
				if (ss != null) {
					String soverridden = ss.getOverrideURL();
					surl = (soverridden != null && !"-".equals(soverridden) && !"".equals(soverridden))?soverridden:ss.getServerURL();
					surl = (surl != null && !"-".equals(surl) && !"".equals(surl))?surl:null;
				} else {
					surl = null;
				}
				surl = (surl == null ? "-" : surl);
			}
		}
		
		TestSpec testSpec = getTestSpec();

		if (m_nTestSpecId == 0 && m_nTestType == TEST_TYPE_DISCONNECT) // disconnect
			return "v2|"+3+"|"+m_id+"|"+m_nTestType+"|";
		
		if (testSpec == null) return null;
						
		String sextra = "";
		String sxconfig;
		{
			String sappletticket = testSpec==null?null:testSpec.getAppletTicket();
			sappletticket = sappletticket==null || sappletticket.length()<=1?"":("#appletticket="+sappletticket+""); 
			
			String[] xplugins = testSpec==null?new String[0]:testSpec.getPluginNames();
			
			String sxplugins = "";
			StringBuffer sbxconfig = new StringBuffer();
			for (int i=0; xplugins!=null && i<xplugins.length; i++) {
				IPlugin plugin = Boot.getPlugins().getPlugin(xplugins[i]);
				if (plugin == null || !plugin.isEnabled())
					continue;
				
				sxplugins += ","+xplugins[i];
				
				if (sbxconfig.length() > 0)
					sbxconfig.append('|');
				Hashtable ht = testSpec.getOptionsFor(xplugins[i]);
				sbxconfig.append(xplugins[i]);
				sbxconfig.append('|');
				sbxconfig.append("y|");
				sbxconfig.append(ht==null?"":(Util.hashTableToString(ht, "#", "=", "+", "\\|")+sappletticket));
			}
			sextra += Util.enc(sxplugins)+"|";
			sxconfig = sbxconfig.toString();
		}
		
		return "v2|"+12+"|"
			+m_id+"|"
			+m_nTestType+"|"
			+surl+"|"
			+Util.enc(m_pass==null?"-":m_pass)+"|"
			+m_lDelay+"|"
			+m_nTests+"|"
			+(m_dburl==null?"-":m_dburl)+"|"
			+(m_bTestEnvironment?"y":"n")+"|"
			+sextra
			+m_nTestSpecId+"|"
			+m_nPrio+"|"
			+Util.enc((m_url==null?"-":m_url))+"|"
			+sxconfig+"|"
			;
	}
}

package priravik.rta;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One test the server gave this agent: its settings and the AgentTestItems
 * (one per plugin) it runs. Results are posted to the test's database server.
 *
 * Test types (as on the server): 1 continuous, 2 finite, 3 disconnect,
 * 4 delay, 5 infinite.
 */
public class AgentTest implements Runnable
{
	public static final String DB_SEND_THISSERVER = "**thisserver";
	public static final String DB_SEND_TESTSERVER = "**testserver";

	private Agent				m_agent;
	private String				m_spec;			// as received, for equals()
	private String				m_id;
	private int					m_nTestType;
	private String				m_url;			// target server host[:port], null if none
	private long				m_lDelay		= 60 * 60 * 1000;
	private int					m_nTests		= 1;
	private String				m_dburl			= DB_SEND_THISSERVER;
	private boolean				m_bTestEnvironment;
	private int					m_nTestSpecId;
	private int					m_nPrio			= 5;
	private AgentTestItem[]		m_items			= new AgentTestItem[0];

	private volatile Thread		m_thread;
	private volatile boolean	m_bRun;
	private volatile boolean	m_bDone;		// a finite test that has run all its tests
	private String				m_serverSoftware;

	private AgentTest(Agent agent)
	{
		m_agent = agent;
	}

	/**
	 * Reads a test as written by the server's AgentTest.toWebString():
	 * v2|n|id|type|url|enc(pass)|delay|ntests|dburl|y/n|enc(plugins)|testspecid|prio|enc(url)|
	 * followed by plugin|y/n|options| for each plugin of the test spec.
	 * A disconnect test is only v2|3|id|3|.
	 */
	public static AgentTest fromString(Agent agent, String spec)
	{
		try
		{
			StringTokenizer st = new StringTokenizer(spec, "|", true);
			if (!"v2".equals(nextToken(st)))
				return null;
			AgentTest at = new AgentTest(agent);
			at.m_spec = spec;
			nextToken(st);	// number of fixed fields
			at.m_id = nextToken(st);
			at.m_nTestType = Integer.parseInt(nextToken(st));
			String tmp = nextToken(st);
			at.m_url = (tmp == null || tmp.length() == 0 || "-".equals(tmp)) ? null : tmp;
			nextToken(st);	// password of the target server: no agent side use
			tmp = nextToken(st);
			if (tmp != null)
				at.m_lDelay = Long.parseLong(tmp);
			tmp = nextToken(st);
			if (tmp != null)
				at.m_nTests = Integer.parseInt(tmp);
			tmp = nextToken(st);
			if (tmp != null)
				at.m_dburl = (tmp.length() == 0 || "-".equals(tmp)) ? DB_SEND_THISSERVER : tmp;
			at.m_bTestEnvironment = "y".equals(nextToken(st));
			nextToken(st);	// plugin names, repeated in the plugin settings below
			tmp = nextToken(st);
			if (tmp != null)
				at.m_nTestSpecId = Integer.parseInt(tmp);
			try
			{
				at.m_nPrio = Integer.parseInt(nextToken(st));
			}
			catch (Exception e)
			{
			}
			nextToken(st);	// source URL, only for the server's HTML view

			Vector items = new Vector();
			String name;
			while ((name = nextToken(st)) != null)
			{
				String enabled = nextToken(st);
				String options = nextToken(st);
				if (name.length() > 0)
					items.addElement(new AgentTestItem(name, "y".equals(enabled), options, at));
			}
			at.m_items = new AgentTestItem[items.size()];
			items.copyInto(at.m_items);
			return at;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// Next field, "" for an empty one, null at the end
	private static String nextToken(StringTokenizer st)
	{
		if (!st.hasMoreTokens())
			return null;
		String s = st.nextToken();
		if (s.equals("|"))
			return "";
		if (st.hasMoreTokens())
			st.nextToken(); // skip next "|"
		return s;
	}

	public String getId()
	{
		return m_id;
	}

	public int getTestType()
	{
		return m_nTestType;
	}

	public int getPrio()
	{
		return m_nPrio;
	}

	public long getDelay()
	{
		return m_lDelay;
	}

	// -----------------------------------------------------------------------------------
	// Start/stop
	// -----------------------------------------------------------------------------------

	public synchronized void start()
	{
		if (m_thread != null || m_bDone)
			return;
		if (m_nTestType != 1 && m_nTestType != 2 && m_nTestType != 5)
			return;
		m_bRun = true;
		m_thread = new Thread(this, "MCSRA-AgentTest-" + m_id);
		m_thread.setDaemon(true);
		m_thread.start();
	}

	public void stop()
	{
		Thread t = m_thread;
		m_bRun = false;
		if (t != null)
		{
			t.interrupt();
			try
			{
				t.join(40000);
			}
			catch (Exception e)
			{
			}
		}
	}

	public boolean isRunning()
	{
		return m_thread != null;
	}

	// Take over the settings of a changed test with the same id
	public void setTest(AgentTest at)
	{
		boolean bWasRunning = isRunning();
		if (bWasRunning)
			stop();
		synchronized (this)
		{
			m_spec = at.m_spec;
			m_nTestType = at.m_nTestType;
			m_url = at.m_url;
			m_lDelay = at.m_lDelay;
			m_nTests = at.m_nTests;
			m_dburl = at.m_dburl;
			m_bTestEnvironment = at.m_bTestEnvironment;
			m_nTestSpecId = at.m_nTestSpecId;
			m_nPrio = at.m_nPrio;
			m_items = at.m_items;
			for (int i = 0; i < m_items.length; i++)
				m_items[i].setAgentTest(this);
			m_bDone = false;
			m_serverSoftware = null;
		}
		Boot.appLog("Changed test by server request: " + this);
		if (bWasRunning || m_nTestType == 1 || m_nTestType == 5)
			start();
	}

	public void run()
	{
		int nRuns = 0;
		try
		{
			// wait until the plugins have been loaded
			Agent a = m_agent != null ? m_agent : Boot.getAgent();
			while (m_bRun && !a.bDoneInit)
				pause(500);

			while (m_bRun)
			{
				nRuns++;
				if (m_nTestType == 5)
					runConcurrently(nRuns);
				else
					runInTurn(nRuns);
				if (m_nTestType == 2 && nRuns >= m_nTests)
				{
					m_bDone = true;
					break;
				}
				pause(m_lDelay);
			}
		}
		finally
		{
			AgentTestItem[] items = m_items;
			for (int i = 0; i < items.length; i++)
				items[i].stopTest();
			m_bRun = false;
			m_thread = null;
		}
	}

	// Continuous and finite tests: the plugins one after another
	private void runInTurn(int count)
	{
		AgentTestItem[] items = m_items;
		for (int i = 0; m_bRun && i < items.length; i++)
		{
			AgentTestItem item = items[i];
			if (!item.isEnabled())
				continue;
			Boot.setCurrentTask("Running " + item.getPluginName() + " test");
			item.doTest(count);
			RTAPluginTest pt = item.getPluginTest();
			if (pt == null)
			{
				Boot.appLog("Test " + m_id + ": plugin " + item.getPluginName() + " is not loaded");
				continue;
			}

			long lTimeout = pt.getTestTimeout();
			long lEnd = lTimeout > 0 ? System.currentTimeMillis() + lTimeout : Long.MAX_VALUE;
			boolean bPosted = false;
			while (m_bRun && !isFinished(item, pt) && System.currentTimeMillis() < lEnd)
			{
				pause(500);
				if (pt.isFlagEarlyResults())
				{
					postResults(item, pt);
					bPosted = true;
				}
				if (pt.isFlagIntermediateResults())
					postResults(item, pt);
			}
			if (!isFinished(item, pt) && m_bRun)
				Boot.appLog("Test " + m_id + ": " + item.getPluginName() + " timed out after " + lTimeout + "ms");
			item.stopTest();
			if (!m_bRun)
				return;
			if (!bPosted)
				postResults(item, pt);
			Boot.performedTest();
		}
		Boot.setCurrentTask("Waiting for next test");
	}

	// Infinite tests: all plugins at once, results posted every delay period
	// and whenever a plugin flags them
	private void runConcurrently(int count)
	{
		AgentTestItem[] items = m_items;
		RTAPluginTest[] pts = new RTAPluginTest[items.length];
		int nRunning = 0;
		for (int i = 0; m_bRun && i < items.length; i++)
		{
			if (!items[i].isEnabled())
				continue;
			items[i].doTest(count);
			pts[i] = items[i].getPluginTest();
			if (pts[i] == null)
				Boot.appLog("Test " + m_id + ": plugin " + items[i].getPluginName() + " is not loaded");
			else
				nRunning++;
		}
		Boot.setCurrentTask("Running test " + m_id);

		long lNextPost = System.currentTimeMillis() + m_lDelay;
		while (m_bRun && nRunning > 0)
		{
			pause(500);
			boolean bPeriod = m_lDelay > 0 && System.currentTimeMillis() >= lNextPost;
			if (bPeriod)
				lNextPost = System.currentTimeMillis() + m_lDelay;
			for (int i = 0; m_bRun && i < items.length; i++)
			{
				if (pts[i] == null)
					continue;
				if (isFinished(items[i], pts[i]))
				{
					items[i].stopTest();
					if (m_bRun)
					{
						postResults(items[i], pts[i]);
						Boot.performedTest();
					}
					pts[i] = null;
					nRunning--;
				}
				else if (pts[i].isFlagEarlyResults() | pts[i].isFlagIntermediateResults() | bPeriod)
					postResults(items[i], pts[i]);
			}
		}
	}

	private static boolean isFinished(AgentTestItem item, RTAPluginTest pt)
	{
		return item.getError() != null || pt.getPercentComplete() >= 100;
	}

	private void pause(long ms)
	{
		if (ms <= 0 || !m_bRun)
			return;
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	// -----------------------------------------------------------------------------------
	// Results
	// -----------------------------------------------------------------------------------

	/**
	 * POST http://<database server>/myspeed/PriraVik/report, form encoded:
	 * sid=rta.<instanceid>&testspecid=<id>&plugin=<name>&utctime=<ms>&testto=<target host>
	 * &<the plugin's result pairs>[&<plugin>.errorcode=<code>&detail.errormessage=<msg>
	 * &detail.error.<name>=<value>...]&detail.<detail pairs>...&detail.log=<log>
	 */
	private void postResults(AgentTestItem item, RTAPluginTest pt)
	{
		String results = pt.getResults();
		ErrorCode ec = item.getError() != null ? item.getError() : pt.getErrorCode();
		if ((results == null || results.trim().length() == 0) && ec == null)
		{
			Boot.appLog("Test " + m_id + ": " + item.getPluginName() + " gave no results");
			return;
		}

		StringBuffer sb = new StringBuffer();
		sb.append("sid=").append(URLEncoder.encode("rta." + Boot.getInstanceId()));
		sb.append("&testspecid=").append(m_nTestSpecId);
		sb.append("&plugin=").append(URLEncoder.encode(item.getPluginName()));
		sb.append("&utctime=").append(System.currentTimeMillis());
		sb.append("&testto=").append(URLEncoder.encode(getTargetHost()));
		appendPairs(sb, results, null);
		if (ec != null)
		{
			sb.append("&").append(URLEncoder.encode(item.getPluginName() + ".errorcode")).append("=").append(ec.getCode());
			if (ec.getMessage() != null)
				sb.append("&detail.errormessage=").append(URLEncoder.encode(ec.getMessage()));
			for (Enumeration e = ec.getDetails().keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				sb.append("&").append(URLEncoder.encode("detail.error." + key)).append("=")
						.append(URLEncoder.encode((String) ec.getDetails().get(key)));
			}
		}
		appendPairs(sb, pt.getDetailResults(), "detail.");
		String log = pt.getLog();
		if (log != null && log.length() > 0)
			sb.append("&detail.log=").append(URLEncoder.encode(log));

		post(getDatabaseServer(), sb.toString());
	}

	// Appends "key=value" pairs (separated by '&' or line breaks, values URL-encoded)
	private static void appendPairs(StringBuffer sb, String pairs, String prefix)
	{
		StringTokenizer st = pairs == null ? null : new StringTokenizer(pairs, "&\r\n");
		while (st != null && st.hasMoreTokens())
		{
			String pair = st.nextToken().trim();
			if (pair.indexOf('=') <= 0)
				continue;
			sb.append('&');
			if (prefix != null && !pair.startsWith(prefix))
				sb.append(prefix);
			sb.append(pair);
		}
	}

	private void post(String server, String body)
	{
		String sURL = "http://" + server + Boot.webDir() + "/PriraVik/report";
		HttpURLConnection huc = null;
		try
		{
			huc = (HttpURLConnection) new URL(sURL).openConnection();
			huc.setRequestMethod("POST");
			huc.setConnectTimeout(10000);
			huc.setReadTimeout(10000);
			huc.setDoOutput(true);
			huc.setDoInput(true);
			huc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = huc.getOutputStream();
			out.write(body.getBytes());
			out.close();
			int nCode = huc.getResponseCode();
			String reply = nCode == 200 ? new String(U.readStream(huc.getInputStream())).trim() : "";
			Boot.appLog("Test " + m_id + ": posted result to " + sURL + ", HTTP " + nCode + (reply.length() > 0 ? ", " + reply : ""));
		}
		catch (Exception e)
		{
			Boot.appLog("Test " + m_id + ": could not post result to " + sURL + ": " + e);
		}
		finally
		{
			if (huc != null)
				huc.disconnect();
		}
	}

	// host:port the results go to
	private String getDatabaseServer()
	{
		if (m_dburl == null || DB_SEND_THISSERVER.equals(m_dburl))
			return Boot.getServerAddress();
		if (DB_SEND_TESTSERVER.equals(m_dburl))
			return getTargetServer();
		return serverAndPort(m_dburl);
	}

	// host:port of the test's target, the agent's own server if the test names none
	private String getTargetServer()
	{
		return m_url == null ? Boot.getServerAddress() : serverAndPort(m_url);
	}

	private static String serverAndPort(String s)
	{
		int n = s.indexOf("://");
		if (n > 0)
			s = s.substring(n + 3);
		n = s.indexOf("/");
		if (n > 0)
			s = s.substring(0, n);
		return s;
	}

	// -----------------------------------------------------------------------------------
	// Test environment, for the plugins
	// -----------------------------------------------------------------------------------

	public String getTargetHost()
	{
		String s = getTargetServer();
		if (s.startsWith("["))
			return s.substring(1, s.indexOf(']') > 0 ? s.indexOf(']') : s.length());
		int n = s.indexOf(':');
		return (n >= 0 && n == s.lastIndexOf(':')) ? s.substring(0, n) : s;
	}

	public int getTargetHTTPPort()
	{
		String s = getTargetServer();
		int n = s.lastIndexOf(':');
		if (n >= 0 && (s.startsWith("[") ? s.lastIndexOf(']') < n : n == s.indexOf(':')))
		{
			try
			{
				return Integer.parseInt(s.substring(n + 1));
			}
			catch (Exception e)
			{
			}
		}
		return 80;
	}

	// The software the target server names in its HTTP Server header
	public synchronized String getServerSoftwareName()
	{
		if (m_serverSoftware == null)
		{
			HttpURLConnection huc = null;
			try
			{
				huc = (HttpURLConnection) new URL("http://" + getTargetServer() + "/").openConnection();
				huc.setRequestMethod("HEAD");
				huc.setInstanceFollowRedirects(false);
				huc.setConnectTimeout(10000);
				huc.setReadTimeout(10000);
				huc.getResponseCode();
				m_serverSoftware = huc.getHeaderField("Server");
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (huc != null)
					huc.disconnect();
			}
		}
		return m_serverSoftware;
	}

	public String getServerOption(String key)
	{
		Hashtable h = Boot.getServerOptions();
		return h == null ? null : (String) h.get(key);
	}

	public String getEnvironmentDescription()
	{
		return "Agent " + Boot.getFriendlyName() + " (#" + Boot.getInstanceId() + ") on " + Boot.getMachineName()
				+ ", " + System.getProperty("os.name") + " " + System.getProperty("os.version")
				+ ", java " + System.getProperty("java.version")
				+ "; test " + m_id + " type " + m_nTestType + " testspec " + m_nTestSpecId
				+ ", target " + getTargetServer() + ", results to " + getDatabaseServer();
	}

	// -----------------------------------------------------------------------------------

	public boolean equals(Object o)
	{
		if (!(o instanceof AgentTest))
			return false;
		AgentTest at = (AgentTest) o;
		return m_spec == null ? at.m_spec == null : m_spec.equals(at.m_spec);
	}

	public int hashCode()
	{
		return m_id == null ? 0 : m_id.hashCode();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_items.length; i++)
			sb.append(i > 0 ? "," : "").append(m_items[i].getPluginName()).append(m_items[i].isEnabled() ? "" : "(off)");
		return "#" + m_id + " type=" + m_nTestType + " testspec=" + m_nTestSpecId + " prio=" + m_nPrio
				+ " delay=" + m_lDelay + " tests=" + m_nTests + " target=" + (m_url == null ? "-" : m_url)
				+ " db=" + m_dburl + (m_bTestEnvironment ? " env" : "") + " plugins=" + sb;
	}
}

/*
 * Base for a plugin test run on behalf of an agent test. Subclasses supply the run, stop, progress
 * and result methods, while this class reads their settings and keeps an in-memory audit log. Test
 * options come from the table given at construction, ignoring any key prefix up to the first
 * underscore. Server-side options come from the agent test, and every typed getter falls back to
 * its default when the value is missing or does not parse. The owning plugin is attached
 * afterwards through setPlugin, and both result flags are read-and-clear, so each raise is
 * reported once.
 */
package priravik.rta;

import java.io.DataInputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class RTAPluginTest {

	// Base members
	private Hashtable m_testOptions;
	private AgentTest m_agentTest; // useful for general test metadata
	/**
	 * Not set by the constructor; getFriendlyName needs setPlugin to have been called first, while
	 * makeErrorCode copes with it being unset.
	 */
	private RTAPlugin m_plugin;
	private boolean m_bFlagEarlyResults; // if true, test results are posted
											// early
	private boolean m_bFlagIntermediateResults;
	/**
	 * Holds every OUT line, each ending with a newline, until getLog returns the whole text.
	 */
	private StringBuffer m_sbOutLog;

	public RTAPluginTest(Hashtable testOptions, AgentTest agentTest) {
		m_testOptions = testOptions;
		m_agentTest = agentTest;
		m_bFlagEarlyResults = false;
		m_sbOutLog = new StringBuffer();
	}

	/**
	 * Subclass hooks; the base class never calls them itself, it only supplies settings, flags and
	 * logging around them.
	 */
	public abstract void runTest();

	public abstract void stopTest();

	public abstract int getPercentComplete();

	public abstract int getTestTimeout();

	public abstract String getResults();

	public abstract ErrorCode getErrorCode();

	public abstract String getDetailResults();

	public abstract int doMore(int dwOld);

	// -----------------------------------------------------------------------------------
	// |
	// Access |
	// -----------------------------------------------------------------------------------

	// Test target - from the Host parameter of the test config
	public String getTargetHost() {
		return getTestOption("host", null);
	}

	// -----------------------------------------------------------------------------------
	// |
	// Environment |
	// -----------------------------------------------------------------------------------

	public void setPlugin(RTAPlugin plugin) {
		m_plugin = plugin;
	}

	public String getFriendlyName() {
		return m_plugin.getFriendlyName();
	}

	public RTAPlugin getPlugin() {
		return m_plugin;
	}

	// -----------------------------------------------------------------------------------
	// |
	// Test settings |
	// -----------------------------------------------------------------------------------

	protected String getTestOption(String key, String dflt) {
		// Only the text after the first underscore is used as the lookup key, so "http_timeout"
		// and "timeout" both read the "timeout" entry; a key with no underscore is used whole.
		int n = key == null ? -1 : key.indexOf('_');
		if (n >= 0)
			key = key.substring(n + 1);
		String value = (String) m_testOptions.get(key);
		return value == null ? dflt : value;
	}

	protected int getTestOption(String key, int dflt) {
		try {
			// The default is passed down as its own text, so a missing option parses back to dflt,
			// and a present but non-numeric value such as "abc" lands in the catch and also yields
			// dflt.
			return Integer.parseInt(getTestOption(key, dflt + ""));
		} catch (Exception e) {
			return dflt;
		}
	}

	protected double getTestOption(String key, double dflt) {
		try {
			return Double.valueOf(getTestOption(key, dflt + ""));
		} catch (Exception e) {
			return dflt;
		}
	}

	protected float getTestOption(String key, float dflt) {
		try {
			return Float.valueOf(getTestOption(key, dflt + ""));
		} catch (Exception e) {
			return dflt;
		}
	}

	protected int getTestOption(String key, int dflt, int min, int max) {
		// Clamps the parsed value into [min, max]: with min 1 and max 60, an option of "90" gives
		// 60 and "-5" gives 1.
		return Math.max(min, Math.min(max,
				getTestOption(key, dflt)));
	}

	protected long getTestOption(String key, long dflt) {
		try {
			return Long.parseLong(getTestOption(key, dflt + ""));
		} catch (Exception e) {
			return dflt;
		}
	}

	// -----------------------------------------------------------------------------------
	// |
	// MSS-side settings |
	// -----------------------------------------------------------------------------------

	protected String getMssOption(String key, String dflt) {
		// A null from the agent test means the server did not supply the key, so the default is
		// used; the typed overloads below parse this string the same way as the test-option ones.
		String sRet = m_agentTest.getServerOption(key);
		if (sRet == null)
			sRet = dflt;
		return sRet;
	}

	protected int getMssOption(String key, int dflt) {
		try {
			return Integer.parseInt(getMssOption(key, dflt + ""));
		} catch (Exception e) {
			return dflt;
		}
	}

	protected long getMssOption(String key, long dflt) {
		try {
			return Long.parseLong(getMssOption(key, dflt + ""));
		} catch (Exception e) {
			return dflt;
		}
	}

	// -----------------------------------------------------------------------------------
	// |
	// Audit logs |
	// -----------------------------------------------------------------------------------

	public void printEnvironment(String shortdesc) {
		OUT("---- ENVIRONMENT ---------------------------------");
		OUT("Local time = "
				+ new Date().toLocaleString()
				+ " Test server = "
				+ getHost()
				+ ":"
				+ getHTTPPort());
		OUT(m_agentTest == null ? "" : m_agentTest.getEnvironmentDescription());
		OUT("--------------------------------------------------");
		// Options are listed in the table's own iteration order as space-separated key=value
		// pairs.
		Enumeration keys = m_testOptions == null ? null : m_testOptions.keys();
		StringBuffer sb = new StringBuffer();
		while (keys != null && keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			sb.append(key + "=" + m_testOptions.get(key) + " ");
		}
		// keys is null only when there is no option table, since the loop leaves a drained
		// enumeration non-null; an empty table therefore prints nothing after the parenthesis.
		OUT("---- TEST CONFIGURATION ("
				+ shortdesc
				+ ")"
				+ (keys == null ? " No settings provided" : sb.toString()));
		OUT("--------------------------------------------------");
		OUT("---- TEST AUDIT LOG ------------------------------");
	}

	protected String getHost() {
		return m_agentTest.getTargetHost();
	}

	protected String getServerSoftwareName() {
		return m_agentTest.getServerSoftwareName();
	}

	protected int getHTTPPort() {
		return m_agentTest.getTargetHTTPPort();
	}

	// -----------------------------------------------------------------------------------
	// |
	// Flags |
	// -----------------------------------------------------------------------------------

	// Call to flag early results
	protected void flagEarlyResults() {
		m_bFlagEarlyResults = true;
	}

	public final boolean isFlagEarlyResults() {
		// Reading clears the flag, so a second call returns false until flagEarlyResults is called
		// again.
		boolean b = m_bFlagEarlyResults;
		m_bFlagEarlyResults = false;
		return b;
	}

	protected void flagIntermediateResults() {
		m_bFlagIntermediateResults = true;
	}

	protected int makeErrorCode(short major) {
		// Without an attached plugin the major code is returned as is, not combined by the plugin.
		return m_plugin == null ? major : m_plugin.makeErrorCode(major);
	}

	public final boolean isFlagIntermediateResults() {
		// Same read-and-clear rule as isFlagEarlyResults; the field starts false by default.
		boolean b = m_bFlagIntermediateResults;
		m_bFlagIntermediateResults = false;
		return b;
	}

	// -----------------------------------------------------------------------------------
	// |
	// Input/output |
	// -----------------------------------------------------------------------------------

	public String getLog() {
		return m_sbOutLog.toString();
	}

	public void OUT(String s) {
		m_sbOutLog.append(s + "\n");
	}

	/**
	 * Reports a response stamp to the server's monitor and logs any reply whose first line is not
	 * exactly "ok"; failures go to this test's log rather than being thrown.
	 */
	public void sendToEngine(String stamp, String instance, int sourceTestId) {
		DataInputStream dis = null;
		try {
			// stamp is placed directly after the '?', and the other values are appended without
			// encoding.
			URL url = new URL("http://" + getHost() + ":" + getHTTPPort()
					+ "/myspeed/monitor/gotresponse?" + stamp + "&instance="
					+ instance + "&testspec=" + sourceTestId);
			String response;
			dis = new DataInputStream(url.openStream());
			response = dis.readLine();
			if (response == null || !response.equals("ok")) {
				OUT("RTAPluginTest.sendToEngine " + stamp + " ret="
						+ (response == null ? "null" : response));
			}
		} catch (Exception e) {
			OUT("RTAPluginTest.sendToEngine exception " + e.getMessage());
		} finally {
			try {
				// Any failure while closing, including when no stream was opened, is ignored.
				dis.close();
			} catch (Exception e) {
			}
		}
	}

}

package priravik.server;

import java.net.InetAddress;
import java.util.Vector;

/**
 * Licence addresses of the remote agent tests: each test is counted by the address of
 * the server it tests against (sibling: NetQCheckLicenses).
 */
public class CATLicenses
{
	/** nothing runs in the background: the addresses are worked out on each request */
	public void shutdown()
	{
	}

	/**
	 * Returns the licence addresses of the tests' targets, each once, in the order of the tests.
	 * Delay and disconnect tests have no target and are not counted.
	 */
	public static Vector getLicenseAddresses(AgentTest[] tests)
	{
		String bindIp = null;
		try {
			bindIp = Boot.getServer().getBindAddress();
		}
		catch (Exception e) {}

		Vector v = new Vector();
		for (int i = 0; tests != null && i < tests.length; i++)
		{
			int ttype = tests[i].getTestType();
			if (ttype == AgentTest.TEST_TYPE_DELAY || ttype == AgentTest.TEST_TYPE_DISCONNECT)
				continue;
			String addr = getLicenseAddressFromTargetUrl(tests[i].getURL(), bindIp);
			if (!v.contains(addr))
				v.addElement(addr);
		}
		return v;
	}

	/**
	 * Returns the address of the server a test URL ("host[:port][/path]", "http://...",
	 * "ss:<satellite id>", or null for this server) points at: its IP if the host resolves.
	 */
	public static String getLicenseAddressFromTargetUrl(String url, String bindIp)
	{
		if (url != null && url.startsWith("ss:"))
		{
			SatelliteServer ss = Boot.getSatelliteServers(false).getSatelliteServer(url.substring("ss:".length()));
			String surl = ss == null ? null : ss.getOverrideURL();
			if (surl == null || "-".equals(surl) || "".equals(surl))
				surl = ss == null ? null : ss.getServerURL();
			if (surl == null || "-".equals(surl) || "".equals(surl))
				return url;
			url = surl;
		}
		if (url == null || "-".equals(url) || "".equals(url))
			return bindIp;

		int a = url.indexOf("://");
		String host = a < 0 ? url : url.substring(a + 3);
		int b = host.indexOf('/');
		host = b < 0 ? host : host.substring(0, b);
		b = host.lastIndexOf(':');
		host = b < 0 ? host : host.substring(0, b);
		try {
			return InetAddress.getByName(host).getHostAddress();
		}
		catch (Exception e) {
			return host.toLowerCase();
		}
	}
}

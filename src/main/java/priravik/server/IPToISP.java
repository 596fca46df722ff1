package priravik.server;

/**
 * Gives the ISP of an IP address from its whois record (NetWhois).
 */
public class IPToISP
{
	// How long a caller waits for a whois lookup that is not yet cached.
	private static final long WAIT_MS = 10 * 1000;

	/**
	 * Returns the ISP of ip, waiting a while for its whois lookup to finish;
	 * null if the lookup is still running after that.
	 */
	public String getISP(String ip)
	{
		long lEnd = System.currentTimeMillis() + WAIT_MS;
		NetWhois w;
		while ((w = NetWhois.getNetWhoisFor(ip)) == null && System.currentTimeMillis() < lEnd)
		{
			try { Thread.sleep(250); }
			catch (Exception e) {}
		}
		return w == null ? null : w.getISP();
	}
}

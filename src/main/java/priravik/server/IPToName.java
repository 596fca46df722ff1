package priravik.server;

import com.pelvetro.dns.RDNSLookup;

/**
 * Gives the host name of an IP address by a reverse DNS lookup (com.pelvetro.dns, which reads dns.txt).
 */
public class IPToName
{
	/** the host name of ip, null if it has none */
	public static String getName(String ip)
	{
		try
		{
			// the reply reads "dnsserver=<ns>,result=<name>,kill=<ms>"
			String r = RDNSLookup.rdnsLookup(ip, 750);
			return r == null ? null : new KeyValueLine(r).get("result");
		}
		catch (Exception e)
		{
			Boot.appLog("IPToName.getName " + ip + " exception:" + e.getMessage());
			return null;
		}
	}
}

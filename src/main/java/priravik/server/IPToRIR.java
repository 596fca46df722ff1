package priravik.server;

import priravik.rta.IP;

/**
 * Maps an IPv4 address to the Regional Internet Registry that holds its /8 block:
 * -1 unknown, 0 local/private, 1 ARIN, 2 RIPE, 3 APNIC, 4 LACNIC, 5 AFRINIC.
 */
public class IPToRIR
{
	// The whois server of each RIR, by RIR number.
	private static final String[] SERVERS = { null, "whois.arin.net", "whois.ripe.net", "whois.apnic.net", "whois.lacnic.net", "whois.afrinic.net" };

	// The RIR of each /8 block, from the IANA IPv4 Address Space Registry (its whois column); '-' is reserved or multicast.
	private static final String BLOCKS =
		"-3211211110111311111111112131112" + // 0-31
		"11113213153311211312121112333321" + // 32-63
		"11111111111112222222222222222222" + // 64-95
		"11111353153112333333333333333330" + // 96-127
		"11111311111112111211113213511111" + // 128-159
		"11131111111311132424343312442444" + // 160-191
		"12225511443311111133221112333333" + // 192-223
		"--------------------------------";  // 224-255

	private static int[] g_rir;

	public static void init()
	{
		int[] rir = new int[256];
		for (int i = 0; i < rir.length; i++)
			rir[i] = BLOCKS.charAt(i) == '-' ? -1 : BLOCKS.charAt(i) - '0';
		g_rir = rir;
	}

	public static int getRIR(String ip)
	{
		long n = ipToNum(ip);
		if (n == 0)
			return -1;
		if (IP.isPrivateUse(n) || IP.isLocalHostUse(n))
			return 0;
		return g_rir == null ? -1 : g_rir[(int)(n >>> 24)];
	}

	/** the whois server of a RIR, null for none */
	public static String getServer(int rir)
	{
		return rir > 0 && rir < SERVERS.length ? SERVERS[rir] : null;
	}

	/** the numeric value of a dotted IPv4 address, 0 if it is not one */
	public static long ipToNum(String ip)
	{
		return IP.toNum(ip);
	}

	/** the dotted form of an IPv4 address; with bMapped its IPv4-mapped form (0xffff00000000 | ip) is accepted */
	public static String numToIP(long n, boolean bMapped)
	{
		return IP.toIP(bMapped ? n & 0xffffffffL : n);
	}
}

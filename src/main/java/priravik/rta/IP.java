package priravik.rta;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class IP
{
	private String m_ip;
	private long m_value;
	// List of private IP address ranges
	// 10.0.0.0    to   10.255.255.255
	// 172.16.0.0  to   172.31.255.255
	// 192.168.0.0 to   192.168.255.255
	// 169.254.0.0 to   169.254.255.255
	private static long m_10l = IP.toNum("10.0.0.0");
	private static long m_10h = IP.toNum("10.255.255.255");
	private static long m_127l = IP.toNum("127.0.0.0");
	private static long m_127h = IP.toNum("127.255.255.255");
	private static long m_169l = IP.toNum("169.254.0.0");
	private static long m_169h = IP.toNum("169.254.255.255");
	private static long m_172l = IP.toNum("172.16.0.0");
	private static long m_172h = IP.toNum("172.31.255.255");
	private static long m_192l = IP.toNum("192.168.0.0");
	private static long m_192h = IP.toNum("192.168.255.255");

	private static Hashtable g_map = new Hashtable();
	public static final String ANYALL = "any/all";
	private static int g_nRR;

	//
	// T_* values index into TS
	//
	public static final String[] TS = new String[] { "private", "arin", "ripe", "apnic" };
	public static final int T_PRIVATE = 0;
	public static final int T_ARIN = 1;
	public static final int T_RIPE = 2;
	public static final int T_APNIC = 3;


	public IP(long ip)
	{
		m_ip = IP.toIP(ip);
		m_value = ip;
	}

	public IP(String ip)
	{
		this.m_ip = (ip != null) ? ip : IP.toIP(0);
		this.m_value = IP.toNum(ip);
	}

	public static final String arinNetPart(String prefix)
	{
		return prefix.endsWith(".0") ? prefix.substring(0, prefix.length() - 2) : prefix;
	}

	public static int compare(IP ipA, IP ipB)
	{
		long a = ipA.m_value;
		long b = ipB.m_value;
		return a < b ? -1 : (a == b) ? 0 : 1;
	}

	public static IP[] getAllByName(String host) throws UnknownHostException
	{
		IP[] ips;
		// If not an IP, resolve host to all of its known addresses
		IP ip = new IP(host);
		if (ip.m_value == 0)
		{
			InetAddress[] addrs = IP.myGetAllByName(host);
			ips = new IP[addrs.length];
			for (int i = 0; i < addrs.length; i++)
				ips[i] = new IP(addrs[i].getHostAddress());
		}
		else
		{
			ips = new IP[] { ip };
		}
		return ips;
	}

	public static InetAddress getBindAddress(String ip)
	{
		InetAddress addr = null;
		try
		{
			addr = (IP.toNum(ip) > 0) ? IP.myGetByName(ip) : null;
		}
		catch (Exception e)
		{ /* do nothing */
		}
		return addr;
	}
	
	public static String getCidrDesc(String cidr)
	{
		return new CIDR(cidr).getDesc();
	}

	public static String getHostName(String ip) throws UnknownHostException
	{
		InetAddress addr = IP.myGetByName(ip);
		String hostName = addr.getHostName();
		return (hostName.equals(addr.getHostAddress())) ? null : hostName;
	}

	public static String getLocalHostName() throws UnknownHostException
	{
		return InetAddress.getLocalHost().getHostName();
	}

	public static String getLsrrAddresses(String arrAddrs)
	{
		String addrs = null;
		if (arrAddrs != null)
		{
			StringTokenizer st = new StringTokenizer(arrAddrs, " ,/");
			while (st.hasMoreTokens())
			{
				IP[] ips = null;
				try
				{
					ips = IP.getAllByName(st.nextToken());
				}
				catch (UnknownHostException e)
				{
				}
				if (ips == null)
					return null;
				addrs = ((addrs != null) ? addrs + "/" : "") + ips[0].toIP();
			}
		}
		return addrs;
	}

	public static int hostInC(String ip)
	{
		return (int) (IP.toNum(ip) & 0xffL);
	}

	public static String hostInC(String ip, int host)
	{
		return IP.toIP(IP.toNum(ip) & ~0xffL | host & 0xff);
	}

	public static boolean isInCidr(String cidrUp, String ip)
	{
		return new CIDR(cidrUp).isIn(ip);
	}

	public static boolean isInCidrRange(String cidrDown, String cidrUp, int cidrUpSize)
	{
		return new CIDR(cidrDown).isInRange(cidrUp, cidrUpSize);
	}

	public static boolean isIP(String s)
	{
		return (s != null && IP.toNum(s) != 0);
	}

	public static boolean isLocalHostUse(long ip)
	{
		return (ip >= m_127l && ip <= m_127h) ? true : false;
	}

	public static boolean isNum(String el)
	{
		String e2 = el.trim();
		return (IP.toIP(IP.toNum(e2)).equals(e2));
	}

	public static boolean isPrivateUse(long ip)
	{
		return (ip >= m_10l && ip <= m_10h) || (ip >= m_169l && ip <= m_169h) || (ip >= m_172l && ip <= m_172h)
				|| (ip >= m_192l && ip <= m_192h);
	}

	private static InetAddress[] myGetAllByName(String host) throws UnknownHostException
	{
		InetAddress[] addrs = (InetAddress[]) g_map.get(host);
		if (addrs == null)
		{
			String h = host.equals("localhost") ? IP.getLocalHostName() : host;
			addrs = InetAddress.getAllByName(h);
			g_map.put(host, addrs);
		}
		return addrs;
	}

	public static InetAddress myGetAnyByName(String destInfo) throws UnknownHostException
	{
		InetAddress[] addrs = IP.myGetAllByName(destInfo);
		return addrs[g_nRR++ % addrs.length];
	}

	private static InetAddress myGetByName(String ip) throws UnknownHostException
	{
		return IP.myGetAllByName(ip)[0];
	}

	public static IP netFor(IP ip)
	{
		long ipL = ip.m_value;
		int firstOctet = (int) ((ipL >>> 24) & 0xff);
		if (firstOctet >= 0 && firstOctet <= 127)
		{ // A
			ipL &= ~0xffffffL;
		}
		else if (firstOctet >= 128 && firstOctet <= 191)
		{ // B
			ipL &= ~0xffffL;
		}
		else if (firstOctet >= 192 && firstOctet <= 223)
		{
			ipL &= ~0xffL; // C
		}
		return new IP(ipL);
	}

	public static IP netForC(IP ip)
	{
		return new IP(ip.m_value & ~0xffL);
	}

	public static int numHosts(IP ip)
	{
		IP net = netFor(ip);
		long ipL = net.m_value;
		int firstOctet = (int) ((ipL >>> 24) & 0xff);
		if (firstOctet >= 0 && firstOctet <= 127)
		{
			return 256 * 256 * 256; // A
		}
		else if (firstOctet >= 128 && firstOctet <= 191)
		{
			return 256 * 256; // B
		}
		else if (firstOctet >= 192 && firstOctet <= 223)
		{
			return 256; // C
		}
		return 1;
	}

	public static String regionOf(long ip)
	{
		int firstOctet = (int) (0xff & (ip >> 24));
		switch (firstOctet)
		{
		case 58:
		case 59:
		case 60:
		case 61:
		case 202:
		case 203:
		case 210:
		case 211:
		case 218:
		case 219:
		case 220:
		case 221:
		case 222:
			return "APNIC";
		case 62:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 88:
		case 188:
		case 193:
		case 194:
		case 195:
		case 212:
		case 213:
		case 217:
			return "RIPE";
		default:
			return "ARIN";
		}
	}

	//
	// Reverses the byte order of a 32-bit value.
	//
	public static int reorder(int val)
	{
		int unscrambled = 0;
		for (int i = 0; i < 4; i++)
		{
			unscrambled <<= 8;
			unscrambled |= (val & 0xff);
			val >>>= 8;
		}
		return unscrambled;
	}

	// Selection sort, in place
	public static IP[] sort(IP[] tgts)
	{
		if (tgts != null)
		{
			for (int i = 0; i < tgts.length; i++)
			{
				int least = i;
				for (int j = i + 1; j < tgts.length; j++)
				{
					if (IP.compare(tgts[j], tgts[least]) < 0)
						least = j;
				}
				IP tmp = tgts[i];
				tgts[i] = tgts[least];
				tgts[least] = tmp;
			}
		}
		return tgts;
	}

	public String toIP()
	{
		return m_ip;
	}

	public static String toIP(long num)
	{
		return new StringBuilder(String.valueOf(((num >> 24) & 0xff))).append(".").append(((num >> 16) & 0xff))
				.append(".").append(((num >> 8) & 0xff)).append(".").append((num & 0xff)).toString();
	}

	public static long toNum(String s)
	{
		return IP.toNum(s, true);
	}

	public static long toNum(String s, boolean require4)
	{
		long val = 0;
		int octet = -1;
		int octets = 0;
		boolean wellFormed = true;
		if (s != null)
		{
			char[] ca = new char[s.length() + 1];
			s.getChars(0, ca.length - 1, ca, 0);
			ca[ca.length - 1] = '.';
			char ch;
			for (int i = 0; wellFormed && i < ca.length; i++)
			{
				if ((ch = ca[i]) == '.')
				{
					wellFormed &= (octet >= 0 && octet < 256);
					val = 256 * val + octet;
					octet = -1;
					octets++;
				}
				else
				{
					wellFormed &= (ch >= '0' && ch <= '9');
					octet = (0 > octet ? 0 : 10 * octet) + (ch - '0');
				}
			}
			while (octets < 4 && !require4 && wellFormed)
			{
				val *= 256;
				octets++;
			}
		}
		return (wellFormed && octets == 4) ? val : 0;
	}

	//
	// Pads missing trailing octets with zero, so
	// 113.100.111 becomes 113.100.111.0
	//
	public static long toNumPartial(String s)
	{
		return IP.toNum(s, false);
	}
}

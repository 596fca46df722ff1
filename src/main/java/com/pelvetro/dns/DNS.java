package com.pelvetro.dns;

import com.pelvetro.io.IO;
import com.pelvetro.io.StreamReader;
import com.pelvetro.util.IMyTimer;
import com.pelvetro.util.Lock;
import com.pelvetro.util.MyTimer;
import com.pelvetro.util.MyVector;
import com.pelvetro.util.OS;

import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DNS implements Runnable, IMyTimer
{
	public static final String INADDRARPA = "in-addr.arpa";

	public static final int T_A = 1, T_NS = 2, T_CNAME = 5, T_PTR = 12, T_MX = 15, T_LOC = 29, T_ANY = 255;

	public static final int RR_AN = 1, RR_NS = 2, RR_AR = 3, RR_ANY = 255;

	private static DNS g_dns = new DNS();

	private InetAddress [] m_ns = null;
	private Lock m_lock = new Lock();
	private Hashtable m_map = new Hashtable();
	private Vector m_list = new Vector();
	private DatagramSocket m_socket; 
	private Thread m_thread;
	private MyTimer m_timer = null;
	
	private DNS()
	{
	}
	
	private void add(DnsQuery a)
	{
		synchronized (m_lock)
		{
			m_map.put(getQueryKey(a.qid()), a);
			m_list.addElement(a);
			autoStartup();
		}
	}

	private static String addServer(String x, String line)
	{
		StringTokenizer tok = new StringTokenizer(line);
		
		if (tok.countTokens() == 1)
		{
			String sep = "+";
			String svr = tok.nextToken();
			if (new StringBuffer(String.valueOf(sep)).append(x).append(sep).toString()
					.indexOf(new StringBuffer(String.valueOf(sep)).append(svr).append(sep).toString()) == -1)
			{
				x = new StringBuffer(String.valueOf(x != null ? new StringBuffer(String.valueOf(x)).append("+").toString() : "")).append(svr).toString();
			}
		}
		
		return x;
	}

	private void autoCleanup()
	{
		synchronized (m_lock)
		{
			if (m_timer != null)
			{
				m_timer.kill();
				m_timer = null;
			}			
			
			if (m_socket != null)
			{
				m_socket.close();
				m_socket = null;
			}
		}
	}

	private void autoStartup()
	{
		synchronized (m_lock)
		{
			if (m_socket == null)
			{
				try
				{
					m_socket = new DatagramSocket();
				}
				catch (Exception e)
				{
				}
				
				m_thread = new Thread(this, "DNS");
				m_thread.setDaemon(true);
				m_thread.start();
			}
			
			if (m_timer == null)
			{
				m_timer = new MyTimer(this, 1 * 1000);
			}
		}
	}

	private void doSetNameServers()
	{
		if (m_ns == null)
		{
			MyVector v = new MyVector();
			
			String servers = findDnsServers();
			
			if (servers != null)
			{
				for (StringTokenizer tok = new StringTokenizer(servers, "+"); tok.hasMoreTokens() && v.size() < 4; )
				{
					try
					{
						v.add(InetAddress.getByName(tok.nextToken()));
					}
					catch (Exception ex)
					{
					}
				}
			}
			
			m_ns = (InetAddress [])v.render(InetAddress.class);
			
			System.out.println(new StringBuffer("DNS NS=").append(servers).append(" (using ").append(m_ns.length).append(")").toString());
		}
	}

	private static String find95NS()
	{
		String batch = "winipcfg.out";		

		try
		{
			Runtime.getRuntime().exec(new StringBuffer("winipcfg /all /batch ").append(batch).toString()).waitFor();
		}
		catch (Exception e)
		{
		}
			
		String [] lines = IO.readFileLines(batch);
		
		try
		{
			(new File(batch)).delete();
		}
		catch (Exception e)
		{
		}
		
		return parseDnsServers(lines);
	}

	private static String findDnsServers()
	{
		String servers = IO.readFileLine("dns.txt");
		
		if (servers == null)
		{
			if (OS.isAnyUnix())
			{
				servers = findUnixNS();
			}
			else
			{
				String cache = new StringBuffer(String.valueOf(IO.dscDir())).append("dns.txt").toString();
	
				boolean try95 = "95".equals(IO.readFileLine(cache));
	
				if (System.getProperty("os.name").equalsIgnoreCase("Windows NT")) try95 = false;
				
				servers = try95 ? find95NS() : findNTNS();
				
				if (servers == null)
				{
					try95 = !try95;
					servers = try95 ? find95NS() : findNTNS();
				}
				
				if (servers != null) IO.writeFileLine(cache, try95 ? "95" : "NT");
			}
		}
		
		return servers;
	}

	private static String findNTNS()
	{
		String x = null;
		
		try
		{
			Process p = Runtime.getRuntime().exec("ipconfig /all");
			
			/*
			** Drain error stream
			*/
			
			new StreamReader(p.getErrorStream(), System.err);
			
			/*
			** Read the response
			*/
			
			DataInputStream sin = new DataInputStream(p.getInputStream());
			
			String line;
			
			MyVector v = new MyVector();
			
			while ((line = sin.readLine()) != null)
			{
				v.add(line);
			}
			
			x = parseDnsServers(v.toStrings());
			
			p.destroy();
		}
		catch (Exception e)
		{
		}
		
		return x;
	}

	/*-----------------------------------------------------------------------------------------------
	**	Function: findUnixNS()
	--------------------------------------------------------------------------------------------------
	**	Parameters: None
	--------------------------------------------------------------------------------------------------
	**	Returns: String A '+' seperated list of Name Server machines.
	-----------------------------------------------------------------------------------------------*/

	private static String findUnixNS()
	{
		RandomAccessFile file = null;

		String servers = null;

		try
		{
			MyVector v = new MyVector();

			file = new RandomAccessFile("/etc/resolv.conf", "r");

			String line;
			while ((line = file.readLine()) != null)
			{
				v.addElement(line);
			}

			servers = parseUnixDnsServers(v.toStrings());
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		finally
		{
			try
			{
				file.close();
			}
			catch (Exception e)
			{};
		}

		return servers;
	}

	public static String firstIP(String x)
	{
		return x != null ? new StringTokenizer(x, "+").nextToken() : null;
	}

	private static final Object getQueryKey(int qid)
	{
		return new StringBuffer().append(qid).toString();
	}

	private static boolean isDnsServerLine(String line)
	{
		line = line.toLowerCase();
		return line.indexOf("dns") > 0 && isIPLine(line);
	}

	private static boolean isDotNum(String t)
	{
		try
		{
			int v = Integer.parseInt(t);
			return v >= 0 && v <= 255;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static boolean isIPLine(String line)
	{
		int colon = line.indexOf(":");
		
		if (colon > 0)
		{
			line = line.substring(colon + 1).trim();
			StringTokenizer tok = new StringTokenizer(line, ".");
			if (tok.countTokens() == 4)
			{
				return isDotNum(tok.nextToken())
					&& isDotNum(tok.nextToken())
					&& isDotNum(tok.nextToken())
					&& isDotNum(tok.nextToken());
			}
		}
		
		return false;
	}
	
	public static void kill(long timeout)
	{
		g_dns.stop(timeout);
	}

	public static InetAddress [] mapNS(InetAddress [] ns)
	{
		return ns != null ? ns : g_dns.m_ns;
	}
	
	/*-----------------------------------------------------------------------------------------------
	**	Description: Parse the output of the ipconfig command.
	-----------------------------------------------------------------------------------------------*/

	private static String parseDnsServers(String [] lines)
	{
		String x = null;

		for (int i = 0, mx = lines != null ? lines.length : 0; i < mx; )
		{
			/*
			** Skip to the next DNS server line.
			*/

			while (i < mx && !DNS.isDnsServerLine(lines[i]))
			{
				i ++;
			}
			/*
			** Take a server
			*/

			if (i < mx)
			{
				String line = lines[i ++];

				x = addServer(x, line.substring(line.indexOf(":") + 1));
			}

			/*
			** Also include subsequent lines.
			*/

			for (; i < mx && new StringTokenizer(lines[i]).countTokens() <= 1; i ++)
			{
				x = addServer(x, lines[i]);
			}
		}
		return x;
	}

	private static String parseUnixDnsServers(String [] lines)
	{
		String x = null;

		for (int i = 0, mx = lines.length; i < mx; i ++)
		{
			StringTokenizer tx = new StringTokenizer(lines[i]);
			
			if (tx.countTokens() >= 2 && "nameserver".equals(tx.nextToken()))
			{
				x = addServer(x, tx.nextToken());
			}
		}
		
		return x;
	}

	private void poke()
	{
		if (m_ns == null) return;
		
		MyVector reply = new MyVector();
		
		synchronized (m_lock)
		{
			long now = System.currentTimeMillis();

			boolean empty = m_list.size() == 0;
			
			int tx = 0;

			for (int i = m_list.size() - 1; tx < 512 && i >= 0; i --)
			{
				DnsQuery a = (DnsQuery)m_list.elementAt(i);

				if (a.isRunning())
				{
					InetAddress ns = a.poke(now);

					if (ns != null)
					{
						byte [] b = a.getBytes();

						DatagramPacket p = new DatagramPacket(b, b.length, ns, 53);

						tx += b.length;

						try
						{
							m_socket.send(p);
						}
						catch (Exception ex)
						{
						}
					}
				}
				else
				{
					remove(a);
					reply.add(a);
				}
			}
			
			if (empty) autoCleanup();
		}

		for (int i = 0; i < reply.size(); i ++)
		{
			((DnsQuery)reply.elementAt(i)).notifyParent(null);
		}
	}
	
	private void processReply(DnsReply reply)
	{
		DnsQuery query = (DnsQuery)m_map.get(getQueryKey(reply.qid()));
		
		if (query != null)
		{
			if (!query.validate(reply))
			{
				reply.dump("DNS reply mismatch");
			}
			else if (reply.isTryNext())
			{
				reply.dump("error, try next");
				query.resetNextTime();
			}
			else
			{
				remove(query);
				query.notifyParent(reply);
			}
		}
	}

	public static String PTR(String x)
	{
		return new StringBuffer(String.valueOf(reverseTokens(x))).append(".").append(INADDRARPA).toString();
	}

	public static DnsQuery query(DnsQuery query)
	{
		g_dns.add(query);
		return query;
	}

	private void remove(DnsQuery a)
	{
		synchronized (m_lock)
		{
			m_map.remove(getQueryKey(a.qid()));
			m_list.removeElement(a);
		}
	}

	private static String reverseTokens(String x)
	{
		String y = null;
		
		for (StringTokenizer tok = new StringTokenizer(x, "."); tok.hasMoreTokens(); )
		{
			y = new StringBuffer(String.valueOf(tok.nextToken()))
					.append(y != null ? new StringBuffer(".").append(y).toString() : "")
					.toString();
		}		
		
		return y;
	}
	
	public static String RPTR(String y)
	{
		return !y.endsWith(INADDRARPA) ? null : reverseTokens(y.substring(0, y.length() - INADDRARPA.length()));
	}
	
	public void run()
	{
		DatagramSocket socket = m_socket;

		doSetNameServers();
		
		poke();
		
		while (true)
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(new byte[512], 512);
			
				socket.receive(packet);
				byte [] data = new byte [packet.getLength()];
				System.arraycopy(packet.getData(), 0, data, 0, data.length);
				processReply(new DnsReply(packet.getAddress(), data));
			}
			catch (Exception ex)
			{
				return;
			}
		}
	}
	
	private void stop(long timeout)
	{
		synchronized (m_lock)
		{
			try
			{
				m_socket.close();
			}
			catch (Exception e)
			{
			}
			
			m_socket = null;
			
			long now = System.currentTimeMillis(); 

			for (; m_thread != null && m_thread.isAlive() && System.currentTimeMillis() < now + timeout; )
			{
				try
				{
					Thread.sleep(10);
				}
				catch (Exception e)
				{
				}
			}
			
			if (m_thread != null && m_thread.isAlive())
			{
				try
				{
					m_thread.stop();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void timerExpired(MyTimer timer)
	{
		poke();
	}
}

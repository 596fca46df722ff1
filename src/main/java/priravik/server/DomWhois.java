package priravik.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Whois client code
 * 
 *
 */
public class DomWhois implements Runnable
{
	private String m_addr = null;
	private String[] m_lines = null;
	private static DomWhois g_this = new DomWhois();
	
	private static Vector g_vKeys = new Vector();
	private static Hashtable g_htCache = new Hashtable();
	
	private static long g_lLookupThrottle = 1000 /* ms */;
	private static boolean g_bRunning = false;
	private static boolean g_bStartup = true;
	
	private DomWhois()
	{
	}
	
	public DomWhois(String addr)
	{
		m_addr = addr;
	}
	
	public String getAddress()
	{
		return m_addr;
	}

	public String[] getLines()
	{
		return m_lines;
	}

	private void setLines(String[] v) 
	{
		m_lines = v;
	}
	
	public static void main(String args[])
	{
        reboot();
        getDomWhoisFor("www.whois-test.example");
	}

    /**
     * Works through the queued addresses one at a time; an empty
     * queue throws from firstElement, which is ignored until the next pass
     */
	public void run()
	{
		while (g_bRunning)
		{
			try
			{
				String addr = null;
				synchronized (g_vKeys)
				{
					addr = (String) g_vKeys.firstElement();
				}
				if (addr != null)
				{
					DomWhois dw = new DomWhois(addr);
					lookup(dw);
					lookupComplete(dw);
				}
			} 
			catch (Exception e)
			{
			}
			try
			{
				Thread.sleep(g_lLookupThrottle);
			} 
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Thread-safe lookup that checks the cache
	 * 
	 * @param sKey
	 * @return null if not in the cache
	 */
	public static synchronized DomWhois getDomWhoisFor(String sKey)
	{
		DomWhois dw = (DomWhois) g_htCache.get(sKey);
		if (dw != null)
		{
			return dw;
		}
		synchronized (g_vKeys)
		{
			if (!g_vKeys.contains(sKey))
			{
				g_vKeys.add(sKey);
			}
		}
		return null;
	}

	/**
	 * Adds the completed look up to the cache
	 * 
	 * @param dw
	 */
	private static void lookupComplete(DomWhois dw)
	{
		synchronized (g_vKeys)
		{
			g_vKeys.remove(dw.getAddress());
			g_htCache.put(dw.getAddress(), dw);
		}
	}
	
	private static String[] lookup(DomWhois dw)
	{
		try
		{
			DomWhoisRecord dwr = DomWhoisRecord.findByDomain(dw.getAddress());
			if (dwr == null)
			{
				return null;
			}
	
			// ask an initial question
			//
			String sDocCommand = dwr.getDomainCommand(dw.getAddress());
			String[] asLines = communicate(dwr.getServer(), sDocCommand);
	
			// look for a final redirect
			//
			String sRedir = dwr.getRedirect();
			if (sRedir != null)
			{
				String sNewServer = DomWhoisRecord.getLine(asLines, sRedir);
	
				DomWhoisRecord dwrRedir = DomWhoisRecord.findClosestMatchingServerTo(sNewServer);
	
				String[] asRedirLines = null;
	
				if (dwrRedir != null)
				{
					asRedirLines = communicate(sNewServer, dwrRedir.getDomainCommand(dw.getAddress()));
				}
	
				// try a second time to use existing domain command
				//
				if (dwrRedir == null || asRedirLines == null)
				{
					asRedirLines = communicate(sNewServer, sDocCommand);
				}
				if (asRedirLines != null)
				{
					asLines = asRedirLines;
				}
			}
	
			dw.setLines(asLines);
			return asLines;
		}
		catch (Exception e)
		{
			return null;
		} 
	}
	
	private static String[] communicate(String sServer, String sCommand)
	{
		Socket socket = null;
		String[] asResult = null;
	
		try
		{
			String ipaddress = null;
			try
			{
				ipaddress = InetAddress.getByName(sServer).getHostAddress();
			}
			catch (Exception e1)
			{
			}
			if (ipaddress == null)
			{
				return null;
			}
	
			socket = new Socket(ipaddress, 43);
			socket.setSoTimeout(10000);
	
			PrintStream pso = new PrintStream(socket.getOutputStream());
	
			DataInputStream dis = new DataInputStream(Util.buffer(socket.getInputStream()));
	
			pso.print(sCommand + "\r\n");
	
			asResult = readWhoisResponse(dis);
		}
		catch (Exception e)
		{
		} 
		finally
		{
			try
			{
				socket.close();
			} 
			catch (Exception e)
			{
			}
		}
	
		return asResult;
	}

	/**
	 * Reads a whois response over the input stream.
	 * 
	 * @param dis
	 * @return the body of the response
	 * @throws IOException
	 */
	private static String[] readWhoisResponse(DataInputStream dis) throws IOException
	{
		String sLine;
		Vector vLines = new Vector();

		while ((sLine = dis.readLine()) != null)
		{
			vLines.addElement(sLine);
		}

		return (String[]) Util.renderVector(vLines, String.class);
	}
	
	private synchronized static void startup()
	{
		if (g_bStartup)
		{
			g_bStartup = false;
			g_bRunning = true;
			new Thread(g_this, "DomWhoisLookup-" + g_this.hashCode()).start();
		}
	}
	
	/**
	 * Reloads whois.txt data and starts the lookup thread if not yet running
	 * 
	 */
	public static void reboot()
	{
		DomWhoisRecord.reboot();
		startup();
	}
}

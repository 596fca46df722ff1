package priravik.server;

import java.net.InetAddress;

/**
 * Looks up the host name of an IP in the background
 *
 */
public class DnsPrefetch implements Runnable
{
	private String m_ip;

	private DnsPrefetch(String ip)
	{
		m_ip = ip;

		Thread t = new Thread(this,"MSS-DnsPrefetch");
		t.setDaemon(true);
		t.start();
	}

    public String getThreadInformation()
    {
        return "ip=" + m_ip;
    }

	public static void go(String ip)
	{
		new DnsPrefetch(ip);
	}
	
	public void run()
	{
		long lStartTime = Time.time();
		try
		{
			// do a lookup of the name
			InetAddress iaData = InetAddress.getByName(m_ip);
			iaData.getHostName();
		}
		catch (Exception e)
		{
		}

		// update status
		long lEndTime = Time.time();
		synchronized (stats.class)
		{
			stats.nDnsPrefetches += 1;
			stats.lDnsPrefetchMillis += lEndTime - lStartTime;
		}
	}

}

package com.pelvetro.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Internet reachability, judged by the licensing server the programs talk to
 */
public class Internet
{
	private static final String HOST = "secure.licensing.example.";
	private static final int PORT = 80;
	private static final int TIMEOUT = 5000;

	private Internet()
	{
	}

	/** @return true only if a TCP connection to the licensing server opens within the timeout */
	public static boolean isUp()
	{
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(rhost(HOST), PORT), TIMEOUT);
			return true;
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
			catch (Exception e2)
			{
			}
		}
		return false;
	}

	/** @return the host's address resolved now, or the name unchanged if it does not resolve */
	public static String rhost(String host)
	{
		try
		{
			return InetAddress.getByName(host).getHostAddress();
		}
		catch (Exception e)
		{
		}
		return host;
	}
}

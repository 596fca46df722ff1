package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.OS;
import com.pelvetro.util.U;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import priravik.install.Install;

public class PriraVik implements Runnable
{
	public static final int RL_STOPPED  = 0;
	public static final int RL_STARTING = 1;
	public static final int RL_STARTED  = 2;

	private static Object g_lock = new Object();

	private Thread m_thread, m_hkthread;
	private ServerSocket m_socket;

	private int    m_nRunLevel;
	private String m_statusMessage;
	private String m_bindip;
	private int    m_bindport;
	private String m_error;
	private int    m_nPages, m_nTests;
	private int    m_nTestsInterval, m_nLastTestsInterval;
	private long   m_lInterval;
	private int    m_nPeakTestsInterval;
	private long   m_lStart;
	private Tickets m_tickets, m_raTickets;
	private int    m_nClients = 0, m_nPeakClients = 0;
	private Hashtable m_sessions;
	private boolean m_bServerUp;
	private Hashtable m_failedLogins;
	private Hashtable m_ipToHits = new Hashtable();

	public PriraVik ()
	{
		// Initialise the server
		m_tickets   = new Tickets(false);
		m_raTickets = new Tickets(true);
		m_sessions  = new Hashtable();
		m_failedLogins = new Hashtable();
	}

	// Start the server
	public String start ()
	{
		String result = null;
		m_bServerUp = false;

		synchronized ( this )
		{
			// Stop the server if it's still running
			stop();

			setRunLevel(PriraVik.RL_STARTING);
			m_error = null;
			m_nPages = m_nTests = m_nClients = m_nPeakClients = 0;
			m_failedLogins = new Hashtable();

			// Read the config values to bind to
			m_lStart  = System.currentTimeMillis();
			m_bindip = INI.getServerAddress();
			// If we are a service and were set to a specific IP address, check whether that IP address is
			// available yet. If not, we'll wait for up to the specified time and check every 2
			// seconds. If still not available after that amount of time, we'll set m_bindip null
			// and have it pick an IP address.
			if ( ( Boot.isService() || Boot.isHeadless() ) &&
			        ( m_bindip != null && !"any/all".equals(m_bindip) && !haveAddress(m_bindip) ) )
			{
				Boot.appLog("Waiting for IP address " + m_bindip + " to become available...");
				long t = System.currentTimeMillis() + INI.getServerNetworkWait();
				while ( !haveAddress(m_bindip) && System.currentTimeMillis() < t )
					try { Thread.sleep(2000); } catch ( Exception e ) { }

				// Check again to see what the state of affairs is
				if ( !haveAddress(m_bindip) )
				{
					Boot.appLog("IP address " + m_bindip + " is still not available after "
					            + ( INI.getServerNetworkWait() / 1000 ) + " seconds. "
					            + "Will select a different address to bind to..." );
					m_bindip = null;
				}
				else Boot.appLog("IP address " + m_bindip + " is now available." );
			}

			// No address configured or available, so try with auto IP selection
			if ( m_bindip == null )
			{
				m_bindip = selectSensibleAddress();
				Boot.appLog("Chosen bind address: " + m_bindip);
			}

			m_bindport = INI.getServerPort();

			for ( int i = 1; i <= 100; i++ )
			{
				try
				{
					// Bind to the ip address and port
					if ( m_bindip == null ) m_bindip = "any/all";

					Boot.appLog("Attempting to start web server (ip=" + m_bindip + ", port " + m_bindport
					            + ")...");

					if ( "any/all".equals(m_bindip) )
						m_socket = new ServerSocket(m_bindport, 50);
					else m_socket = new ServerSocket(m_bindport, 50, InetAddress.getByName(m_bindip));
					INI.setServerAddress(m_bindip);

					// Then create the threads
					m_thread = new Thread(this, "MSS-WebServer(" + m_bindip + "/" + m_bindport + ")");
					m_thread.start();
					m_hkthread = new Thread(this, "MSS-HouseKeeper");
					m_hkthread.start();

					// Give any plugins a chance to start their servers
					IPlugin plugins[] = Boot.getPlugins().getPlugins();
					for ( int p = 0; ( plugins != null && p < plugins.length ); p++ )
					{
						// Allow the plugin to start if it wishes
						try
						{
							Boot.appLog("Starting server " + plugins[p].getShortDisplayName());
							plugins[p].startServer();
						}
						catch ( Exception e )
						{
							Boot.appLog(
							    "Error starting plugin server for plugin: " + plugins[p].getName() + ": "
							    + e.toString());
						}
					}

					// Indicate we are up
					m_bServerUp = true;
				}
				catch ( Exception e )
				{
					String s = e.toString();
					boolean bindException = false;
					if ( ( e instanceof BindException ) || ( s != null && s.toLowerCase().indexOf("jvm_bind") >= 0 ) )
						bindException = true;
					if ( INI.isServerAutoPort() && i < 100 && bindException && m_bindport < 65535 )
					{
						// Automatically switch port
						m_bindport++;

						// Try again
						continue;
					}

					// Close & stop the socket and thread
					stop();

					// Leave ourselves in a valid state
					String has = "Could not start server on IP " + m_bindip + ", port " + m_bindport + ". (Error "
					             + e.toString() + ")";
					if ( bindException )
						has = "Cannot start server on IP " + m_bindip + ", port " + m_bindport
						      + ". Please ensure that the address is not in use.";
					setRunLevel(PriraVik.RL_STOPPED);
					setError(has);
					Boot.appLog(has, true);

					// Return the error
					result = has;
				}
				break;
			}
		}

		return (result);
	}

	// Returns true if the specified address is currently available on this system
	public boolean haveAddress ( String address )
	{
		InetAddress addresses[] = Util.getInetAddressList();
		for ( int i = 0; ( addresses != null && i < addresses.length ); i++ )
			if ( addresses[i] != null )
			{
				String s = addresses[i].getHostAddress();
				if ( s != null && s.toLowerCase().equals(address.toLowerCase()) )
					return (true);
			}
		return ( false );
	}

	// Selects an IP address that looks like we should be using
	public String selectSensibleAddress ()
	{
		// Find first address that is routable
		String linkLocal = null, private10 = null, last = null;
		InetAddress addresses[] = Util.getInetAddressList();
		for ( int i = 0; ( addresses != null && i < addresses.length ); i++ )
		{
			String s = addresses[i].getHostAddress();
			if ( s == null || s.startsWith("127.") || s.startsWith("0.") )
				continue;

			// See if it is also routable
			if ( IPToRIR.ipToNum(s) > 0 )
			{
				// See if it is entirely public
				if ( !isPrivateAddress(s) )
					return ( s );

				// Link local or some other sort?
				if ( s.startsWith("169.254.") )
					linkLocal = s;
				else private10 = s;
			}
			else last = s;
		}

		// Return most recent private address, failing that a non-routable address, or a 169 address
		if ( private10 != null ) return ( private10 );
		if ( last != null ) return ( last );
		if ( linkLocal != null ) return ( linkLocal );

		// Failing that, localhost
		return ( "127.0.0.1" );
	}

	// Routine to return if an address is likely to be private intranet address or not
	private static boolean isPrivateAddress ( String ip )
	{
		int rl = IPToRIR.getRIR(ip);
		if ( rl == -1 )
		{
			if ( ip.startsWith("192.168.") || ip.startsWith("10.") || ip.startsWith("169.254.") )
				return ( true );
		}
		else if ( rl == 0 )
			return ( true );
		return ( false );
	}

	// Stop the server
	public synchronized void stop ()
	{
		// Give any plugins a chance to stop their servers
		IPlugin plugins[] = Boot.getPlugins().getPlugins();
		for ( int i = 0; ( plugins != null && i < plugins.length ); i++ )
		{
			Boot.appLog(" Stopping server " + plugins[i].getShortDisplayName());
			plugins[i].stopServer();
		}

		// Now, stop our server
		ServerSocket socket = m_socket;
		Boot.appLog("MCS: Stopping server");
		if ( socket != null )
		{
			// Close the socket, above thread should then terminate with an exception
			try
			{
				socket.close();
			}
			catch ( Exception e ) { }

			// Remove the socket reference
			m_socket = null;
		}
		Boot.appLog("MCS: PriraVik stopped");
		U.wait(m_thread);
		Boot.appLog("MCS: PriraVik housekeeper stopped");
		U.wait(m_hkthread);
	}

	// Return the IP address that the server is currently bound to
	public String getBindAddress ()
	{
		return ( m_bindip );
	}

	// Return number of remote speed tests initiated
	public int getNumTests ()
	{
		return (m_nTests);
	}

	public int getNumTestsInterval ()
	{
		moveOnInterval();
		return ( m_nTestsInterval );
	}

	public int getNumTestsLastInterval ()
	{
		moveOnInterval();
		return ( m_nLastTestsInterval );
	}

	private synchronized void moveOnInterval ()
	{
		long then = getThisInterval();
		if ( then != m_lInterval )
		{
			m_nLastTestsInterval = ( ( then != m_lInterval + 1 ) ? 0 : m_nTestsInterval );
			m_nTestsInterval = 0;
			m_lInterval = then;
		}
	}

	public int getNumPeakSpeedTestsInterval ()
	{
		return ( m_nPeakTestsInterval );
	}

	private long getThisInterval ()
	{
		GlobalSettings gs = Boot.getGlobalSettings(false);
		return ( System.currentTimeMillis() / gs.getStatusReportInterval() );
	}

	// Return number of pages served
	public int getNumPages ()
	{
		return (m_nPages);
	}

	// Return the port that the server is currently bound to
	public int getBindPort ()
	{
		return (m_bindport);
	}

	// Return current error, if any
	public String getError ()
	{
		return (m_error);
	}

	// Gets the uptime of the server in milliseconds
	public long getUptime ()
	{
		return ( System.currentTimeMillis() - m_lStart );
	}

	// Gets the time the server was started
	public long getBootTime ()
	{
		return ( m_lStart );
	}

	// Returns the ticket wait
	public int getTicketWait ()
	{
		return ( m_tickets.getWait() );
	}

	// Set the error
	private void setError ( String sError )
	{
		m_error = sError;
	}

	// Set the server runlevel
	private void setRunLevel ( int nRunLevel )
	{
		m_nRunLevel = nRunLevel;
		m_statusMessage = null;
		Boot.updateServerStatus();
	}

	// Returns the run level
	public int getRunLevel ()
	{
		return ( m_nRunLevel );
	}

	// Sets server status message
	private void setStatusMessage ( String message )
	{
		m_statusMessage = message;
		Boot.updateServerStatus();
	}

	// Gets server status message
	public String getStatusMessage ()
	{
		return ( m_statusMessage );
	}

	// Add/remove client connections, to monitor connection load
	public void addClient ( MySpeedClient client )
	{
		m_nClients++;
		m_nPeakClients = Math.max(m_nPeakClients, m_nClients);
	}

	public void removeClient ( MySpeedClient client )
	{
		m_nClients = Math.max(0, m_nClients - 1);
	}

	// Return number of clients currently connected
	public int getNumClients ()
	{
		return (m_nClients);
	}

	// Return peak number of clients that were connected
	public int getPeakNumClients ()
	{
		return (m_nPeakClients);
	}

	// Re-configure the server
	public void reconfigure ()
	{
		// Re-config incoming port?
		String bindip = INI.getServerAddress();
		if ( bindip == null ) bindip = "any/all";
		int bindport = INI.getServerPort();
		if ( getRunLevel() == RL_STARTED
		        && ( !bindip.equals(m_bindip) || bindport != m_bindport ) )
		{
			stop();
			start();
		}

		// Give plugins a chance to sort themselves out
		IPlugin plugins[] = Boot.getPlugins().getPlugins();
		for ( int i = 0; ( plugins != null && i < plugins.length ); i++ )
			plugins[i].reconfigureServer();
	}

	// The main server run loop
	public void nrun ()
	{
		// Set our absolute run-level
		setRunLevel(RL_STARTING);

		// Create the data.bin file if needs be
		File file = new File(Boot.wwwDir(), "data.bin");
		if ( !file.exists() )
		{
			setStatusMessage("Creating data.bin compressed download file...");
			Boot.appLog("DATA: Creating data.bin compressed download file");
			MakeDataBin.makeDataBin();
			Boot.appLog("DATA: ...done");
			setStatusMessage(null);
		}

		// Wait for start() to indicate that we're good to go
		while ( !m_bServerUp )
			try
			{
				Thread.sleep(500);
			}
			catch ( Exception e ) { }
		int port = m_socket.getLocalPort();
		String host = m_socket.getInetAddress().getHostAddress();

		// Update that we're good to go
		String srvaddr = host + ":" + port;
		Boot.appLog(Boot.appFamily() + " Web Server started (ip=" + host + ", port=" + port + ")");
		IO.writeFileLine(Install.SERVICEADDR_FILE.toString(), srvaddr);
		if ( "0.0.0.0".equals(host) )
			Boot.appLog("You can now browse to any IP address on this system, port " + port
			            + " to begin performing connection tests", true);
		else Boot.appLog("You can now browse to http://" + srvaddr
			                 + " to begin performing connection tests", true);
		setRunLevel(RL_STARTED);

		// Loop indefinitely now
		try
		{
			for ( ;; )
			{
				new MySpeedClient(this, m_socket.accept());
			}
		}
		catch ( Throwable e )
		{
			Boot.appLog(Boot.appFamily() + " WebServer Exception: " + e.getMessage(), false);
		}
		finally
		{
			m_thread = m_hkthread = null;
			setRunLevel(RL_STOPPED);
			Boot.appLog(Boot.appFamily() + " Web Server stopped", true);
		}
	}

	public void hkrun ()
	{
		// This method runs the housekeeping thread, sleeping for the configured number of minutes
		while ( m_hkthread != null )
		{
			// Take a little sleep
			try
			{
				Thread.sleep(INI.getSessionsCleanMins() * 60000L);
			}
			catch ( Exception e ) { }

			// Get rid of timed out sessions
			cleanSessions();
		}
	}

	// Thread must start here
	public void run ()
	{
		if ( Thread.currentThread() == m_thread )
		{
			// Run the server
			try
			{
				nrun();
			}
			catch ( Exception e )
			{
				Boot.appLog("PriraVik nrun exception:" + e.getMessage());
			}
			m_thread = null;
		}
		else if ( Thread.currentThread() == m_hkthread )
		{
			// Run the server housekeeping
			try
			{
				hkrun();
			}
			catch ( Exception e )
			{
				Boot.appLog("PriraVik hkrun exception:" + e.getMessage());
			}
			m_hkthread = null;
		}
	}

	// Static routine to log to a file
	public static void logToFile ( File file, String s )
	{
		synchronized ( g_lock )
		{
			// Open and write
			FileOutputStream fos = null;
			try
			{
				String ss = file.toString();
				fos = new FileOutputStream(ss, true);
				fos.write(U.stob(s + "\r\n"));
				fos.close();
			}
			catch ( Exception e )
			{
			}
			finally
			{
				try
				{
					fos.close();
				}
				catch ( Exception e )
				{
				}
			}
		}
	}

	// Return the mime type of the file
	public static String mimeType ( File file )
	{
		String sExt = file.toString();
		sExt = sExt.substring(sExt.lastIndexOf('.') + 1).toLowerCase();
		if ( sExt.equals("html") )
			return ("text/html");
		else if ( sExt.equals("htm") )
			return ("text/html");
		else if ( sExt.equals("css") )
			return ("text/css");
		else if ( sExt.equals("js") )
			return ("text/javascript");
		else if ( sExt.equals("txt") )
			return ("text/plain");
		else if ( sExt.equals("gif") )
			return ("image/gif");
		else if ( sExt.equals("jpg") )
			return ("image/jpeg");
		else if ( sExt.equals("class") )
			return ("application/octet-stream");
		else if ( sExt.equals("exe") )
			return ("application/octet-stream");
		else if ( sExt.equals("bff") )
			return ("application/octet-stream");
		else // Unknown is unknown
			return ("content/unknown");
	}

	// Called when a web page is hit
	public void hitPage ()
	{
		Boot.networkActivity();
		m_nPages++;
	}

	// Get the next available ticket
	public String nextTicket ( String user, boolean raRequest )
	{
		Tickets tickets = ( ( raRequest ) ? m_raTickets : m_tickets );
		return ( tickets.getNextTicket(user) );
	}

	// Should IP address be permitted based on how many tests they are doing?
	public synchronized boolean isPermitted ( String ip, int putTestLimitNumber, int putTestLimitPeriod )
	{
		// Record hit
		HitLog hl = (HitLog)m_ipToHits.get(ip);
		if ( hl == null )
		{
			hl = new HitLog();
			m_ipToHits.put(ip, hl);
		}
		hl.hit();

		// The puts stuff does limiting first (period in days)
		if ( putTestLimitPeriod > 0 && putTestLimitNumber > 0 )
			if ( hl.getHitsSince(
			            System.currentTimeMillis() - ( putTestLimitPeriod * 24L * 60 * 60 * 1000 ) )
			        > putTestLimitNumber )
				return ( false );

		// Get global settings
		GlobalSettings gs = Boot.getGlobalSettings(false);
		long utlp = ( gs.getTestLimitPeriod() * 60000L );
		int utln = gs.getTestLimitNumber();
		if ( utlp > 0 && utln > 0 )
			if ( hl.getHitsSince(System.currentTimeMillis() - utlp) > utln )
				return ( false );

		return ( true );
	}

	public synchronized void hitSpeedTest ()
	{
		moveOnInterval();
		m_nTests++;
		m_nTestsInterval++;
		m_nPeakTestsInterval = Math.max(m_nPeakTestsInterval, m_nTestsInterval);
	}

	// Makes a log entry to the server directly
	public void logHit ( String ip, String host, String agent, String uri, int status, int bytes,
	                     boolean keepAlive, long ms )
	{
		// Ignore these for logs
		if ( uri.startsWith("GET /myspeed/plugin/firewall/openport") ||
		        uri.startsWith("GET /myspeed/plugin/conference/openport") ||
		        uri.startsWith("GET /myspeed/plugin/conference/killport") )
			return;

		// Log format:
		// IP <TAB> Host <tab> Time <TAB> Agent <TAB> Url (& params) <TAB> Response Code <tab> Bytes
		// <TAB> Keep-Alive <TAB> Timings
		String s = new Date().toGMTString();
		logToFile(getWwwLogFile(), ip
		          + "\t" + host
		          + "\t" + s
		          + "\t" + agent
		          + "\t" + uri
		          + "\t" + status
		          + "\t" + bytes
		          + "\t" + ( keepAlive ? "K" : "N" )
		          + "\t" + ms
		         );
	}

	// Logs a hack attempt
	public void logHack ( String ip, String hackType, String data )
	{
		String s = new Date().toGMTString();
		logToFile(getHackLogFile(), ip
		          + "\t" + s
		          + "\t" + hackType
		          + "\t" + data
		         );
	}

	private File getHackLogFile ()
	{
		return ( new File(Boot.logsDir(), Boot.getLogsFileManager().getHackName()) );
	}

	private File getWwwLogFile ()
	{
		return ( new File(Boot.logsDir(), Boot.getLogsFileManager().getWwwName()) );
	}

	// List sessions
	public void listSessions ()
	{
		int i = 0;
		StringBuffer sb = new StringBuffer();
		for ( Enumeration e = m_sessions.keys(); e.hasMoreElements(); )
		{
			Long longUID = (Long)e.nextElement();
			ServerSession ss = (ServerSession)m_sessions.get(longUID);
			sb.append(( i == 0 ? "" : "|" ) + "u=" + longUID + ",ip=" + ss.ip);
			i++;
		}
		Boot.appLog("listSessions " + sb.toString());
	}

	// Clean out timed-out sessions
	private void cleanSessions ()
	{
		// Get current time, and timeout period
		long t = System.currentTimeMillis();
		long tmoutg = 0;

		// Get the settings
		Users us = Boot.getUsers(false);
		tmoutg = Boot.getGlobalSettings(false).getServerSessionIdleTime();

		// Now check time passed since last activity
		int count = 0, origsz;
		Long longUID;
		long tmout;
		origsz = m_sessions.size();
		for ( Enumeration e = m_sessions.keys(); e.hasMoreElements(); )
		{
			longUID = (Long)e.nextElement();
			ServerSession ss = (ServerSession)m_sessions.get(longUID);
			User user = ( ss == null || ss.username == null || us == null ) ? null : us.getUser(ss.username);
			tmout = ( ( user == null ) ? tmoutg : user.getSessionIdleTime() );

			if ( tmout > 0 && ss.lLastActivity + tmout < System.currentTimeMillis() )
			{
				// Delete this one
				if ( ss != null && ss.data != null ) ss.data.clear();
				m_sessions.remove(longUID);
				count++;
			}
		}

		// Now dump
		Boot.appLog("mss orig sz=" + origsz + " rmvd=" + count + " in " + ( System.currentTimeMillis() - t ));
	}

	// Return session or null if not found
	public ServerSession getSession ( long lUID )
	{
		return ( (ServerSession)m_sessions.get(new Long(lUID)) );
	}

	// Creates a session and updates the last activity time
	public ServerSession createSession ( String ip )
	{
		SecureRandom r = new SecureRandom();

		// Create the session
		return ( addSession(r.nextLong(), ip) );
	}

	// Updates activity for a session
	public void updateActivity ( ServerSession ss )
	{
		// Update the last time it was seen
		ss.lLastActivity = System.currentTimeMillis();
		m_sessions.put(ss.lUID, ss);
	}

	// Adds a session
	public ServerSession addSession ( long lUID, String ip )
	{
		// Create the session
		ServerSession ss = new ServerSession();
		ss.lUID = lUID;
		ss.ip = ip;
		ss.lLastActivity = System.currentTimeMillis();
		if ( ss.data != null ) ss.data.clear();
		m_sessions.put(new Long(lUID), ss);
		return ( ss );
	}

	// Logon. Tries to reuse session by lUID if possible, or creates new one
	public ServerSession logon ( ServerSession src, String host, String u, String ip,
	                             boolean reuseSession )
	{
		ServerSession ss = null;
		if ( reuseSession ) ss = getSession(src.lUID);
		else logoff(src.lUID);
		if ( ss == null ) ss = createSession(ip);

		// Update login date fields etc
		ss.lLogonTime = System.currentTimeMillis();
		ss.username = u;

		// Copy over anything from the session they were on, that is prefixed with 'login'
		if ( src.data != null )
			for ( Enumeration e = src.data.keys(); e.hasMoreElements(); )
			{
				String sKey = (String)e.nextElement();
				if ( sKey.startsWith("login") )
					ss.data.put(sKey, src.data.get(sKey));
			}

		// If the specified host is not null then put it into the session
		if ( host != null )
			ss.data.put("host", host);

		// Clear last failed login attempts
		m_failedLogins.remove(u);

		return ( ss );
	}

	// Logoff
	public void logoff ( long id )
	{
		m_sessions.remove(new Long(id));
	}

	// Add a failed logon, and calc the auto-ban
	public synchronized void addFailedLogon ( User user )
	{
		// Check params
		String username = ( user == null ) ? null : user.getUsername();
		if ( username == null || user.isLockedOut() ) return;

		// Get the maximum login attempts and timeout. If either are 0, do nothing
		int mla = Math.min(user.getMaxLoginAttempts(), 100);          // Hard cap at 100 records
		int lto = user.getLockoutTime();
		if ( mla <= 0 || lto <= 0 ) return;

		// Get the failed logins for this username
		int tmp[] = (int[])m_failedLogins.get(username);
		if ( tmp == null || tmp.length != mla )
		{
			// Create new from scratch, or reconfigure if the length was different
			tmp = new int[mla];
			m_failedLogins.put(username, tmp);
		}

		// Slot in the current time and shift the rest down
		for ( int j = tmp.length - 1 ; j > 0 ; j-- )
			tmp[j] = tmp[j - 1];
		tmp[0] = (int)( System.currentTimeMillis() / 1000 );

		// See if we have enough failed logins to warrant a lockout?
		if ( tmp[tmp.length - 1] > 0 )
		{
			// Every slot holds a failed login, so lock the user out
			Users users = Boot.getUsers(true);
			User locked = users.getUser(username);
			if ( locked != null ) locked.lockOut();
			users.save(null, null, null);
		}
	}

	// Return substitutions for Config page
	public Hashtable getConfigSubstitutions ()
	{
		// Get globals
		int numLicenses = Boot.getLicenseNumSites();
		GlobalSettings gs = Boot.getGlobalSettings(false);

		// Calculate minutes/hours/days
		int putLimitMultiplier = 1, putLimitNumber = gs.getTestLimitPeriod();
		if ( putLimitNumber % ( 24 * 60 ) == 0 )
			putLimitMultiplier = 24 * 60;
		else if ( putLimitNumber % ( 60 ) == 0 )
			putLimitMultiplier = 60;

		// Calc more
		String rdt = gs.getRootPageRedirect();

		// Assemble
		Hashtable subs = new Hashtable();
		subs.put("TZONESELECTION", getTimezoneSelector());
		subs.put("IPSELECT", getIPSelector());
		subs.put("BINDPORT", "" + getBindPort());
		subs.put("MAXTHREADS", "" + INI.getServerMaxClientThreads());
		subs.put("SEARCHPORTSCHECKED", ( ( INI.isServerAutoPort() ) ? "checked" : "" ));
		subs.put("ROOTREDIRECT", ( ( rdt == null ) ? "" : rdt.trim() ));
		subs.put("ENFORCEDELAYCHECKED", ( ( gs.isServerDelayEnabled() ) ? "checked" : "" ));
		subs.put("THROTTLEDELAY", "" + gs.getServerDelay());
		subs.put("ENFORCERADELAYCHECKED", ( ( gs.isServerRADelayEnabled() ) ? "checked" : "" ));
		subs.put("THROTTLERADELAY", "" + gs.getServerRADelay());
		subs.put("LIMITUSERSCHECKED", ( ( gs.getTestLimitNumber() > 0
		                                  && gs.getTestLimitPeriod() > 0 ) ? "checked" : "" ));
		subs.put("LIMITNUMTESTS", "" + gs.getTestLimitNumber());
		subs.put("LIMITNUMTIME", "" + ( putLimitNumber / putLimitMultiplier ));
		subs.put("MINUTESSELECTED", ( ( putLimitMultiplier == 1 ) ? "selected" : "" ));
		subs.put("HOURSSELECTED", ( ( putLimitMultiplier == 60 ) ? "selected" : "" ));
		subs.put("DAYSSELECTED", ( ( putLimitMultiplier == 24 * 60 ) ? "selected" : "" ));
		subs.put("PERMITTEDDOMAINSNUM", "" + numLicenses);
		subs.put("PERMITTEDDOMAINS", ""
		         + U.replace(gs.getCodebaseDomains(), "+", "\r\n"));
		subs.put("PROXYHEADERS", ""
		         + U.replace(gs.getProxyHeaders(), "+", "\r\n"));
		subs.put("EMAILSERVER", gs.getAlertMailServer());
		subs.put("EMAILSECURECHECKED", ( ( gs.isAlertMailServerSecure() ) ? "checked" : "" ));
		subs.put("EMAILUSERNAME", gs.getAlertMailUser());
		subs.put("EMAILPASSWORD", gs.getAlertMailPassword());
		subs.put("EMAILFROM", gs.getAlertMailFrom());
		subs.put("WINDOWSCOMMENTSTART", ( ( OS.isWindows() ) ? "<!--" : "" ));
		subs.put("WINDOWSCOMMENTEND", ( ( OS.isWindows() ) ? "-->" : "" ));

		// Now, plugins.. They have the opportunity to specify additional options
		IPlugin plugins[] = Boot.getPlugins().getPlugins();
		for ( int i = 0; ( plugins != null && i < plugins.length ); i++ )
		{
			// Get configurable options
			String config[][] = ( ( plugins[i].isEnabled() ) ? plugins[i].getServerConfig() : null );
			if ( config != null && config.length == 2 )
			{
				// Check we got the same amounts!
				if ( config[0].length != config[1].length )
				{
					System.out.println("Plugin error: '" + plugins[i].getName() +
					                   "' returned invalid substitutions for Server Config page");
					continue;
				}

				// Now, parse out into the sub fields. We will do replacing later
				for ( int j = 0; j < config[0].length; j++ )
					subs.put(config[0][j], config[1][j]);
			}
		}

		// Return our substitutions
		return ( subs );
	}

	// Return 'SELECT' box containing timezones in use, and allow them to select one
	private String getTimezoneSelector ()
	{
		// Build a list of GMT raw offsets
		StringBuffer options = new StringBuffer();
		options.append("<select name=\"timezone\">\r\n");

		// Get currently selected time zone
		String szDBTimeZone = Boot.getGlobalSettings(false).getDBTimeZone();
		int nTzOffset = -1;
		try
		{
			nTzOffset = Integer.parseInt(szDBTimeZone);
		}
		catch ( Exception e ) { }

		// Get a list of all the timezones
		String szZones[] = java.util.TimeZone.getAvailableIDs();

		// Create server local time option
		options.append("\t<option value=\"LOCAL_SERVER_TIME\" "
		               + ( ( ( !szDBTimeZone.equals("LOCAL_SERVER_TIME") && nTzOffset != -1 ) ? "" : "selected" ) )
		               + ">Local server time</option>\r\n");

		// Set up some arbitrary "constants"
		final int nMillisecsInASecond = 1000;
		final int nSecondsInAMinute = 60;
		final int nMinuteMillisecs  = nSecondsInAMinute * nMillisecsInASecond;
		final int nHourSeconds      = 60 * nSecondsInAMinute;
		final int nHourMillisecs    = nHourSeconds * nMillisecsInASecond;

		// Add one option per distinct offset
		int nOffset, nOffset2;
		String szNow;
		Vector listed = new Vector();
		for ( int i = 0; i < szZones.length; i++ )
		{
			// Get the timezone
			java.util.TimeZone zone = java.util.TimeZone.getTimeZone(szZones[i]);
			nOffset = zone.getRawOffset();
			String sign = ( nOffset < 0 ? "-" : "+" );
			nOffset2 = Math.abs(nOffset) / nHourMillisecs;
			int mins = ( Math.abs(nOffset) - ( nOffset2 * nHourMillisecs ) ) / nMinuteMillisecs;
			szNow = "GMT" + sign + ( nOffset2 < 10 ? "0" : "" ) + nOffset2 + ":"
			        + ( mins < 10 ? "0" : "" ) + mins;

			// Select?
			String selected = ( ( nTzOffset == nOffset ) ? "selected" : "" );

			// Output
			if ( !listed.contains(szNow) )
			{
				listed.add(szNow);
				options.append("\t<option value=\"" + nOffset + "\" " + selected
				               + ">" + szNow + "</option>\r\n");
			}
		}

		// Return what we finally got
		return ( options.toString() + "</select>\r\n" );
	}

	// Gets the IP select
	private String getIPSelector ()
	{
		String ip, opts = "<select name=\"httpaddress\" size=\"1\">";
		try
		{
			// Start off
			String a = INI.getServerAddress();
			ip = ( ( a == null ) ? "any/all" : a );
			opts += "<option" + ( ( "any/all".equals(ip) ) ? " selected" : "" ) + ">any/all</option>";

			// Add each address in turn
			InetAddress addresses[] = Util.getInetAddressList();
			for ( int i = 0; ( addresses != null && i < addresses.length ); i++ )
			{
				String s = addresses[i].getHostAddress();
				if ( s != null )
					opts += "<option"
					        + ( ( s.equals(ip) ) ? " selected" : "" )
					        + ">" + s + "</option>";
			}
		}
		catch ( Exception e )
		{
		}
		opts += "</select>";
		return ( opts );
	}

	// Sets config parameters for the server
	public void setConfig ( KeyValueLine kvl )
	{
		// Get the globals to modify
		GlobalSettings gs = Boot.getGlobalSettings(true);

		// Get the config stuff
		String str = kvl.get("httpaddress");
		if ( str != null ) INI.setServerAddress(str);
		str = kvl.get("searchports");
		INI.setServerPort(Math.max(1, Math.min(65535, (int)kvl.get("httpport", 80L))));
		INI.setServerAutoPort(( "yes".equals(str) ));
		int ot = INI.getServerMaxClientThreads();
		int nt = Math.max(50, Math.min(10000, (int)kvl.get("maxthreads", 400L)));
		if ( ot != nt )
		{
			Boot.getThreadPool().setMaximumPoolSize(nt);
			INI.setServerMaxClientThreads(nt);
		}

		// Now, the global settings
		str = kvl.get("rootredirect");
		gs.setRootPageRedirect(( ( str == null || str.trim().length() == 0 ) ? null : str ));
		boolean up = "yes".equals(kvl.get("enforcedelay"));
		gs.setServerDelayEnabled(up);
		if ( up ) gs.setServerDelay((int)kvl.get("throttledelay", 500L));
		up = "yes".equals(kvl.get("enforceradelay"));
		gs.setServerRADelayEnabled(up);
		if ( up ) gs.setServerRADelay((int)kvl.get("throttleradelay", 500L));
		if ( "yes".equals(kvl.get("limitusers")) )
		{
			// Pick up the period unit. Design of test period storage is minutes
			str = kvl.get("limitnumperiod");
			int mult = 1;
			if ( "hours".equals(str) ) mult = 60;
			if ( "days".equals(str) ) mult = 60 * 24;

			// Input data
			gs.setTestLimitNumber((int)kvl.get("limitnumtests", 10L));
			gs.setTestLimitPeriod((int)kvl.get("limitnumtime", 7L) * mult);
		}
		else gs.setTestLimitNumber(0);
		gs.setCodebaseDomains(lineSepToPlus(kvl.get("domains", "")));
		gs.setProxyHeaders(lineSepToPlus(kvl.get("proxyheaders", "")));
		gs.setAlertMailFrom(kvl.get("emailfrom", ""));
		gs.setAlertMailServer(kvl.get("emailserver", ""));
		gs.setAlertMailServerSecure(( "yes".equals(kvl.get("emailsecure", "no")) ));
		gs.setAlertMailUser(kvl.get("emailusername", ""));
		gs.setAlertMailPassword(kvl.get("emailpassword", ""));
		gs.setDBTimeZone(kvl.get("timezone", ""));

		// Give plugins a chance to sort themselves out
		IPlugin plugins[] = Boot.getPlugins().getPlugins();
		for ( int i = 0; ( plugins != null && i < plugins.length ); i++ )
			if ( plugins[i].isEnabled() )
			{
				plugins[i].setServerConfig(kvl);
			}

		// Save the global settings
		gs.save(null, null, null);
		reconfigure();
	}

	// Converts line separators in a block of text to a '+'
	private static String lineSepToPlus ( String s )
	{
		String r = ( s == null ) ? null : U.replace(s, "\r\n", "+");
		r = ( r == null ) ? null : U.replace(r, "\r", "+");
		r = ( r == null ) ? null : U.replace(r, "\n", "+");
		return ( r );
	}
}

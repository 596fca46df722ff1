package priravik.server;

import com.pelvetro.crypt.SHA;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/** One client connection of the web server: reads each HTTP request, answers it, and logs it. */
public class MySpeedClient implements Runnable
{
	private static final String SESSION_COOKIE = "MCSSESSION";

	private PriraVik     m_server;
	private Socket       m_socket;
	private InputStream  m_in;
	private OutputStream m_out;

	// The current request
	private String       m_method, m_path, m_query, m_request;
	private KeyValueLine m_params;
	private Vector       m_headerKeys, m_headerValues;
	private byte[]       m_body;
	private boolean      m_bKeepAlive;
	private String       m_ip;

	// The current session and user
	private ServerSession m_session;
	private boolean      m_bNewSession;
	private User         m_user;

	// Extra response headers
	private String       m_location, m_cookie;

	public MySpeedClient ( PriraVik server, Socket socket )
	{
		m_server = server;
		m_socket = socket;
		try
		{
			Boot.getThreadPool().execute(this);
		}
		catch ( Throwable t )
		{
			Boot.appLog("MySpeedClient refused connection: " + t);
			close();
		}
	}

	public void run ()
	{
		m_server.addClient(this);
		try
		{
			m_in = new BufferedInputStream(m_socket.getInputStream());
			m_out = m_socket.getOutputStream();
			while ( readRequest() )
			{
				long t = System.currentTimeMillis();
				m_location = m_cookie = null;
				HttpResponse r = handleRequest();
				if ( r == null )
					r = new HttpResponse(404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
				if ( r.responseData != null || r.responseCode >= 300 )
					writeResponse(r);
				m_server.logHit(m_ip, m_socket.getInetAddress().getHostName(), getHeader("User-Agent"), m_request,
				                r.responseCode, r.bytesWritten, m_bKeepAlive, System.currentTimeMillis() - t);
				m_out.flush();
				if ( !m_bKeepAlive )
					break;
			}
		}
		catch ( Exception e )
		{
		}
		finally
		{
			m_server.removeClient(this);
			close();
		}
	}

	private void close ()
	{
		try
		{
			m_socket.close();
		}
		catch ( Exception e ) { }
	}

	// Reads one request; false at the end of the connection
	private boolean readRequest () throws IOException
	{
		String line = readLine();
		while ( line != null && line.length() == 0 )
			line = readLine();
		if ( line == null )
			return ( false );
		StringTokenizer st = new StringTokenizer(line, " ");
		if ( st.countTokens() < 2 )
			return ( false );
		m_method = st.nextToken().toUpperCase();
		String uri = st.nextToken();
		String version = st.hasMoreTokens() ? st.nextToken() : "HTTP/1.0";
		m_request = m_method + " " + uri;
		int q = uri.indexOf('?');
		m_path = urlDecode(q < 0 ? uri : uri.substring(0, q));
		m_query = q < 0 ? "" : uri.substring(q + 1);

		m_headerKeys = new Vector();
		m_headerValues = new Vector();
		while ( ( line = readLine() ) != null && line.length() > 0 )
		{
			int c = line.indexOf(':');
			if ( c > 0 )
			{
				m_headerKeys.addElement(line.substring(0, c).trim());
				m_headerValues.addElement(line.substring(c + 1).trim());
			}
		}
		String connection = getHeader("Connection");
		m_bKeepAlive = ( version.equals("HTTP/1.1") ? !"close".equalsIgnoreCase(connection)
		                 : "keep-alive".equalsIgnoreCase(connection) );

		// The body of a POST
		int len = Util.parseInt(getHeader("Content-Length"), 0);
		m_body = new byte[Math.max(0, len)];
		for ( int n = 0, r; n < m_body.length; n += r )
			if ( ( r = m_in.read(m_body, n, m_body.length - n) ) < 0 )
				return ( false );

		m_params = new KeyValueLine();
		parseParams(m_query);
		String type = getHeader("Content-Type");
		if ( m_body.length > 0 && type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded") )
			parseParams(new String(m_body, "ISO-8859-1"));

		m_ip = getClientIP();
		findSession();
		return ( true );
	}

	private String readLine () throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;
		while ( ( c = m_in.read() ) >= 0 && c != '\n' )
			if ( c != '\r' )
				baos.write(c);
		return ( c < 0 && baos.size() == 0 ) ? null : baos.toString("ISO-8859-1");
	}

	private void parseParams ( String s )
	{
		StringTokenizer st = new StringTokenizer(s, "&");
		while ( st.hasMoreTokens() )
		{
			String pair = st.nextToken();
			int e = pair.indexOf('=');
			if ( e > 0 )
				m_params.set(urlDecode(pair.substring(0, e)), urlDecode(pair.substring(e + 1)));
		}
	}

	private static String urlDecode ( String s )
	{
		try
		{
			return ( URLDecoder.decode(s, "ISO-8859-1") );
		}
		catch ( Exception e )
		{
			return ( s );
		}
	}

	// Returns the value of a request header, or null
	public String getHeader ( String name )
	{
		for ( int i = 0; m_headerKeys != null && i < m_headerKeys.size(); i++ )
			if ( name.equalsIgnoreCase((String)m_headerKeys.elementAt(i)) )
				return ( (String)m_headerValues.elementAt(i) );
		return ( null );
	}

	// The client's address, taken from the first configured proxy header that the request carries
	private String getClientIP ()
	{
		GlobalSettings gs = Boot.getGlobalSettings(false);
		String headers = gs == null ? "" : gs.getProxyHeaders();
		StringTokenizer st = new StringTokenizer(headers == null ? "" : headers, "+");
		while ( st.hasMoreTokens() )
		{
			String value = getHeader(st.nextToken().trim());
			if ( value != null && value.trim().length() > 0 )
				return ( new StringTokenizer(value, ", ").nextToken() );
		}
		return ( m_socket.getInetAddress().getHostAddress() );
	}

	// Finds the session named by the cookie, and the user who is logged on to it
	private void findSession ()
	{
		m_session = null;
		m_bNewSession = false;
		String cookies = getHeader("Cookie");
		StringTokenizer st = new StringTokenizer(cookies == null ? "" : cookies, ";");
		while ( m_session == null && st.hasMoreTokens() )
		{
			String c = st.nextToken().trim();
			if ( c.startsWith(SESSION_COOKIE + "=") )
				m_session = m_server.getSession(Util.parseLong(c.substring(SESSION_COOKIE.length() + 1), 0L));
		}
		if ( m_session != null && m_session.ip != null && !m_session.ip.equals(m_ip) )
			m_session = null;
		if ( m_session != null )
			m_server.updateActivity(m_session);

		Users users = Boot.getUsers(false);
		m_user = ( m_session == null || m_session.username == null || users == null ) ? null : users.getUser(m_session.username);
		if ( m_user == null && Boot.getACL(false) != null )
			m_user = Boot.getACL(false).getUser(m_ip);
		if ( m_user == null && users != null )
			m_user = users.getPublicUser();
	}

	// The session of this client, created on first use
	public ServerSession getSession ()
	{
		if ( m_session == null )
		{
			m_session = m_server.createSession(m_ip);
			m_bNewSession = true;
		}
		return ( m_session );
	}

	// The name of the logged in user, null if nobody is logged in
	public String getLoginName ()
	{
		return ( ( m_session == null ) ? null : m_session.username );
	}

	public User getUser ()
	{
		return ( m_user );
	}

	public String getIP ()
	{
		return ( m_ip );
	}

	// Routes the request
	private HttpResponse handleRequest () throws IOException
	{
		String path = m_path;
		if ( path.indexOf("..") >= 0 )
		{
			m_server.logHack(m_ip, "traversal", m_request);
			return ( new HttpResponse(403, "text/html", "<html><body><h1>403 Forbidden</h1></body></html>") );
		}

		// Access control list: deny, or require a logon
		ACL acl = Boot.getACL(false);
		int permission = ( acl == null ) ? ACLItem.PERMISSION_ALLOW : acl.getPermission(m_ip, path);
		if ( permission == ACLItem.PERMISSION_DENY )
			return ( new HttpResponse(403, "text/html", "<html><body><h1>403 Forbidden</h1></body></html>") );
		if ( !path.equals("/myspeed/login") &&
		        ( ( permission == ACLItem.PERMISSION_ANYLOGON && m_user.isPublic() ) ||
		          ( permission == ACLItem.PERMISSION_REPORTING && !m_user.isAuthorised(User.AUTH_DATABASE) ) ||
		          ( permission == ACLItem.PERMISSION_ADMIN && !m_user.isAnyAdmin() ) ) )
			return ( loginRedirect() );

		m_server.hitPage();
		if ( path.equals("/") )
		{
			String rdt = Boot.getGlobalSettings(false).getRootPageRedirect();
			return ( redirect(( rdt == null || rdt.trim().length() == 0 ) ? "/myspeed/" : rdt.trim()) );
		}
		if ( path.equals("/myspeed/login") )
			return ( doLogin() );
		if ( path.equals("/myspeed/logoff") )
		{
			if ( m_session != null )
				m_server.logoff(m_session.lUID);
			m_session = null;
			m_cookie = SESSION_COOKIE + "=; Max-Age=0; Path=/";
			return ( redirect("/myspeed/login") );
		}
		if ( path.startsWith("/myspeed/plugin/") )
			return ( doPlugin(path.substring("/myspeed/plugin/".length())) );
		if ( path.startsWith("/myspeed/rta/") || path.equals("/myspeed/monitor/gotresponse") )
			return ( doAgentRequest(path) );
		if ( path.equals("/myspeed/PriraVik/report") || path.startsWith("/myspeed/db/") )
			return ( doDatabase(path) );
		if ( path.startsWith("/myspeed/satellite/") )
			return ( doSatellite(path) );
		if ( path.startsWith("/myspeed/mirror/") )
			return ( doMirror(path) );
		if ( path.startsWith("/myspeed/admin/agents") )
			return ( doAgentsAdmin(path) );
		if ( path.startsWith("/myspeed/admin/alerts") || path.startsWith("/myspeed/admin/templates")
		        || path.startsWith("/myspeed/admin/sql") )
			return ( doAlertsAdmin(path) );
		if ( path.startsWith("/myspeed/admin/publications") )
			return ( doPublicationsAdmin(path) );
		if ( path.startsWith("/myspeed/admin/satellites") )
			return ( doSatellitesAdmin(path) );
		if ( path.startsWith("/myspeed/admin/mirror") )
			return ( doMirrorAdmin(path) );
		if ( path.equals("/myspeed/admin") || path.startsWith("/myspeed/admin/")
		        || path.equals("/myspeed/mirrorwait") || path.equals("/myspeed/mirrorproblem") )
			return ( doAdmin(path) );

		Publications publications = Boot.getPublications(false);
		Publication publication = ( publications == null ) ? null : publications.getPublicationAtURL(path);
		if ( publication != null )
			return ( sendFile(publication.getPageFile()) );
		if ( path.equals("/myspeed") || path.startsWith("/myspeed/") )
			return ( sendFile(new File(Boot.wwwDir(), path.substring("/myspeed".length()))) );
		return ( null );
	}

	// True if the user holds the right; else the response becomes a redirect to the logon page
	private boolean isAuthorised ( int nAuth )
	{
		return ( m_user != null && m_user.isAuthorised(nAuth) );
	}

	private HttpResponse loginRedirect ()
	{
		return ( redirect("/myspeed/login?page=" + URLEncoder.encode(m_request.substring(m_method.length() + 1))) );
	}

	private HttpResponse redirect ( String url )
	{
		m_location = url;
		return ( new HttpResponse(302, "text/html", "<html><body><a href=\"" + url + "\">" + url + "</a></body></html>") );
	}

	// Log on and log off
	private HttpResponse doLogin ()
	{
		String page = m_params.get("page", "");
		String error = "";
		String username = m_params.get("username");
		if ( "POST".equals(m_method) && username != null )
		{
			Users users = Boot.getUsers(false);
			User user = ( users == null ) ? null : users.getUser(username);
			if ( user == null || user.isPublic() || user.getPasswordHash() == null )
				error = "Unknown user name or wrong password.";
			else if ( user.isLockedOut() )
				error = "This user is locked out after too many failed logons. Please try again later.";
			else if ( !SHA.compute(m_params.get("password", "")).equals(user.getPasswordHash()) )
			{
				m_server.addFailedLogon(user);
				error = "Unknown user name or wrong password.";
			}
			else
			{
				ServerSession src = getSession();
				m_session = m_server.logon(src, getHeader("Host"), username, m_ip, false);
				m_bNewSession = true;
				m_user = user;
				if ( page.length() == 0 || !page.startsWith("/") )
					page = ( user.getLogonPage() != null ) ? user.getLogonPage() : "/myspeed/admin";
				return ( redirect(page) );
			}
		}
		return ( template("login.html", new String[] { "ERROR", "PAGE" }, new String[] { error, page }) );
	}

	// Requests to a plugin: /myspeed/plugin/<name>/<command>
	private HttpResponse doPlugin ( String rest ) throws IOException
	{
		int slash = rest.indexOf('/');
		String name = ( slash < 0 ) ? rest : rest.substring(0, slash);
		String command = ( slash < 0 ) ? "" : rest.substring(slash + 1);
		IPlugin plugin = Boot.getPlugins().getPlugin(name);
		if ( plugin == null || !plugin.isEnabled() )
			return ( null );
		HttpResponse r = plugin.getLowLevelHttpResponse(this, command, m_params, m_headerKeys, m_socket, m_in, m_out);
		if ( r == null )
			r = plugin.getHttpResponse(this, command, m_params, m_headerKeys, m_headerValues, false);
		return ( r );
	}

	// Remote agent requests: /myspeed/rta/... and /myspeed/monitor/gotresponse
	private HttpResponse doAgentRequest ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Results received at /myspeed/PriraVik/report, and the database pages /myspeed/db/...
	private HttpResponse doDatabase ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Satellite server requests: /myspeed/satellite/... (made by priravik.satellite.SatelliteServerThread)
	private HttpResponse doSatellite ( String path ) throws IOException
	{
		if ( Boot.getSatelliteServers(false) == null )
			return ( null );
		if ( path.equals("/myspeed/satellite/checkin") )
			return ( satelliteCheckIn() );
		if ( path.equals("/myspeed/satellite/plugin") )
		{
			// The plugin file itself, for a plugin this server runs
			IPlugin plugin = Boot.getPlugins().getPlugin(m_params.get("plugin", ""));
			byte[] data = ( plugin == null || !plugin.isEnabled() ) ? null
			              : Util.readFile(new File(Boot.pluginsDir(), plugin.getName() + ".mcsplugin").toString());
			return ( data == null ? null : new HttpResponse(200, "application/octet-stream", data) );
		}
		return ( null );
	}

	// The satellite posts ssid, status, serverurl and its config substitutions, each value as a backslash and Util.enc(value).
	// The reply holds lines: "uninstall" for a satellite that is not (or no longer) known, else
	// "options=" + Util.enc(key=value lines) once options are set, and "plugins=name=hash,...".
	private HttpResponse satelliteCheckIn ()
	{
		String id = m_params.get("ssid");
		if ( id == null )
			return ( null );
		SatelliteServers servers = Boot.getSatelliteServers(true);
		SatelliteServer ss = servers.getSatelliteServer(id);
		if ( ss == null || ss.isDeleted() )
			return ( new HttpResponse(200, "text/plain", "uninstall\r\n") );

		// Record the check-in, the address it serves on, and what it reports: its properties, kept as sent
		// (some hold line breaks, which satellites.db would split)
		ss.checkIn();
		ss.getProperties().clear();
		StringTokenizer st = new StringTokenizer(new String(m_body), "&");
		while ( st.hasMoreTokens() )
		{
			String pair = st.nextToken();
			int e = pair.indexOf('=');
			if ( e <= 0 || satelliteValue(pair.substring(e + 1)) == null )
				continue;
			if ( pair.startsWith("serverurl=") )
				ss.setServerURL(satelliteValue(pair.substring(e + 1)));
			else if ( !pair.startsWith("ssid=") )
				ss.setProperty(pair.substring(0, e), pair.substring(e + 1));
		}
		servers.save(null, null, null);

		StringBuffer sb = new StringBuffer();
		java.util.Hashtable options = ss.getOptions(false);
		if ( options != null && options.size() > 0 )
			sb.append("options=" + Util.enc(Util.hashTableToString(ss.getOptions(true), "\r\n", "=")) + "\r\n");
		sb.append("plugins=");
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		String disabled = "," + ss.getDisabledPlugins() + ",";
		for ( int i = 0, n = 0; plugins != null && i < plugins.length; i++ )
			if ( plugins[i].isEnabled() && disabled.indexOf("," + plugins[i].getName() + ",") < 0 )
				sb.append(( n++ > 0 ? "," : "" ) + plugins[i].getName() + "=" + plugins[i].getHash());
		sb.append("\r\n");
		return ( new HttpResponse(200, "text/plain", sb.toString()) );
	}

	// A value as the satellite sends it (a backslash and Util.enc(value)), decoded; null if it is not
	private static String satelliteValue ( String value )
	{
		try
		{
			return ( value.startsWith("\\") ? Util.dec(value.substring(1)) : urlDecode(value) );
		}
		catch ( Exception e )
		{
			return ( null );
		}
	}

	//==========================================================================================

	// Mirror network requests: /myspeed/mirror/...
	private HttpResponse doMirror ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Admin menu and pages: /myspeed/admin/..., /myspeed/mirrorwait, /myspeed/mirrorproblem
	private HttpResponse doAdmin ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Remote agents admin: /myspeed/admin/agents...
	private HttpResponse doAgentsAdmin ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Alerts, email and SNMP templates, SQL configs admin
	private HttpResponse doAlertsAdmin ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Publications admin: /myspeed/admin/publications...
	private HttpResponse doPublicationsAdmin ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Satellite servers admin: /myspeed/admin/satellites (list, add), .../edit (options, disabled plugins,
	// override URL), .../delete, and .../satellite.ini (the file a satellite needs to find its master)
	private HttpResponse doSatellitesAdmin ( String path ) throws IOException
	{
		// The satellite right (which the public user holds too) and an admin right
		if ( !isAuthorised(User.AUTH_SATELLITE) || !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYGENERAL) )
			return ( loginRedirect() );
		SatelliteServer ss = Boot.getSatelliteServers(false).getSatelliteServer(m_params.get("id", ""));
		if ( path.equals("/myspeed/admin/satellites/satellite.ini") )
		{
			String host = getHeader("Host");
			if ( host == null )
				host = m_server.getBindAddress() + ":" + m_server.getBindPort();
			return ( ss == null ? null : new HttpResponse(200, "application/octet-stream",
			                                              "host=" + host + "\r\nssid=" + ss.getId() + "\r\n") );
		}
		if ( path.equals("/myspeed/admin/satellites/edit") && !"POST".equals(m_method) )
			return ( ss == null ? null : satelliteEditPage(ss) );
		if ( "POST".equals(m_method) && ( path.equals("/myspeed/admin/satellites/add")
		        || path.equals("/myspeed/admin/satellites/delete") || path.equals("/myspeed/admin/satellites/edit") ) )
		{
			SatelliteServers servers = Boot.getSatelliteServers(true);
			if ( path.endsWith("/add") )
				servers.addSatelliteServer(new SatelliteServer(Util.makeNewId(), m_params.get("name", "").trim()));
			else if ( path.endsWith("/delete") )
				servers.deleteSatelliteServer(m_params.get("id", ""));
			else if ( ( ss = servers.getSatelliteServer(m_params.get("id", "")) ) == null )
				return ( null );
			else
				satelliteEdit(ss);
			ISharedConfig.SaveStatus status = servers.save(getSession(), "/myspeed/admin/satellites", "/myspeed/admin/satellites");
			return ( redirect(status.redirect) );
		}
		if ( !path.equals("/myspeed/admin/satellites") )
			return ( null );

		StringBuffer rows = new StringBuffer();
		SatelliteServer[] all = Boot.getSatelliteServers(false).getSatelliteServers();
		for ( int i = 0; i < all.length; i++ )
		{
			String id = all[i].getId(), status = satelliteValue(all[i].getProperty("status"));
			rows.append("<tr><td>" + HTML.xsssafe(all[i].getFriendlyName(), "txt") + "</td><td>" + id + "</td><td>"
			            + ( all[i].isConnected() ? "yes" : all[i].hasEverConnected() ? "no" : "never" ) + "</td><td>"
			            + HTML.xsssafe(status == null ? "" : status, "txt") + "</td><td>"
			            + HTML.xsssafe(all[i].getServerURL() == null ? "" : all[i].getServerURL(), "txt") + "</td><td>"
			            + HTML.xsssafe(all[i].getOverrideURL() == null ? "" : all[i].getOverrideURL(), "txt") + "</td><td>"
			            + "<a href=\"/myspeed/admin/satellites/edit?id=" + id + "\">Edit</a> "
			            + "<a href=\"/myspeed/admin/satellites/satellite.ini?id=" + id + "\">satellite.ini</a> "
			            + "<form method=\"post\" action=\"/myspeed/admin/satellites/delete\"><input type=\"hidden\" name=\"id\" value=\""
			            + id + "\"><input type=\"submit\" value=\"Delete\"></form></td></tr>\r\n");
		}
		return ( template("admin_satellites.html", new String[] { "SATELLITES" }, new String[] { rows.toString() }) );
	}

	// The option names of the satellite's config form (those that PriraVik.setConfig reads)
	private static final String[] SATELLITE_OPTIONS = { "httpaddress", "httpport", "searchports", "maxthreads", "rootredirect",
	        "enforcedelay", "throttledelay", "enforceradelay", "throttleradelay", "limitusers", "limitnumtests", "limitnumtime",
	        "limitnumperiod", "timezone", "domains", "proxyheaders" };

	// The edit page: the config form is filled from the substitutions the satellite reported when it checked in
	private HttpResponse satelliteEditPage ( SatelliteServer ss )
	{
		java.util.Hashtable props = ss.getProperties();
		boolean bReported = props.get("BINDPORT") != null;
		StringBuffer plugins = new StringBuffer();
		IPlugin[] ps = Boot.getPlugins().getPlugins();
		String disabled = "," + ss.getDisabledPlugins() + ",";
		for ( int i = 0; ps != null && i < ps.length; i++ )
			plugins.append("<p><input type=\"checkbox\" name=\"disable_" + ps[i].getName() + "\" value=\"yes\""
			               + ( disabled.indexOf("," + ps[i].getName() + ",") >= 0 ? " checked" : "" ) + "> Disable "
			               + ps[i].getName() + " (" + HTML.xsssafe(ps[i].getDisplayName(), "txt") + ")</p>\r\n");
		StringBuffer other = new StringBuffer();
		java.util.Hashtable options = ss.getOptions(false);
		for ( java.util.Enumeration e = options.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			if ( java.util.Arrays.asList(SATELLITE_OPTIONS).indexOf(key) < 0 )
				other.append(key + "=" + options.get(key) + "\r\n");
		}
		Vector keys = new Vector(), values = new Vector();
		for ( java.util.Enumeration e = props.keys(); e.hasMoreElements(); )
		{
			String key = (String)e.nextElement();
			keys.addElement(key);
			values.addElement(satelliteValue((String)props.get(key)));
		}
		String[][] kv = { { "ID", ss.getId() }, { "NAME", ss.getFriendlyName() }, { "SERVERURL", ss.getServerURL() },
		                  { "OVERRIDEURL", ss.getOverrideURL() }, { "PLUGINS", plugins.toString() }, { "OTHEROPTIONS", other.toString() },
		                  { "OPTIONSSTART", bReported ? "" : "<p>Its options can be set once it has checked in.</p><!--" },
		                  { "OPTIONSEND", bReported ? "" : "-->" } };
		for ( int i = 0; i < kv.length; i++ )
		{
			keys.addElement(kv[i][0]);
			values.addElement(kv[i][1] == null ? "" : kv[i][1]);
		}
		return ( template("admin_satellites_edit.html", (String[])keys.toArray(new String[0]), (String[])values.toArray(new String[0])) );
	}

	// Applies the edit form: override URL, disabled plugins and (when the form held them) the options
	private void satelliteEdit ( SatelliteServer ss )
	{
		String url = m_params.get("overrideurl", "").trim();
		ss.setOverrideURL(url.length() == 0 ? null : url);
		String disabled = "";
		IPlugin[] ps = Boot.getPlugins().getPlugins();
		for ( int i = 0; ps != null && i < ps.length; i++ )
			if ( m_params.get("disable_" + ps[i].getName()) != null )
				disabled += ( disabled.length() > 0 ? "," : "" ) + ps[i].getName();
		ss.setDisabledPlugins(disabled);
		if ( m_params.get("options") == null )
			return;

		// Line breaks (the lists in text areas) are kept as '+', the form PriraVik.setConfig stores them in
		KeyValueLine kvl = new KeyValueLine(m_params.get("otheroptions", ""), "\r\n");
		for ( int i = 0; i < SATELLITE_OPTIONS.length; i++ )
		{
			String value = m_params.get(SATELLITE_OPTIONS[i]);
			if ( value != null )
				kvl.set(SATELLITE_OPTIONS[i], Util.replace(Util.replace(value.trim(), "\r\n", "+"), "\n", "+"));
		}
		ss.setOptions(kvl);
	}

	//==========================================================================================

	// Mirror network admin: /myspeed/admin/mirror...
	private HttpResponse doMirrorAdmin ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Fills a template from www/templates
	private HttpResponse template ( String name, String[] keys, String[] values )
	{
		String s = HTML.getTemplate(this, name, keys, values);
		return ( s == null ? null : new HttpResponse(200, "text/html", s) );
	}

	// Sends a file from the www folder; the data.bin download is counted as usage
	private HttpResponse sendFile ( File file ) throws IOException
	{
		if ( file == null )
			return ( null );
		if ( file.isDirectory() )
			file = new File(file, "index.html");
		if ( !file.isFile() || !file.getCanonicalPath().startsWith(Boot.wwwDir().getCanonicalPath()) )
			return ( null );
		boolean bDataBin = file.getName().equals("data.bin");
		if ( bDataBin )
			Boot.getUDB().newDownloadStarted();
		HttpResponse r = new HttpResponse(200, PriraVik.mimeType(file), Util.readFile(file.toString()));
		if ( bDataBin )
			Boot.getUDB().addDownloadBytes(r.responseData.length);
		return ( r );
	}

	private void writeResponse ( HttpResponse r ) throws IOException
	{
		byte[] data = r.responseData == null ? new byte[0] : r.responseData;
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP/1.1 " + r.responseCode + " " + reason(r.responseCode) + "\r\n");
		sb.append("Date: " + new Date().toGMTString() + "\r\n");
		sb.append("Server: " + Boot.appFamily() + "\r\n");
		sb.append("Content-Type: " + ( r.responseContentType == null ? "text/html" : r.responseContentType ) + "\r\n");
		sb.append("Content-Length: " + data.length + "\r\n");
		sb.append("Cache-Control: no-cache\r\n");
		if ( m_location != null )
			sb.append("Location: " + m_location + "\r\n");
		if ( m_bNewSession && m_session != null && m_cookie == null )
		{
			GlobalSettings gs = Boot.getGlobalSettings(false);
			m_cookie = SESSION_COOKIE + "=" + m_session.lUID + "; Path=/" + ( gs.isCookieHttpOnly() ? "; HttpOnly" : "" )
			           + ( gs.isCookieSetSecure() ? "; Secure" : "" );
		}
		if ( m_cookie != null )
			sb.append("Set-Cookie: " + m_cookie + "\r\n");
		sb.append("Connection: " + ( m_bKeepAlive ? "keep-alive" : "close" ) + "\r\n\r\n");
		m_out.write(sb.toString().getBytes("ISO-8859-1"));
		if ( !"HEAD".equals(m_method) )
			m_out.write(data);
		r.bytesWritten = data.length;
	}

	private static String reason ( int code )
	{
		switch ( code )
		{
			case 200: return ( "OK" );
			case 302: return ( "Found" );
			case 403: return ( "Forbidden" );
			case 404: return ( "Not Found" );
			case 500: return ( "Internal Server Error" );
			default: return ( "Status" );
		}
	}
}

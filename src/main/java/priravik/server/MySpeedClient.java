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
			User user = users.getUser(username);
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

	// Satellite server requests: /myspeed/satellite/...
	private HttpResponse doSatellite ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Mirror network requests: /myspeed/mirror/...
	private HttpResponse doMirror ( String path ) throws IOException
	{
		if ( !isAuthorised(User.AUTH_MIRROR) )
			return ( loginRedirect() );
		String cmd = path.substring("/myspeed/mirror/".length());
		SharedConfig sc = Boot.getSharedConfig();
		Machines machines = Boot.getMachines();
		Database db = Boot.getDatabase();
		boolean bMaster = INI.isMirrorActive() && INI.isMirrorThisServerMaster();
		boolean bSlave = INI.isMirrorActive() && !INI.isMirrorThisServerMaster();
		String pass = INI.getMirrorPassword();
		boolean bPassOK = ( pass != null && SHA.compute(pass).equals(m_params.get(cmd.equals("checkconnect") ? "password" : "pass")) );
		String notMaster = "status=error\r\nerror=E_NOTMASTER\r\nerrordesc=The server at " + getHeader("Host")
		                   + " is not the master of a mirror network\r\n";
		String denied = "status=error\r\nerror=E_ACCESSDENIED\r\nerrordesc=The mirror password is not correct\r\n";

		// a server checks that it can reach this one (and, with connectback, that this one can reach it)
		if ( cmd.equals("checkconnect") )
		{
			if ( "yes".equals(m_params.get("requiremaster")) && !bMaster )
				return ( mirrorText(notMaster) );
			if ( !bPassOK )
				return ( mirrorText(denied) );
			if ( "yes".equals(m_params.get("connectback")) )
			{
				String back = m_ip + ":" + m_params.get("port", "80");
				String error = Machines.checkMachineConnect(back, pass, false).get("error", "");
				if ( error.equals("E_CONNECTFAIL") || error.equals("E_ACCESSDENIED") )
					return ( mirrorText("status=error\r\nerror=E_CONNECTBACK\r\nerrordesc=The server at " + getHeader("Host")
					                    + " could not connect back to " + back + "\r\n") );
			}
			return ( mirrorText("status=ok\r\nserverid=" + INI.getServerSerialNumber() + "\r\nname=" + Util.getLocalMachineName() + "\r\n") );
		}
		// a server joins or leaves this master's network
		if ( cmd.equals("join") || cmd.equals("leave") )
		{
			if ( cmd.equals("join") && !bMaster )
				return ( mirrorText(notMaster) );
			if ( !bPassOK )
				return ( mirrorText(denied) );
			long id = Util.parseLong(m_params.get("serverid"), 0);
			if ( cmd.equals("join") )
			{
				Machine m = machines.createMachine(id, m_ip + ":" + m_params.get("port", "80"));
				m.setName(m_params.get("name", "-"));
				m.setMirrorType((byte)Util.parseInt(m_params.get("mirrortype"), 0));
				m.setLast();
				Boot.appLog("Mirror: server " + m.getAddress() + " joined the mirror network");
			}
			else if ( machines.deleteMachine(id) )
				Boot.appLog("Mirror: server " + m_ip + " left the mirror network");
			machines.save();
			return ( mirrorText("status=ok\r\n") );
		}
		// the master's list of shared files, and the changes to one of them
		if ( cmd.equals("filelist") )
			return ( mirrorText(sc.getFileList((byte)Util.parseInt(m_params.get("type"), 0))) );
		if ( cmd.equals("getchanges") )
		{
			String file = m_params.get("file", "");
			int nVer = sc.getFileVersion(file);
			if ( nVer < 0 )
				return ( mirrorText("status=error;error=Unknown mirror file " + file + "\r\n") );
			int nSince = Util.parseInt(m_params.get("sinceversion"), 0);
			if ( nSince == nVer && Util.parseInt(m_params.get("crc"), 0) == sc.getFileCRC(file) )
				return ( mirrorText("status=ok\r\n") );
			return ( mirrorUpdate(FileVersionDatabase.getChanges(file, nSince)) );
		}
		// a mirror posts a change to the master, which applies it and passes it on
		if ( cmd.equals("postchanges") )
		{
			FileChangeSpec spec = FileChangeSpec.toFileChangeSpec(m_body);
			if ( !bMaster )
				return ( mirrorText("status=error;error=This server is not the master of the mirror network\r\n") );
			if ( spec == null || sc.getFileVersion(spec.mirrorFilename) < 0 )
				return ( mirrorText("status=error;error=Unknown mirror file " + ( spec == null ? "" : spec.mirrorFilename ) + "\r\n") );
			int nBase = spec.nNewVer;
			FileChangeSpec done = sc.checkAndApplyFileChange(spec);
			if ( done != null )
				return ( mirrorText("status=ok;newver=" + done.nNewVer + "\r\n") );
			return ( mirrorUpdate(FileVersionDatabase.getChanges(spec.mirrorFilename, nBase)) );
		}
		// the master pushes a changed file, or tells of new database records
		if ( cmd.equals("pushfile") || cmd.equals("pushdatabase") )
		{
			if ( !bSlave )
				return ( mirrorText("status=error\r\n") );
			FileChangeSpec spec = cmd.equals("pushfile") ? FileChangeSpec.toFileChangeSpec(m_body) : null;
			if ( spec != null && sc.getFileVersion(spec.mirrorFilename) >= 0 )
				sc.applyUpdateSpec(spec, true);
			sc.pokeUpdateThread();
			return ( mirrorText("status=ok\r\n") );
		}
		// the master's database: version changes, records, and the version of a record
		if ( cmd.equals("getdbchanges") )
		{
			VersionFileRecord[] v = db.getVersionFile().getVersionChangesSince(Util.parseLong(m_params.get("sincever"), 0));
			if ( v == null )
				return ( mirrorText("status=error\r\n") );
			StringBuffer sb = new StringBuffer("status=ok\r\n");
			for ( int i = 0; i < v.length; i++ )
				if ( v[i] != null )
					sb.append(v[i].lVersion + "\t" + v[i].lRecordId + "\t" + v[i].nServerId + "\t" + v[i].lTime + "\r\n");
			return ( mirrorText(sb.toString()) );
		}
		long lRecordId = Util.parseLong(m_params.get("recordid"), 0);
		int nServerId = Util.parseInt(m_params.get("serverid"), 0);
		long lTime = Util.parseLong(m_params.get("time"), 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ( cmd.equals("getdbrecord") )
			writeMirrorRecord(out, db, db.getMasterFile().getRecord(lTime, lRecordId, nServerId));
		else if ( cmd.equals("getdbrecords") )
		{
			MasterFileRecord[] records = db.getMasterFile().readLines(Util.parseLong(m_params.get("timefrom"), 0),
			                                                          Util.parseLong(m_params.get("timeto"), System.currentTimeMillis()));
			for ( int i = 0; records != null && i < records.length; i++ )
				writeMirrorRecord(out, db, records[i]);
		}
		else if ( cmd.equals("getdbversion") )
			new java.io.DataOutputStream(out).writeLong(db.getVersionFile().getVersionOf(lTime, lRecordId, nServerId));
		else
			return ( null );
		return ( new HttpResponse(200, "application/octet-stream", out.toByteArray()) );
	}

	private static HttpResponse mirrorText ( String s )
	{
		return ( new HttpResponse(200, "text/plain", s) );
	}

	// "status=update" and the change specs, as SharedConfig reads them
	private static HttpResponse mirrorUpdate ( byte[] changes ) throws IOException
	{
		if ( changes == null )
			return ( mirrorText("status=error;error=The changes could not be read\r\n") );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("status=update\r\n".getBytes("ISO-8859-1"));
		out.write(changes);
		return ( new HttpResponse(200, "application/octet-stream", out.toByteArray()) );
	}

	// One database record as SharedDatabase reads it: "master=,plugin=,detail=" lengths, then the three parts
	private static void writeMirrorRecord ( ByteArrayOutputStream out, Database db, MasterFileRecord m ) throws IOException
	{
		byte[] master = ( m == null ) ? null : MasterFileRecord.toBytes(m);
		IPlugin plugin = ( m == null ) ? null : Boot.getPlugins().getPlugin(m.nPluginId);
		PluginFile pf = ( plugin == null ) ? null : db.getPluginFileFor(plugin.getName());
		String line = ( pf == null ) ? null : pf.readLine(m.lTime, m.lIndex);
		byte[] plugindata = ( line == null ) ? null : line.getBytes();
		byte[] detail = ( m == null ) ? null : db.getDetailFile(m.lRecordId, m.nServerId).getFileBytes();
		out.write(( "master=" + ( master == null ? 0 : master.length ) + ",plugin=" + ( plugindata == null ? 0 : plugindata.length )
		            + ",detail=" + ( detail == null ? 0 : detail.length ) + "\r\n" ).getBytes("ISO-8859-1"));
		if ( master != null )
			out.write(master);
		if ( plugindata != null )
			out.write(plugindata);
		if ( detail != null )
			out.write(detail);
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

	// Satellite servers admin: /myspeed/admin/satellites...
	private HttpResponse doSatellitesAdmin ( String path ) throws IOException
	{
		return ( null );
	}

	//==========================================================================================

	// Mirror network admin: /myspeed/admin/mirror...
	private HttpResponse doMirrorAdmin ( String path ) throws IOException
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL) )
			return ( loginRedirect() );
		if ( !path.equals("/myspeed/admin/mirror") )
			return ( null );
		SharedConfig sc = Boot.getSharedConfig();
		Machines machines = Boot.getMachines();
		String action = "POST".equals(m_method) ? m_params.get("action", "") : "";
		String address = m_params.get("address", "").trim();
		if ( address.indexOf("://") >= 0 )
			address = address.substring(address.indexOf("://") + 3);
		if ( address.indexOf('/') > 0 )
			address = address.substring(0, address.indexOf('/'));
		String password = m_params.get("password", "");
		String message = "";

		if ( ( action.equals("join") || action.equals("master") ) && INI.isMirrorActive() )
			message = "This server is already in a mirror network. Please leave it first.";
		else if ( ( action.equals("join") || action.equals("master") ) && password.length() == 0 )
			message = "Please enter the mirror password.";
		else if ( action.equals("check") || action.equals("join") )
		{
			KeyValueLine result = Machines.checkMachineConnect(address, password, true);
			if ( !"ok".equals(result.get("status")) )
				message = "Error " + result.get("error", "") + ": " + result.get("errordesc", "");
			else if ( action.equals("check") )
				message = "The server at " + address + " (" + result.get("name", "") + ") is the master of a mirror network and can be joined.";
			else
			{
				byte type = (byte)Util.parseInt(m_params.get("type"), Machine.MIRROR_FILES | Machine.MIRROR_DATABASE);
				String error = Machines.joinMirrorNetwork(address, password, type);
				if ( error != null )
					message = "Could not join the mirror network: " + error;
				else
				{
					machines.setMirrorMaster(Util.parseLong(result.get("serverid"), 0), address, result.get("name", "-"));
					INI.setMirrorPassword(password);
					INI.setMirrorType(type);
					INI.setMirrorThisServerMaster(false);
					INI.setMirrorActive(true);
					sc.pokeUpdateThread();
					message = "This server has joined the mirror network of " + address + ".";
				}
			}
		}
		else if ( action.equals("master") )
		{
			INI.setMirrorPassword(password);
			INI.setMirrorType(Machine.MIRROR_FILES | Machine.MIRROR_DATABASE);
			INI.setMirrorThisServerMaster(true);
			INI.setMirrorActive(true);
			sc.updateSettingsFromHooks();
			message = "This server is now the master of a mirror network.";
		}
		else if ( action.equals("leave") )
		{
			String error = machines.leaveMirrorNetwork();
			if ( error != null )
				message = "Could not leave the mirror network: " + error;
			else
			{
				Machine master = machines.getMasterMachine();
				if ( master != null && !INI.isMirrorThisServerMaster() )
					machines.deleteMachine(master.getId());
				machines.save();
				INI.setMirrorActive(false);
				INI.setMirrorThisServerMaster(false);
				sc.stopUpdateThread();
				message = "This server has left the mirror network.";
			}
		}
		else if ( action.equals("delete") )
		{
			machines.deleteMachine(Util.parseLong(m_params.get("id"), 0));
			machines.save();
			message = "The machine has been deleted.";
		}

		String status;
		Machine master = machines.getMasterMachine();
		String types = ( INI.getMirrorType() & Machine.MIRROR_DATABASE ) != 0 ? "configuration and database" : "configuration";
		if ( !INI.isMirrorActive() )
			status = "Not in a mirror network.";
		else if ( INI.isMirrorThisServerMaster() )
			status = "Master of a mirror network (" + types + ").";
		else
			status = "Mirror of the master at " + ( master == null ? "?" : master.getAddress() ) + " (" + types + ").";
		StringBuffer rows = new StringBuffer();
		Machine[] list = machines.getMachines();
		for ( int i = 0; list != null && i < list.length; i++ )
			rows.append("<tr><td>" + HTML.xsssafe(list[i].getName(), "txt") + "</td><td>" + HTML.xsssafe(list[i].getAddress(), "txt")
			            + "</td><td>" + list[i].getMirrorTypeString() + "</td><td>" + list[i].getDatabaseId() + "</td><td>"
			            + list[i].convertToDaysHrsMins(list[i].getLast()) + "</td><td><form method=\"post\" action=\"/myspeed/admin/mirror\">"
			            + "<input type=\"hidden\" name=\"action\" value=\"delete\"><input type=\"hidden\" name=\"id\" value=\""
			            + list[i].getId() + "\"><input type=\"submit\" value=\"Delete\"></form></td></tr>\n");
		return ( template("admin_mirror.html", new String[] { "MESSAGE", "STATUS", "MACHINES", "ADDRESS" },
		                  new String[] { message, status, rows.toString(), address }) );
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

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
	private long         m_lBodyStart;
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
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		m_lBodyStart = System.currentTimeMillis();
		for ( int n = 0, r; n < len; n += r )
		{
			if ( ( r = m_in.read(buf, 0, Math.min(buf.length, len - n)) ) < 0 )
				return ( false );
			body.write(buf, 0, r);
		}
		m_body = body.toByteArray();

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
		if ( path.startsWith("/myspeed/admin/acts") )
			return ( doACTsAdmin(path) );
		if ( path.startsWith("/myspeed/admin/status") )
			return ( doStatusAdmin(path) );
		if ( path.equals("/myspeed/admin") || path.startsWith("/myspeed/admin/")
		        || path.equals("/myspeed/mirrorwait") || path.equals("/myspeed/mirrorproblem") )
			return ( doAdmin(path) );

		Publications publications = Boot.getPublications(false);
		Publication publication = ( publications == null ) ? null : publications.getPublicationAtURL(path);
		if ( publication == null )
			publication = getLegacyPublication(path);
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
				if ( page.length() == 0 || !page.startsWith("/") || page.startsWith("//") || page.startsWith("/\\")
				        || page.indexOf('\r') >= 0 || page.indexOf('\n') >= 0 )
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
		// agents use the server as the public user (or the user the ACL gives their address): it needs the right
		if ( !isAuthorised(User.AUTH_RA) )
			return ( new HttpResponse(403, "text/plain", "accessdenied") );
		if ( path.equals("/myspeed/monitor/gotresponse") )
			return ( agentGotResponse() );
		if ( path.equals("/myspeed/rta/plugin") )
		{
			// the agent half of a plugin, shipped in its .mcsplugin as rta/<name>.jar
			IPlugin plugin = Boot.getPlugins().getPlugin(m_params.get("plugin", ""));
			File jar = ( plugin == null || !plugin.isEnabled() ) ? null : agentPluginJar(plugin);
			return ( jar == null || !jar.isFile() ? null : new HttpResponse(200, "application/octet-stream", Util.readFile(jar.toString())) );
		}

		AgentInstances instances = Boot.getAgentInstances(false);
		AgentInstance inst = instances.getInstance(m_params.get("instanceid", ""));
		Agent agent = ( inst == null ) ? null : Boot.getAgents(false).getAgent(inst.getRTAId());
		if ( agent == null )
			return ( new HttpResponse(403, "text/plain", "accessdenied") );
		if ( path.equals("/myspeed/rta/sig") )	// the URL in the identity text that GetSignatureDialog is given
			return ( new HttpResponse(200, "text/plain", inst.getExeSignature(agentServerAddress())) );
		if ( path.equals("/myspeed/rta/logout") )
		{
			inst.disconnected(false);
			return ( new HttpResponse(200, "text/plain", "ok") );
		}
		if ( path.equals("/myspeed/rta/upgrade") )
		{
			byte[] exe = Agents.RTABINARYFILE.isFile() ? inst.getSignedExe(agentServerAddress()) : null;
			return ( exe == null ? null : new HttpResponse(200, "application/octet-stream", exe) );
		}
		if ( !path.equals("/myspeed/rta/tasks") )
			return ( null );

		if ( inst.isUninstall() )
		{
			inst.connected(m_ip, true);
			return ( new HttpResponse(200, "text/plain", "uninstall\r\n") );
		}
		// the server's own agent is not counted; another needs the licence and a free place
		boolean bLocal = inst.getType() == AgentInstance.TYPE_LOCALSERVER;
		if ( !bLocal && ( !Boot.isLicenseRemoteAgents() || ( inst.getLastConnectionTime() == 0
		        && instances.getNumConnectedInstances() >= Boot.getLicenseNumRATests() ) ) )
			return ( new HttpResponse(200, "text/plain", "unlicensed\r\n") );

		inst.connected(m_ip, false);
		String machine = m_params.get("machinename");
		if ( machine != null && !machine.equals(inst.getMachineName()) )
		{
			inst.setMachineName(machine);
			AgentInstances save = Boot.getAgentInstances(true);
			AgentInstance saveInst = save.getInstance(inst.getInstanceId());
			if ( saveInst != null )
			{
				saveInst.setMachineName(machine);
				save.save(null, null, null);
			}
		}
		int version = (int)m_params.get("version", -1L);
		if ( version > 0 && Boot.getAgents(false).getBinaryVersion() > version )
			return ( new HttpResponse(200, "text/plain", "upgrade\r\n") );

		// plugin=hash of the agent half (rta/<name>.jar) of every plugin that has one: the agent checks its download against it
		StringBuffer plugins = new StringBuffer();
		IPlugin[] all = Boot.getPlugins().getPlugins();
		for ( int i = 0; all != null && i < all.length; i++ )
			if ( all[i].isEnabled() && agentPluginJar(all[i]).isFile() )
				plugins.append(plugins.length() > 0 ? "," : "").append(all[i].getName()).append('=').append(SHA.compute(Util.readFile(agentPluginJar(all[i]).toString())));
		return ( new HttpResponse(200, "text/plain", "tasks=" + agent.toWebString(inst.getInstanceId(), Boot.getLicenseNumRATests())
		                          + "\r\nplugins=" + plugins + "\r\n") );
	}

	private static File agentPluginJar ( IPlugin plugin )
	{
		return ( new File(plugin.getDirectory(), "rta/" + plugin.getName() + ".jar") );
	}

	// host:port of this server as the client reached it
	private String agentServerAddress ()
	{
		String host = getHeader("Host");
		return ( host != null && host.length() > 0 ? host : m_server.getBindAddress() + ":" + m_server.getBindPort() );
	}

	// A monitor sample from an agent plugin test (RTAPluginTest.sendToEngine):
	// ?time=<ms>&type=<MonitorManager.TYPE...>&nums=<n,n,...>&instance=<instance id>&testspec=<id>
	private HttpResponse agentGotResponse ()
	{
		MonitorRealtimeDataList list = MonitorManager.getMonitorRealtimeDataList();
		if ( list == null )
			return ( null );
		String instance = m_params.get("instance", ""), testspec = m_params.get("testspec", "");
		MonitorRealtimeData mrd = list.findByName(instance + "-" + testspec);
		if ( mrd == null )
		{
			mrd = new MonitorRealtimeData(instance, testspec);
			list.addEntity(mrd);
		}
		float[] nums = new float[MonitorRealtimeData.MAXFLOAT];
		StringTokenizer st = new StringTokenizer(m_params.get("nums", ""), ",");
		for ( int i = 0; i < nums.length && st.hasMoreTokens(); i++ )
			nums[i] = (float)Util.parseDouble(st.nextToken(), -1.0);
		mrd.add(m_params.get("time", System.currentTimeMillis()), (int)m_params.get("type", 0L), mrd.getName(), nums);
		return ( new HttpResponse(200, "text/plain", "ok\r\n") );
	}

	//==========================================================================================

	// Results received at /myspeed/PriraVik/report, and the database pages /myspeed/db/...
	private HttpResponse doDatabase ( String path ) throws IOException
	{
		if ( path.equals("/myspeed/PriraVik/report") )
			return ( doReceiveResult() );
		if ( path.equals("/myspeed/db/settings") )
		{
			if ( !isAuthorised(User.AUTH_ADMIN_MODIFYGENERAL) )
				return ( loginRedirect() );
			return ( doDatabaseSettings() );
		}
		if ( !isAuthorised(User.AUTH_DATABASE) )
			return ( loginRedirect() );
		if ( path.equals("/myspeed/db/reports") )
			return ( doReportList() );
		if ( path.equals("/myspeed/db/runtemplate") )
			return ( doRunTemplate() );
		if ( path.equals("/myspeed/db/report") )
			return ( doRecordDetail() );
		return ( null );
	}

	// A test result posted by a remote agent (sid=rta.<instance id>, no access key) or forwarded by another
	// server's DatabaseForwardResults (with accesskey=SHA(pass)); answered in key=value lines
	private HttpResponse doReceiveResult ()
	{
		String raw = ( m_body.length > 0 ) ? new String(m_body, 0, m_body.length) : m_query;
		String key = m_params.get("accesskey");
		boolean bAgent = ( key == null && m_params.get("sid", "").startsWith("rta.") );
		String answer;
		if ( !bAgent && !SHA.compute(Boot.getGlobalSettings(false).getDatabasePostPass()).equals(key) )
			answer = "error=wrongpass";
		else
		{
			long lSerial = m_params.get("serverserial", 0L);
			int nServerId = (int)( lSerial & 0x7fff );
			nServerId = ( lSerial != 0 && nServerId == 0 ) ? 1 : nServerId;
			long lRecordId = ( nServerId > 0 ) ? m_params.get("recordid", 0L) : 0L;
			long lTime = System.currentTimeMillis();
			PluginTest pt = PluginTest.fromNetString(lTime, m_params.get("ip", m_ip), m_params.get("testto"), m_params, raw, true);
			if ( pt == null )
				answer = "error=badresult";
			else
			{
				Database db = Boot.getDatabase();
				long[] ids = pt.save(db, lRecordId, nServerId, m_params.get("isp"), m_params.get("hostname"),
				                     m_params.get("testto"), m_params.get("cc"));
				DetailFile df = null;
				for ( java.util.Enumeration e = m_params.keys(); e.hasMoreElements(); )
				{
					String k = (String)e.nextElement();
					if ( k.startsWith("detail.") && k.length() > 7 )
					{
						if ( df == null )
						{
							df = db.getDetailFile(ids[0], nServerId);
							df.setDate(m_params.get("utctime", lTime));
						}
						df.setKey(k.substring(7), m_params.get(k));
					}
				}
				if ( df != null )
					df.save();
				RunReportTemplate.clearCache();
				answer = "recordid=" + ids[0] + ( nServerId > 0 ? "." + nServerId : "" ) + "\r\ntestid=" + ids[1];
			}
		}
		IforwardAudit.appIforwardAudit(new Date().toGMTString() + " " + m_ip + " " + answer.replace("\r\n", " ")
		                               + " " + ( raw.length() > 500 ? raw.substring(0, 500) : raw ));
		return ( new HttpResponse(200, "text/plain", answer + "\r\n") );
	}

	// The database settings: the post pass, forwarding to another server, days kept, and the cleanup
	private HttpResponse doDatabaseSettings ()
	{
		if ( "POST".equals(m_method) && m_params.get("cleanup") != null )
		{
			Boot.getDatabase().cleanupNow();
			RunReportTemplate.clearCache();
			return ( redirect("/myspeed/db/settings") );
		}
		if ( "POST".equals(m_method) )
		{
			GlobalSettings gs = Boot.getGlobalSettings(true);
			String server = m_params.get("forwardserver", "").trim();
			gs.setDatabasePostPass(m_params.get("postpass", ""));
			gs.setDatabaseForwardServer(server.length() == 0 ? null : server);
			gs.setDatabaseForwardServerPass(m_params.get("forwardpass", ""));
			gs.setDatabaseForwardCacheMaxMB((int)m_params.get("forwardcachemb", 50L));
			gs.setDatabaseDays((int)m_params.get("days", -1L));
			gs.setDatabaseDetailDays((int)m_params.get("detaildays", -1L));
			return ( redirect(gs.save(getSession(), "/myspeed/db/settings", "/myspeed/db/settings").redirect) );
		}
		GlobalSettings gs = Boot.getGlobalSettings(false);
		String server = gs.getDatabaseForwardServer();
		String pass = gs.getDatabaseForwardServerPass();
		return ( template("db_settings.html",
		                  new String[] { "POSTPASS", "FORWARDSERVER", "FORWARDPASS", "FORWARDCACHEMB", "DAYS", "DETAILDAYS", "CLEANUP" },
		                  new String[] { gs.getDatabasePostPass(), server == null ? "" : server, pass == null ? "" : pass,
		                                 "" + gs.getDatabaseForwardCacheMaxMB(), "" + gs.getDatabaseDays(), "" + gs.getDatabaseDetailDays(),
		                                 Boot.getDatabase().isCleaningUp() ? "running" : "not running" }) );
	}

	// The report list (built-in and saved templates); a POST creates a template, saved or temporary
	private HttpResponse doReportList ()
	{
		ReportTemplates rts = Boot.getReportTemplates(false);
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		String error = "";
		if ( "POST".equals(m_method) )
		{
			String adv = m_params.get(ReportTemplate.PARAM_ADV, "").trim();
			error = ( adv.length() == 0 ) ? null : SearchExpression.validate(adv);
			if ( error == null )
			{
				boolean bSave = "yes".equals(m_params.get("save"));
				ReportTemplate t = new ReportTemplate(bSave ? ReportTemplates.getNextId() : ReportTemplates.getNextTempId());
				t.setFriendlyName(m_params.get("name", "").trim().length() == 0 ? "Report" : m_params.get("name").trim());
				t.setDescription(m_params.get("desc", ""));
				String[] filters = { ReportTemplate.PARAM_IP, ReportTemplate.PARAM_DNS, ReportTemplate.PARAM_SID,
				                     ReportTemplate.PARAM_TESTTO, ReportTemplate.PARAM_ADV };
				for ( int i = 0; i < filters.length; i++ )
					if ( m_params.get(filters[i], "").trim().length() > 0 )
						t.addParam(filters[i], m_params.get(filters[i]).trim());
				boolean bAny = false;
				for ( int i = 0; i < plugins.length; i++ )
					bAny |= "yes".equals(m_params.get("plugin_" + plugins[i].getName()));
				for ( int i = 0; i < plugins.length; i++ )
					if ( !bAny || "yes".equals(m_params.get("plugin_" + plugins[i].getName())) )
					{
						String fields = ":";
						DatabaseField[] df = plugins[i].getAllDatabaseFields();
						for ( int j = 0; df != null && j < df.length; j++ )
							fields += df[j].iname + ":";
						t.addParam(plugins[i].getName(), fields);
					}
				if ( !bSave )
				{
					rts.addTemplate(t);
					return ( redirect("/myspeed/db/runtemplate?id=" + t.getTemplateId()) );
				}
				ReportTemplates clone = Boot.getReportTemplates(true);
				clone.addTemplate(t);
				return ( redirect(clone.save(getSession(), "/myspeed/db/reports", "/myspeed/db/reports").redirect) );
			}
		}
		Vector list = new Vector();
		list.addElement(rts.getTemplate(0));
		for ( int i = 0; i < plugins.length; i++ )
			list.addElement(rts.getTemplate(-plugins[i].getDatabaseMask()));
		ReportTemplate[] saved = rts.getTemplates();
		for ( int i = 0; i < saved.length; i++ )
			list.addElement(saved[i]);
		StringBuffer rows = new StringBuffer();
		for ( int i = 0; i < list.size(); i++ )
		{
			ReportTemplate t = (ReportTemplate)list.elementAt(i);
			if ( t != null )
				rows.append("<tr><td><a href=\"/myspeed/db/runtemplate?id=" + t.getTemplateId() + "\">"
				            + HTML.xsssafe(t.getFriendlyName(), "txt") + "</a></td><td>"
				            + HTML.xsssafe(t.getDescription(), "txt") + "</td></tr>\r\n");
		}
		StringBuffer checks = new StringBuffer();
		for ( int i = 0; i < plugins.length; i++ )
			checks.append("<input type=\"checkbox\" name=\"plugin_" + plugins[i].getName() + "\" value=\"yes\"> "
			              + HTML.xsssafe(plugins[i].getDisplayName(), "txt") + "\r\n");
		return ( template("db_reports.html", new String[] { "TEMPLATES", "PLUGINS", "ERROR" },
		                  new String[] { rows.toString(), checks.toString(), error }) );
	}

	// Runs a report template (id, default 0: all plugins) over the whole database, for one agent instance
	// (sid=<agent>/<instance>) and/or a search expression (search=)
	private HttpResponse doRunTemplate ()
	{
		int id = (int)m_params.get("id", 0L);
		ReportTemplate t = Boot.getReportTemplates(false).getTemplate(id);
		if ( t == null )
			return ( null );
		String sid = m_params.get("sid", "").trim();
		String search = m_params.get("search", "").trim();
		String expr = ( sid.length() == 0 ) ? null : "sid=" + sid;
		if ( search.length() > 0 )
			expr = ( expr == null ) ? search : "(" + expr + ") and (" + search + ")";
		String error = ( expr == null ) ? null : SearchExpression.validate(expr);
		Database db = Boot.getDatabase();
		MasterFile mf = db.getMasterFile();
		MasterFileRecord[] mfr = ( error != null ) ? new MasterFileRecord[0]
		        : RunReportTemplate.runTemplate(id, expr, mf.getFirstRecordTime(), System.currentTimeMillis());
		Vector fields = t.getUsedFields();
		int[] masks = new int[fields.size()];
		StringBuffer head = new StringBuffer("<tr><th>Record</th><th>Time</th><th>IP</th><th>SID</th><th>Test to</th>");
		for ( int i = 0; i < fields.size(); i++ )
		{
			String f = (String)fields.elementAt(i);
			IPlugin p = Boot.getPlugins().getPlugin(f.substring(0, f.indexOf('.')));
			DatabaseField df = ( p == null ) ? null : p.getDatabaseField(f.substring(f.indexOf('.') + 1));
			masks[i] = ( p == null ) ? -1 : p.getDatabaseMask();
			head.append("<th>" + HTML.xsssafe(df == null ? f : df.displayName + ( df.units == null || df.units.length() == 0 ? "" : " (" + df.units + ")" ), "txt") + "</th>");
		}
		StringBuffer rows = new StringBuffer(head + "</tr>\r\n");
		for ( int i = 0; mfr != null && i < mfr.length; i++ )
		{
			PluginTest pt = PluginTest.fromMasterFileRecord(mfr[i], db);
			rows.append("<tr><td><a href=\"" + dbField(mf, mfr[i], pt, "detaillink") + "\">" + dbField(mf, mfr[i], pt, "recordserverid")
			            + "</a></td><td>" + dbField(mf, mfr[i], pt, "time") + "</td><td>" + dbField(mf, mfr[i], pt, "ip")
			            + "</td><td>" + dbField(mf, mfr[i], pt, "sid") + "</td><td>" + dbField(mf, mfr[i], pt, "testto") + "</td>");
			for ( int j = 0; j < fields.size(); j++ )
				rows.append("<td>" + ( mfr[i].nPluginId == masks[j] ? dbField(mf, mfr[i], pt, (String)fields.elementAt(j)) : "" ) + "</td>");
			rows.append("</tr>\r\n");
		}
		return ( template("db_runtemplate.html", new String[] { "ID", "NAME", "DESCRIPTION", "SID", "SEARCH", "ERROR", "COUNT", "RECORDS" },
		                  new String[] { "" + id, t.getFriendlyName(), t.getDescription(), sid, search, error == null ? "" : error,
		                                 "" + ( mfr == null ? 0 : mfr.length ), rows.toString() }) );
	}

	// One field of a record (FieldExpression), safe for HTML
	private static String dbField ( MasterFile mf, MasterFileRecord m, PluginTest pt, String field )
	{
		return ( HTML.xsssafe(FieldExpression.evaluate("%" + field + "%", mf, m, pt, '%', true), "txt") );
	}

	// One record's detail: /myspeed/db/report?id=<record id>[.<server id>]
	private HttpResponse doRecordDetail ()
	{
		String id = m_params.get("id", "");
		int dot = id.indexOf('.');
		MasterFileRecord key = new MasterFileRecord();
		key.lRecordId = Util.parseLong(dot < 0 ? id : id.substring(0, dot), 0L);
		key.nServerId = ( dot < 0 ) ? 0 : Util.parseInt(id.substring(dot + 1), 0);
		Database db = Boot.getDatabase();
		MasterFile mf = db.getMasterFile();
		MasterFileRecord[] found = mf.searchLines(mf.readLines(mf.getFirstRecordTime(), System.currentTimeMillis() + 24 * 3600 * 1000L),
		                                          true, true, false, false, false, false, false, false, false, key);
		if ( key.lRecordId <= 0 || found == null || found.length == 0 )
			return ( null );
		MasterFileRecord m = found[0];
		PluginTest pt = PluginTest.fromMasterFileRecord(m, db);
		IPlugin p = Boot.getPlugins().getPlugin(m.nPluginId);
		StringBuffer fields = new StringBuffer();
		DatabaseField[] df = ( p == null ) ? null : p.getAllDatabaseFields();
		for ( int i = 0; df != null && i < df.length; i++ )
			fields.append("<tr><td>" + HTML.xsssafe(df[i].displayName, "txt") + "</td><td>"
			              + dbField(mf, m, pt, p.getName() + "." + df[i].iname) + " " + HTML.xsssafe(df[i].units == null ? "" : df[i].units, "txt") + "</td></tr>\r\n");
		DetailFile detail = db.getDetailFile(m.lRecordId, m.nServerId);
		String[][] subs = ( p == null ) ? null : p.getDatabaseResultSubstitutions(detail, true);
		StringBuffer result = new StringBuffer();
		for ( int i = 0; subs != null && i < subs[0].length; i++ )
			result.append("<tr><td>" + subs[0][i] + "</td><td>" + subs[1][i] + "</td></tr>\r\n");
		StringBuffer raw = new StringBuffer();
		detail.getKey("d");
		for ( java.util.Enumeration e = detail.keys(); e != null && e.hasMoreElements(); )
		{
			String k = (String)e.nextElement();
			raw.append("<tr><td>" + HTML.xsssafe(k, "txt") + "</td><td><pre>" + HTML.xsssafe(detail.getKey(k), "txt") + "</pre></td></tr>\r\n");
		}
		String[] names = { "recordserverid", "time", "ip", "dnsname", "isp", "cc", "sid", "testto", "testspecname" };
		int nSubs = ( subs == null ) ? 0 : subs[0].length;
		String[] keys = new String[names.length + 4 + nSubs];
		String[] values = new String[keys.length];
		for ( int i = 0; i < names.length; i++ )
		{
			keys[i] = names[i].toUpperCase();
			values[i] = dbField(mf, m, pt, names[i]);
		}
		keys[names.length] = "PLUGIN";
		values[names.length] = ( p == null ) ? "" : HTML.xsssafe(p.getDisplayName(), "txt");
		keys[names.length + 1] = "FIELDS";
		values[names.length + 1] = fields.toString();
		keys[names.length + 2] = "RESULT";
		values[names.length + 2] = result.toString();
		keys[names.length + 3] = "DETAIL";
		values[names.length + 3] = raw.toString();
		for ( int i = 0; i < nSubs; i++ )
		{
			keys[names.length + 4 + i] = subs[0][i];
			values[names.length + 4 + i] = subs[1][i];
		}
		return ( template("db_report.html", keys, values) );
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
		if ( path.equals("/myspeed/mirrorwait") )
			return ( adminMirrorWait() );
		if ( path.equals("/myspeed/mirrorproblem") )
			return ( adminMirrorProblem() );
		if ( path.equals("/myspeed/admin") || path.equals("/myspeed/admin/") )
			return ( adminMenu() );
		if ( path.equals("/myspeed/admin/config") )
			return ( adminConfig() );
		if ( path.equals("/myspeed/admin/serverlicensing") )
			return ( adminLicensing() );
		if ( path.equals("/myspeed/admin/users") )
			return ( adminUsers() );
		if ( path.equals("/myspeed/admin/acl") )
			return ( adminACL() );
		if ( path.equals("/myspeed/admin/ipaliases") )
			return ( adminIPAliases() );
		if ( path.equals("/myspeed/admin/plugins") )
			return ( adminPlugins() );
		return ( null );
	}

	// Any of the admin rights opens the menu and the mirror save pages
	private static final int ADMIN_ANY = User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYACT | User.AUTH_ADMIN_MODIFYALERTS
	                                     | User.AUTH_ADMIN_MODIFYGENERAL | User.AUTH_ADMIN_MODIFYREMOTES
	                                     | User.AUTH_ADMIN_MODIFYUSER | User.AUTH_ADMIN_PUBLISH;

	// The rights a user can be given on the users page
	private static final int ADMIN_RIGHTS[] = { User.AUTH_LOGIN, User.AUTH_GENERAL, User.AUTH_MAINMENU, User.AUTH_ADMIN_ALL,
	        User.AUTH_DATABASE, User.AUTH_DATABASEIPS, User.AUTH_TESTING, User.AUTH_RA, User.AUTH_ACCESSCT, User.AUTH_SATELLITE,
	        User.AUTH_MIRROR, User.AUTH_ADMIN_MODIFYUSER, User.AUTH_ADMIN_MODIFYACT, User.AUTH_ADMIN_MODIFYREMOTES,
	        User.AUTH_ADMIN_MODIFYGENERAL, User.AUTH_ADMIN_MODIFYALERTS, User.AUTH_ADMIN_PUBLISH };
	private static final String ADMIN_RIGHT_NAMES[] = { "Log in", "General", "Main menu", "Admin: all",
	        "Database", "Database: full IP addresses", "Testing", "Remote agents", "Access control (ACT)", "Satellites",
	        "Mirror", "Admin: users", "Admin: ACTs", "Admin: remote agents",
	        "Admin: general", "Admin: alerts", "Admin: publish" };

	private static String adminEsc ( String s )
	{
		return ( s == null ? "" : HTML.xsssafe(s, "fv") );
	}

	// The response to a save through ISharedConfig: its redirect, or the problem page if the local save failed
	private HttpResponse adminSaved ( ISharedConfig.SaveStatus status, String sourcePage )
	{
		if ( status != null && status.redirect != null && ( status.status != ISharedConfig.SaveStatus.STATUS_COMPLETE_ERROR
		        || status.redirect.startsWith("/myspeed/mirror") ) )
			return ( redirect(status.redirect) );
		return ( redirect("/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(sourcePage)
		                  + "&error=" + URLEncoder.encode("The change could not be saved.")) );
	}

	// /myspeed/mirrorwait?ticket=: waits for a save that another server of the mirror network coordinates
	private HttpResponse adminMirrorWait ()
	{
		if ( !isAuthorised(ADMIN_ANY) )
			return ( loginRedirect() );
		String ticket = m_params.get("ticket", "");
		Object o = ( m_session == null ) ? null : m_session.data.get(ticket);
		if ( !( o instanceof ISharedConfig.SaveStatus ) )
			return ( redirect("/myspeed/admin") );
		ISharedConfig.SaveStatus status = (ISharedConfig.SaveStatus)o;
		if ( status.status == ISharedConfig.SaveStatus.STATUS_WAIT )
			return ( template("mirror_wait.html", new String[] { "TICKET" }, new String[] { ticket }) );
		m_session.data.remove(ticket);
		String url = status.redirect;
		if ( url == null || url.startsWith("/myspeed/mirrorwait") )
			url = ( status.status == ISharedConfig.SaveStatus.STATUS_COMPLETE_OK && status.successRedir != null ) ? status.successRedir
			      : "/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(status.sourcePage == null ? "" : status.sourcePage);
		return ( redirect(url) );
	}

	// /myspeed/mirrorproblem?sourcepage=&error=: a change that the mirror network refused
	private HttpResponse adminMirrorProblem ()
	{
		if ( !isAuthorised(ADMIN_ANY) )
			return ( loginRedirect() );
		String source = m_params.get("sourcepage", "");
		String error = m_params.get("error", "Your change could not be applied to the mirror server network.");
		return ( template("mirror_problem.html", new String[] { "SOURCEPAGE", "ERROR" },
		                  new String[] { source.startsWith("/") ? source : "/myspeed/admin", error.replaceAll("<[^>]*>", "") }) );
	}

	// The default password warning of the admin user
	private static String adminPasswordWarning ()
	{
		Users users = Boot.getUsers(false);
		return ( users != null && users.isAdminDefaultPassword()
		         ? "<p style=\"color:red\">The admin user still has the default password. "
		           + "<a href=\"/myspeed/admin/users?user=admin\">Change it</a>.</p>" : "" );
	}

	// /myspeed/admin: the admin menu
	private HttpResponse adminMenu ()
	{
		if ( !isAuthorised(ADMIN_ANY) )
			return ( loginRedirect() );
		String licence = Boot.isExpired() ? "Expired" : Boot.isTrial() ? "Trial, " + Boot.getTrialDays() + " days left"
		                 : Boot.editionText();
		return ( template("admin.html", new String[] { "APPNAME", "LICENSE", "WARNING" },
		                  new String[] { Boot.appNameVerBuild(), licence, adminPasswordWarning() }) );
	}

	// /myspeed/admin/config: server config, from PriraVik.getConfigSubstitutions to PriraVik.setConfig
	private HttpResponse adminConfig ()
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYGENERAL) )
			return ( loginRedirect() );
		if ( "POST".equals(m_method) )
		{
			m_server.setConfig(m_params);
			return ( redirect("/myspeed/admin/config") );
		}
		java.util.Hashtable subs = m_server.getConfigSubstitutions();
		String keys[] = new String[subs.size()], values[] = new String[subs.size()];
		int i = 0;
		for ( java.util.Enumeration e = subs.keys(); e.hasMoreElements(); i++ )
		{
			keys[i] = (String)e.nextElement();
			values[i] = (String)subs.get(keys[i]);
		}
		String s = HTML.getTemplate(this, "admin_config.html", keys, values, new String[] { "PLUGINSCONFIG" });
		return ( s == null ? null : new HttpResponse(200, "text/html", s) );
	}

	// /myspeed/admin/serverlicensing: the licence state, and key entry
	private HttpResponse adminLicensing ()
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYGENERAL) )
			return ( loginRedirect() );
		String result = "";
		if ( "POST".equals(m_method) )
		{
			String key = m_params.get("key", "").trim();
			String error = "secondary".equals(m_params.get("which")) ? Boot.activateLicense2(key) : Boot.activateLicense1(key);
			result = ( error == null ) ? "The license key was accepted." : error;
		}
		String state = Boot.isExpired() ? "Expired" : Boot.isTrial() ? "Trial, " + Boot.getTrialDays() + " days left"
		               : Boot.getValidDays() > 999999 ? "Perpetual license" : "Licensed, " + Boot.getValidDays() + " days left";
		return ( template("admin_licensing.html", new String[] { "EDITION", "STATE", "RESULT" },
		                  new String[] { Boot.editionText(), state, result }) );
	}

	// /myspeed/admin/users: add, change and delete users
	private HttpResponse adminUsers ()
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYUSER) )
			return ( loginRedirect() );
		String src = "/myspeed/admin/users";
		String error = "";
		String name = m_params.get("username", "").trim();
		if ( "POST".equals(m_method) )
		{
			Users users = Boot.getUsers(true);
			User user = users.getUser(name);
			String pw = m_params.get("password", "");
			if ( "delete".equals(m_params.get("action")) )
			{
				if ( user == null || user.isPublic() || user.isMasterAdmin() )
					error = "This user cannot be deleted.";
				else
				{
					users.deleteUser(name);
					return ( adminSaved(users.save(getSession(), src, src), src) );
				}
			}
			else if ( name.length() == 0 || name.indexOf('=') >= 0 || name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0 )
				error = "Please enter a user name without '='.";
			else if ( user == null && pw.length() == 0 )
				error = "A new user needs a password.";
			else
			{
				if ( user == null )
					user = users.addUser(name, SHA.compute(pw));
				else if ( pw.length() > 0 && !user.isPublic() )
					user.setPasswordHash(SHA.compute(pw));
				for ( int i = 0; i < ADMIN_RIGHTS.length; i++ )
					user.setAuthorised(ADMIN_RIGHTS[i], "yes".equals(m_params.get("auth" + Integer.toHexString(ADMIN_RIGHTS[i]))));
				user.setMaxLoginAttempts(Math.max(0, Util.parseInt(m_params.get("maxfails"), 0)));
				user.setLockoutTime(Math.max(0, Util.parseInt(m_params.get("locktime"), 0)));
				String page = m_params.get("logonpage", "").trim();
				user.setLogonPage(page.length() == 0 ? null : page);
				return ( adminSaved(users.save(getSession(), src, src), src) );
			}
		}

		// The list of users, and the form filled with the chosen user
		User users[] = Boot.getUsers(false).getUsers();
		StringBuffer rows = new StringBuffer();
		for ( int i = 0; i < users.length; i++ )
		{
			String n = users[i].getUsername();
			rows.append("<tr><td><a href=\"" + src + "?user=" + adminEsc(URLEncoder.encode(n)) + "\">" + adminEsc(n) + "</a></td><td>");
			for ( int j = 0; j < ADMIN_RIGHTS.length; j++ )
				if ( users[i].isAuthorised(ADMIN_RIGHTS[j]) )
					rows.append(ADMIN_RIGHT_NAMES[j] + "<br>");
			rows.append("</td><td>" + users[i].getMaxLoginAttempts() + "</td><td>" + users[i].getLockoutTime() + "</td><td>"
			            + ( users[i].isLockedOut() ? "yes" : "no" ) + "</td><td>");
			if ( !users[i].isPublic() && !users[i].isMasterAdmin() )
				rows.append("<form method=\"post\" action=\"" + src + "\"><input type=\"hidden\" name=\"action\" value=\"delete\">"
				            + "<input type=\"hidden\" name=\"username\" value=\"" + adminEsc(n) + "\">"
				            + "<input type=\"submit\" value=\"Delete\"></form>");
			rows.append("</td></tr>\r\n");
		}
		User user = Boot.getUsers(false).getUser(m_params.get("user", name));
		StringBuffer rights = new StringBuffer();
		for ( int j = 0; j < ADMIN_RIGHTS.length; j++ )
			rights.append("<label><input type=\"checkbox\" name=\"auth" + Integer.toHexString(ADMIN_RIGHTS[j]) + "\" value=\"yes\""
			              + ( user != null && user.isAuthorised(ADMIN_RIGHTS[j]) ? " checked" : "" ) + "> "
			              + ADMIN_RIGHT_NAMES[j] + "</label><br>\r\n");
		return ( template("admin_users.html",
		                  new String[] { "ERROR", "USERNAME", "LOGONPAGE", "MAXFAILS", "LOCKTIME", "WARNING", "RIGHTS", "USERROWS" },
		                  new String[] { error, user == null ? name : user.getUsername(),
		                                 user == null ? "" : user.getLogonPage(),
		                                 "" + ( user == null ? 0 : user.getMaxLoginAttempts() ),
		                                 "" + ( user == null ? 0 : user.getLockoutTime() ),
		                                 adminPasswordWarning(), rights.toString(), rows.toString() }) );
	}

	// /myspeed/admin/acl: the access control list, one rule a line as ACLItem.fromWebString reads it
	private HttpResponse adminACL ()
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYUSER) )
			return ( loginRedirect() );
		String src = "/myspeed/admin/acl";
		String error = "";
		String rules = m_params.get("rules");
		if ( "POST".equals(m_method) && rules != null )
		{
			Vector v = new Vector();
			StringTokenizer st = new StringTokenizer(rules, "\r\n");
			while ( error.length() == 0 && st.hasMoreTokens() )
			{
				String line = st.nextToken().trim();
				ACLItem item = ( line.length() == 0 ) ? null : ACLItem.fromWebString(line);
				if ( item != null )
					v.addElement(item);
				else if ( line.length() > 0 )
					error = "This rule is not valid: " + line;
			}
			if ( error.length() == 0 )
			{
				ACL acl = Boot.getACL(true);
				acl.setACL(v);
				return ( adminSaved(acl.save(getSession(), src, src), src) );
			}
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			Vector v = Boot.getACL(false).getList();
			for ( int i = 0; i < v.size(); i++ )
			{
				ACLItem item = (ACLItem)v.elementAt(i);
				sb.append(ACLItem.permissionToChar(item.nPermission) + "," + IPToRIR.numToIP(item.lStartIP, false)
				          + ( item.lEndIP != item.lStartIP ? "-" + IPToRIR.numToIP(item.lEndIP, false) : "" ) + ","
				          + ( item.url == null ? "-" : item.url ) + "," + ( item.username == null ? "-" : item.username ) + "\r\n");
			}
			rules = sb.toString();
		}
		return ( template("admin_acl.html", new String[] { "ERROR", "RULES" }, new String[] { error, rules }) );
	}

	// /myspeed/admin/ipaliases: the IP aliases, edited through IPAlias.getWebSettings/setWebSettings
	private HttpResponse adminIPAliases ()
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYGENERAL) )
			return ( loginRedirect() );
		String src = "/myspeed/admin/ipaliases";
		String error = "";
		String ip = m_params.get("ip", "").trim();
		if ( "POST".equals(m_method) )
		{
			IPAliases aliases = Boot.getIPALIASes(true);
			if ( "delete".equals(m_params.get("action")) )
			{
				aliases.deleteIPAlias(ip);
				return ( adminSaved(aliases.save(getSession(), src, src), src) );
			}
			if ( ip.length() == 0 || ip.indexOf(',') >= 0 )
				error = "Please enter an IP address.";
			else
			{
				IPAlias alias = new IPAlias();
				alias.setWebSettings(m_params);
				alias.setIp(ip);
				// the setters keep each field one non-empty comma-free value, as the file needs
				alias.setField1(alias.getField1());
				alias.setField2(alias.getField2());
				alias.setField3(alias.getField3());
				alias.setField4(alias.getField4());
				alias.setField5(alias.getField5());
				alias.setField6(alias.getField6());
				aliases.setIPAlias(alias);
				return ( adminSaved(aliases.save(getSession(), src, src), src) );
			}
		}

		// The list, and the form filled with the chosen alias
		String names[] = { INI.getIPAliasField1Name(), INI.getIPAliasField2Name(), INI.getIPAliasField3Name(),
		                   INI.getIPAliasField4Name(), INI.getIPAliasField5Name(), INI.getIPAliasField6Name() };
		IPAlias list[] = Boot.getIPALIASes(false).getIPAliases();
		StringBuffer rows = new StringBuffer("<tr><th>IP</th>");
		for ( int i = 0; i < names.length; i++ )
			rows.append("<th>" + adminEsc(names[i]) + "</th>");
		rows.append("<th></th></tr>\r\n");
		IPAlias chosen = null;
		for ( int i = 0; i < list.length; i++ )
		{
			String web[][] = list[i].getWebSettings();
			rows.append("<tr><td><a href=\"" + src + "?ip=" + adminEsc(URLEncoder.encode(web[1][0])) + "\">" + adminEsc(web[1][0]) + "</a></td>");
			for ( int j = 1; j < web[1].length; j++ )
				rows.append("<td>" + adminEsc(web[1][j]) + "</td>");
			rows.append("<td><form method=\"post\" action=\"" + src + "\"><input type=\"hidden\" name=\"action\" value=\"delete\">"
			            + "<input type=\"hidden\" name=\"ip\" value=\"" + adminEsc(web[1][0]) + "\">"
			            + "<input type=\"submit\" value=\"Delete\"></form></td></tr>\r\n");
			if ( ip.equals(list[i].getIp()) )
				chosen = list[i];
		}
		String web[][] = ( chosen == null ) ? new IPAlias().getWebSettings() : chosen.getWebSettings();
		if ( chosen == null )
			web[1][0] = ip;
		String keys[] = new String[web[0].length + names.length + 2], values[] = new String[keys.length];
		System.arraycopy(web[0], 0, keys, 0, web[0].length);
		System.arraycopy(web[1], 0, values, 0, web[1].length);
		for ( int i = 0; i < names.length; i++ )
		{
			keys[web[0].length + i] = "FIELD" + ( i + 1 ) + "NAME";
			values[web[0].length + i] = names[i];
		}
		keys[keys.length - 2] = "ERROR";
		values[keys.length - 2] = error;
		keys[keys.length - 1] = "ALIASROWS";
		values[keys.length - 1] = rows.toString();
		return ( template("admin_ipaliases.html", keys, values) );
	}

	// /myspeed/admin/plugins: the loaded plugins, which of them are enabled, and their security config
	private HttpResponse adminPlugins ()
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYGENERAL) )
			return ( loginRedirect() );
		String src = "/myspeed/admin/plugins";
		String error = "";
		IPlugin plugins[] = Boot.getPlugins().getPlugins();
		int licensable[] = Boot.getAllLicensablePlugins(false);
		int nFixed = Boot.getLicenseFixedPlugin();
		if ( "POST".equals(m_method) && "security".equals(m_params.get("action")) )
		{
			for ( int i = 0; plugins != null && i < plugins.length; i++ )
				if ( plugins[i].isEnabled() )
					plugins[i].setServerSecurityConfig(m_params);
			return ( redirect(src) );
		}
		if ( "POST".equals(m_method) )
		{
			Vector chosen = new Vector();
			for ( int i = 0; i < licensable.length; i++ )
				if ( licensable[i] != nFixed && "yes".equals(m_params.get("plugin" + licensable[i])) )
					chosen.addElement(Integer.valueOf(licensable[i]));
			if ( chosen.size() > Boot.getLicenseNumFreeChoicePlugins() )
				error = "Your license allows " + Boot.getLicenseNumFreeChoicePlugins() + " plugins of your choice.";
			else
			{
				GlobalSettings gs = Boot.getGlobalSettings(true);
				gs.setEnabledPlugins(Util.toIntArray(chosen));
				ISharedConfig.SaveStatus status = gs.save(getSession(), src, src);
				Boot.getPlugins().updateEnabledPlugins();
				return ( adminSaved(status, src) );
			}
		}

		// The loaded plugins
		StringBuffer rows = new StringBuffer();
		for ( int i = 0; plugins != null && i < plugins.length; i++ )
			rows.append("<tr><td>" + adminEsc(plugins[i].getDisplayName()) + " (" + adminEsc(plugins[i].getName()) + ")</td><td>"
			            + adminEsc(plugins[i].getDescription()) + "</td><td>" + plugins[i].getBuildNumber() + "</td><td>"
			            + ( plugins[i].isEnabled() ? "enabled" : "disabled" ) + "</td></tr>\r\n");

		// The licensable plugins to choose from
		int nLicensed = Boot.getLicenseNumPlugins();
		boolean bAll = ( nLicensed >= licensable.length || nLicensed >= 9999 );
		int enabled[] = Boot.getGlobalSettings(false).getEnabledPlugins();
		StringBuffer choice = new StringBuffer();
		for ( int i = 0; i < licensable.length; i++ )
		{
			String name = "Monitor plugins";
			for ( int j = 0; licensable[i] != Plugins.MONITOR_PLUGINS && plugins != null && j < plugins.length; j++ )
				if ( plugins[j].getDatabaseMask() == licensable[i] )
					name = plugins[j].getDisplayName();
			boolean bChecked = bAll || ( licensable[i] == nFixed );
			for ( int j = 0; enabled != null && j < enabled.length; j++ )
				bChecked |= ( enabled[j] == licensable[i] );
			choice.append("<label><input type=\"checkbox\" name=\"plugin" + licensable[i] + "\" value=\"yes\""
			              + ( bChecked ? " checked" : "" ) + ( licensable[i] == nFixed ? " disabled" : "" ) + "> "
			              + adminEsc(name) + ( licensable[i] == nFixed ? " (fixed by the license)" : "" ) + "</label><br>\r\n");
		}
		String allowed = bAll ? "Your license enables every plugin."
		                 : "Your license allows " + Boot.getLicenseNumFreeChoicePlugins() + " plugins of your choice.";

		// The security config of the enabled plugins, filled into their parts of the template
		Vector keys = new Vector(), values = new Vector();
		for ( int i = 0; plugins != null && i < plugins.length; i++ )
		{
			String config[][] = plugins[i].isEnabled() ? plugins[i].getServerSecurityConfig() : null;
			for ( int j = 0; config != null && config.length == 2 && j < config[0].length && j < config[1].length; j++ )
			{
				keys.addElement(config[0][j]);
				values.addElement(config[1][j]);
			}
		}
		keys.addElement("ERROR");
		values.addElement(error);
		keys.addElement("PLUGINROWS");
		values.addElement(rows.toString());
		keys.addElement("PLUGINCHOICE");
		values.addElement(choice.toString());
		keys.addElement("ALLOWED");
		values.addElement(allowed);
		String s = HTML.getTemplate(this, "admin_plugins.html", (String[])Util.renderVector(keys, String.class),
		                            (String[])Util.renderVector(values, String.class), new String[] { "PLUGINSSECURITY" });
		return ( s == null ? null : new HttpResponse(200, "text/html", s) );
	}

	//==========================================================================================

	// Remote agents admin: /myspeed/admin/agents...
	private HttpResponse doAgentsAdmin ( String path ) throws IOException
	{
		if ( !isAuthorised(User.AUTH_ADMIN_MODIFYREMOTES) )
			return ( loginRedirect() );
		if ( path.equals("/myspeed/admin/agents/sig.ini") )
		{
			AgentInstance inst = Boot.getAgentInstances(false).getInstance(m_params.get("instanceid", ""));
			return ( inst == null ? null : new HttpResponse(200, "text/plain", inst.getExeSignature(agentServerAddress())) );
		}
		if ( !path.equals("/myspeed/admin/agents") )
			return ( null );
		String action = m_params.get("action");
		if ( action == null || !"POST".equals(m_method) )
			return ( agentsPage() );

		String page = "/myspeed/admin/agents";
		String error = null;
		ISharedConfig config = null;
		if ( action.equals("newagent") || action.equals("deleteagent") || action.equals("newtest") || action.equals("deletetest") )
		{
			Agents agents = Boot.getAgents(true);
			Agent agent = agents.getAgent(m_params.get("agentid", ""));
			if ( action.equals("newagent") )
			{
				String name = m_params.get("name", "").trim();
				if ( name.length() == 0 )
					error = "Please give the agent a name.";
				else
				{
					agent = agents.createAgent(name, null, false, m_params.get("service") != null,
					                           (int)Math.max(1, m_params.get("connectinterval", 180L)), m_params.get("continuous") != null);
					agent.setShowGui(m_params.get("gui") != null);
				}
			}
			else if ( agent == null )
				error = "There is no such agent.";
			else if ( action.equals("deleteagent") )
				agents.deleteAgent(agent.getAgentId());
			else if ( action.equals("newtest") )
			{
				if ( agentsAdminSpec() == 0 )
					error = "Please choose a test specification.";
				else
					agentsAdminTestSettings(agent.createTest(agentsAdminType(), agentsAdminSpec()));
			}
			else
				agent.deleteTest(m_params.get("testid", ""));
			config = agents;
		}
		else if ( action.equals("newinstance") || action.equals("deleteinstance") || action.equals("uninstall")
		          || action.equals("ondemand") || action.equals("removeondemand") )
		{
			AgentInstances instances = Boot.getAgentInstances(true);
			AgentInstance inst = instances.getInstance(m_params.get("instanceid", ""));
			if ( action.equals("newinstance") )
			{
				Agent agent = Boot.getAgents(false).getAgent(m_params.get("agentid", ""));
				String name = m_params.get("name", "").trim();
				if ( agent == null || name.length() == 0 )
					error = "Please choose an agent and give the instance a name.";
				else
					instances.createInstance(agent, name, AgentInstance.TYPE_RA, null);
			}
			else if ( inst == null )
				error = "There is no such instance.";
			else if ( action.equals("deleteinstance") )
				instances.deleteInstance(inst.getInstanceId());
			else if ( action.equals("uninstall") )
				inst.setUninstall(true);
			else if ( action.equals("ondemand") )
			{
				if ( agentsAdminSpec() == 0 )
					error = "Please choose a test specification.";
				else
					inst.addOnDemandTest(agentsAdminTestSettings(new AgentTest(Util.makeNewId(), agentsAdminType(), 5, agentsAdminSpec())));
			}
			else
			{
				Vector tests = inst.getOnDemandTests();
				for ( int i = 0; tests != null && i < tests.size(); i++ )
					if ( ((AgentTest)tests.elementAt(i)).getTestId().equals(m_params.get("testid", "")) )
						inst.removeOnDemandTest((AgentTest)tests.elementAt(i));
			}
			config = instances;
		}
		else if ( action.equals("newtestspec") || action.equals("deletetestspec") )
		{
			TestSpecs specs = Boot.getTestSpecs(true);
			if ( action.equals("deletetestspec") )
			{
				if ( !specs.removeTestSpec((int)m_params.get("testspecid", 0L)) )
					error = "There is no such test specification.";
			}
			else
			{
				IPlugin plugin = Boot.getPlugins().getPlugin(m_params.get("plugin", ""));
				String name = m_params.get("name", "").trim();
				if ( plugin == null || !plugin.isEnabled() || name.length() == 0 )
					error = "Please give the test specification a name and choose a plugin.";
				else
				{
					TestSpec spec = new TestSpec(name, false, false);
					spec.setPluginNames(new String[] { plugin.getName() });
					TestSpecConfigField[] fields = plugin.getTestSpecConfigFields();
					for ( int i = 0; error == null && fields != null && i < fields.length; i++ )
					{
						String value = m_params.get(plugin.getName() + "_" + fields[i].getName());
						if ( value != null && !fields[i].setValue(spec, value) )
							error = "The value of " + fields[i].getName() + " is not valid.";
					}
					specs.addEntry(spec);
				}
			}
			config = specs;
		}
		else
			error = "Unknown action.";

		if ( error != null )
			return ( redirect(page + "?error=" + URLEncoder.encode(error)) );
		ISharedConfig.SaveStatus status = ISharedConfig.save(new ISharedConfig[] { config }, getSession(), page, page);
		return ( redirect(status.redirect == null ? page : status.redirect) );
	}

	// The test spec of a test from the form, 0 if there is no such test spec
	private int agentsAdminSpec ()
	{
		int spec = (int)m_params.get("testspecid", 0L);
		return ( Boot.getTestSpecs(false).isValidTestSpecId(spec) ? spec : 0 );
	}

	// The type of a test from the form (AgentTest.TEST_TYPE_...)
	private int agentsAdminType ()
	{
		return ( (int)m_params.get("type", (long)AgentTest.TEST_TYPE_CONTINUOUS_TEST) );
	}

	// The test's settings from the form: delay (seconds), number of tests, target and results server
	private AgentTest agentsAdminTestSettings ( AgentTest test )
	{
		test.setDelay(1000L * Math.max(1, m_params.get("delay", 3600L)));
		test.setNumTests((int)Math.max(1, m_params.get("numtests", 1L)));
		String url = m_params.get("url", "").trim();
		test.setURL(url.length() == 0 ? null : url);
		String dburl = m_params.get("dburl", "").trim();
		test.setDBURL(dburl.length() == 0 ? AgentTest.DB_SEND_THISSERVER : dburl);
		return ( test );
	}

	// The agents page: agents with their tests and instances, test specs, and the forms
	private HttpResponse agentsPage ()
	{
		Agent[] agents = Boot.getAgents(false).getAgents();
		AgentInstances instances = Boot.getAgentInstances(false);
		TestSpecs specs = Boot.getTestSpecs(false);
		StringBuffer sb = new StringBuffer(), agentOptions = new StringBuffer(), instanceOptions = new StringBuffer();
		for ( int i = 0; agents != null && i < agents.length; i++ )
		{
			Agent a = agents[i];
			agentOptions.append(agentsOption(a.getAgentId(), a.getFriendlyName()));
			sb.append("<h2>Agent " + adminEsc(a.getFriendlyName()) + " (" + a.getAgentId() + ")</h2>\n<p>Connects every "
			          + a.getConnectInterval() + " s, " + ( a.isContinuous() ? "continuous" : "finite" ) + " tests"
			          + agentsButton("deleteagent", "agentid", a.getAgentId(), null, null, "Delete agent") + "</p>\n");
			sb.append("<table border=\"1\">\n<tr><th>Test</th><th>Test spec</th><th>Type</th><th>Delay (s)</th><th>Tests</th>"
			          + "<th>Target</th><th>Results to</th><th></th></tr>\n");
			AgentTest[] tests = a.getTests();
			for ( int j = 0; tests != null && j < tests.length; j++ )
				sb.append(agentsTestRow(tests[j], agentsButton("deletetest", "agentid", a.getAgentId(), "testid", tests[j].getTestId(), "Delete")));
			sb.append("</table>\n<table border=\"1\">\n<tr><th>Instance</th><th>Id</th><th>Machine</th><th>Address</th>"
			          + "<th>Last connect</th><th>Identity text</th><th></th></tr>\n");
			AgentInstance[] insts = instances.getInstancesOf(a.getAgentId());
			for ( int j = 0; insts != null && j < insts.length; j++ )
			{
				AgentInstance inst = insts[j];
				String id = inst.getInstanceId();
				instanceOptions.append(agentsOption(id, a.getFriendlyName() + " / " + inst.getFriendlyName()));
				String identity = Util.encToHex("http://" + agentServerAddress() + "/myspeed/rta/sig?instanceid=" + id);
				sb.append("<tr><td>" + adminEsc(inst.getFriendlyName()) + "</td><td>" + id + "</td><td>" + adminEsc(inst.getMachineName())
				          + "</td><td>" + adminEsc(inst.getConnectionAddress()) + "</td><td>"
				          + ( inst.getLastConnectionTime() == 0 ? "not connected" : new Date(inst.getLastConnectionTime()).toGMTString() )
				          + ( inst.isUninstall() ? ", uninstalling" : "" ) + "</td><td><code id=\"identity-" + id + "\">" + identity
				          + "</code><br><a href=\"/myspeed/admin/agents/sig.ini?instanceid=" + id + "\">sig.ini</a></td><td>"
				          + agentsButton("uninstall", "instanceid", id, null, null, "Uninstall")
				          + agentsButton("deleteinstance", "instanceid", id, null, null, "Delete") + "</td></tr>\n");
				Vector od = inst.getOnDemandTests();
				for ( int k = 0; od != null && k < od.size(); k++ )
					sb.append(agentsTestRow((AgentTest)od.elementAt(k), "on demand for " + adminEsc(inst.getFriendlyName())
					          + agentsButton("removeondemand", "instanceid", id, "testid", ((AgentTest)od.elementAt(k)).getTestId(), "Remove")));
			}
			sb.append("</table>\n");
		}

		StringBuffer specList = new StringBuffer(), specOptions = new StringBuffer();
		TestSpec[] all = specs.getTestSpecs(false, false, true);
		for ( int i = 0; i < all.length; i++ )
		{
			specOptions.append(agentsOption("" + all[i].getTestSpecId(), all[i].getFriendlyName()));
			StringBuffer options = new StringBuffer();
			String[] names = all[i].getPluginNames();
			for ( int j = 0; names != null && j < names.length; j++ )
				options.append(names[j] + " " + all[i].getOptionsFor(names[j]) + " ");
			specList.append("<tr><td>" + all[i].getTestSpecId() + "</td><td>" + adminEsc(all[i].getFriendlyName()) + "</td><td>" + adminEsc(options.toString())
			                + "</td><td>" + ( all[i].isTemporary() ? "" : agentsButton("deletetestspec", "testspecid", "" + all[i].getTestSpecId(), null, null, "Delete") )
			                + "</td></tr>\n");
		}

		// a field for each test setting of each plugin (IPlugin.getTestSubstitutions gives the defaults)
		StringBuffer pluginOptions = new StringBuffer(), fields = new StringBuffer();
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for ( int i = 0; plugins != null && i < plugins.length; i++ )
		{
			if ( !plugins[i].isEnabled() )
				continue;
			pluginOptions.append(agentsOption(plugins[i].getName(), plugins[i].getDisplayName()));
			TestSpecConfigField[] f = plugins[i].getTestSpecConfigFields();
			String[][] subs = plugins[i].getTestSubstitutions(null);
			for ( int j = 0; f != null && j < f.length; j++ )
				fields.append("<p>" + adminEsc(plugins[i].getName() + " " + f[j].getName()) + ": <input type=\"text\" name=\""
				              + plugins[i].getName() + "_" + f[j].getName() + "\" value=\"" + HTML.xsssafe(subs[1][j], "fv") + "\"></p>\n");
		}
		return ( template("admin_agents.html",
		                  new String[] { "ERROR", "AGENTS", "AGENTOPTIONS", "INSTANCEOPTIONS", "TESTSPECS", "TESTSPECOPTIONS", "PLUGINOPTIONS", "PLUGINFIELDS" },
		                  new String[] { m_params.get("error", ""), sb.toString(), agentOptions.toString(), instanceOptions.toString(),
		                                 specList.toString(), specOptions.toString(), pluginOptions.toString(), fields.toString() }) );
	}

	private static String agentsTestRow ( AgentTest t, String last )
	{
		TestSpec spec = t.getTestSpec();
		return ( "<tr><td>" + t.getTestId() + "</td><td>" + ( spec == null ? "(none)" : adminEsc(spec.getFriendlyName()) ) + "</td><td>"
		         + t.getTestType() + "</td><td>" + t.getDelay() / 1000 + "</td><td>" + t.getNumTests() + "</td><td>"
		         + ( t.getURL() == null ? "this server" : adminEsc(t.getURL()) ) + "</td><td>" + adminEsc(t.getDBURL()) + "</td><td>" + last + "</td></tr>\n" );
	}

	// A button that posts one action
	private static String agentsButton ( String action, String key1, String value1, String key2, String value2, String label )
	{
		return ( "<form method=\"post\" action=\"/myspeed/admin/agents\" style=\"display:inline\"><input type=\"hidden\" name=\"action\" value=\""
		         + action + "\"><input type=\"hidden\" name=\"" + key1 + "\" value=\"" + HTML.xsssafe(value1, "fv") + "\">"
		         + ( key2 == null ? "" : "<input type=\"hidden\" name=\"" + key2 + "\" value=\"" + HTML.xsssafe(value2, "fv") + "\">" )
		         + "<input type=\"submit\" value=\"" + label + "\"></form>" );
	}

	private static String agentsOption ( String value, String text )
	{
		return ( "<option value=\"" + HTML.xsssafe(value, "fv") + "\">" + adminEsc(text) + "</option>\n" );
	}

	//==========================================================================================

	// Alerts, email and SNMP templates, SQL configs admin
	private HttpResponse doAlertsAdmin ( String path ) throws IOException
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYALERTS) )
			return ( loginRedirect() );
		if ( path.equals("/myspeed/admin/alerts") )
			return ( alertsPage() );
		if ( path.equals("/myspeed/admin/alerts/log") )
			return ( alertsLog() );
		if ( path.equals("/myspeed/admin/templates") )
			return ( alertsTemplates() );
		if ( path.equals("/myspeed/admin/sql") )
			return ( alertsSQL() );
		return ( null );
	}

	private static final String ALERT_LEVELS[] = { "", "Information", "Warning", "Critical" };

	// /myspeed/admin/alerts: the list of alerts; create, edit (Alert.getWebSettings/setWebSettings) and delete
	private HttpResponse alertsPage ()
	{
		String src = "/myspeed/admin/alerts";
		String error = "";
		int id = Util.parseInt(m_params.get("id"), -1);
		String action = "POST".equals(m_method) ? m_params.get("action", "") : "";
		if ( action.length() > 0 )
		{
			Alerts alerts = Boot.getAlerts(true);
			Alert alert = action.equals("save") ? alerts.getAlertById(id) : null;
			String name = m_params.get("name", "").trim();
			if ( action.equals("delete") )
			{
				alerts.deleteAlert(id);
				return ( adminSaved(alerts.save(getSession(), src, src), src) );
			}
			if ( action.equals("create") && name.length() == 0 )
				error = "Please enter a name for the alert.";
			else if ( action.equals("create") || alert != null )
			{
				if ( alert == null )
					alert = alerts.createAlert(name);
				alert.setWebSettings(m_params);
				return ( adminSaved(alerts.save(getSession(), src, src + "?id=" + alert.getId()), src) );
			}
			else
				error = "This alert no longer exists.";
		}

		// The list, and the form filled with the chosen alert (or a new one)
		Alert list[] = Boot.getAlerts(false).getAlerts();
		StringBuffer rows = new StringBuffer();
		for ( int i = 0; i < list.length; i++ )
			rows.append("<tr><td><a href=\"" + src + "?id=" + list[i].getId() + "\">" + adminEsc(list[i].getName()) + "</a></td><td>"
			            + ALERT_LEVELS[Math.max(0, Math.min(3, list[i].getLevel()))] + "</td><td><form method=\"post\" action=\"" + src
			            + "\"><input type=\"hidden\" name=\"action\" value=\"delete\"><input type=\"hidden\" name=\"id\" value=\""
			            + list[i].getId() + "\"><input type=\"submit\" value=\"Delete\"></form></td></tr>\r\n");
		Alert chosen = Boot.getAlerts(false).getAlertById(id);
		String web[][] = ( chosen == null ? new Alert(Boot.getAlerts(false), -1, m_params.get("name", "")) : chosen ).getWebSettings();
		String keys[] = new String[web[0].length + 3], values[] = new String[keys.length];
		System.arraycopy(web[0], 0, keys, 0, web[0].length);
		System.arraycopy(web[1], 0, values, 0, web[1].length);
		keys[keys.length - 3] = "ERROR";
		values[keys.length - 3] = error;
		keys[keys.length - 2] = "ALERTROWS";
		values[keys.length - 2] = rows.toString();
		keys[keys.length - 1] = "ACTION";
		values[keys.length - 1] = ( chosen == null ) ? "create" : "save";
		return ( template("admin_alerts.html", keys, values) );
	}

	// /myspeed/admin/alerts/log: the alerts that fired in the last 7 days, a day's count of each level (AlertLog.getSummaryInfo),
	// then each alert that fired, newest first
	private HttpResponse alertsLog ()
	{
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		Alerts alerts = Boot.getAlerts(false);
		int summary[][] = alerts.getLog().getSummaryInfo(now - 6 * day, now, day);
		long first = now - 6 * day - ( now - 6 * day ) % day;
		StringBuffer days = new StringBuffer();
		for ( int i = summary[0].length - 1; i >= 0; i-- )
			if ( summary[0][i] + summary[1][i] + summary[2][i] > 0 )
				days.append("<tr><td>" + new Date(first + i * day).toGMTString() + "</td><td>" + summary[0][i] + "</td><td>" + summary[1][i]
				            + "</td><td>" + summary[2][i] + "</td></tr>\r\n");
		AlertLogLine lines[] = alerts.getLog().readLines(now - 7 * day, now);
		StringBuffer fired = new StringBuffer();
		for ( int i = lines.length - 1; i >= 0; i-- )
		{
			Alert a = alerts.getAlertById(lines[i].alertid);
			String record = lines[i].lRecordId + ( lines[i].nServerId > 0 ? "." + lines[i].nServerId : "" );
			fired.append("<tr><td>" + new Date(lines[i].lTime).toGMTString() + "</td><td>" + ( a == null ? "[Deleted alert " + lines[i].alertid + "]"
			             : adminEsc(a.getName()) ) + "</td><td>" + ALERT_LEVELS[Math.max(0, Math.min(3, (int)lines[i].type))] + "</td><td>"
			             + ( lines[i].lRecordId > 0 ? "<a href=\"/myspeed/db/report?id=" + record + "\">" + record + "</a>" : "-" ) + "</td></tr>\r\n");
		}
		return ( template("admin_alertlog.html", new String[] { "DAYS", "FIRED" }, new String[] { days.toString(), fired.toString() }) );
	}

	// /myspeed/admin/templates: the email and SNMP templates, text files in the emails folder
	private HttpResponse alertsTemplates ()
	{
		String src = "/myspeed/admin/templates";
		String name = m_params.get("name", "").trim();
		boolean bSNMP = "snmp".equals(m_params.get("type"));
		String error = "";
		if ( "POST".equals(m_method) && "delete".equals(m_params.get("action")) )
		{
			if ( bSNMP )
				SNMPTrap.deleteTemplate(SNMPTrap.toTemplateName(name));
			else
				Email.deleteTemplate(name);
			return ( redirect(src) );
		}
		if ( "POST".equals(m_method) && name.length() == 0 )
			error = "Please enter a name for the template.";
		else if ( "POST".equals(m_method) )
		{
			if ( bSNMP )
				SNMPTrap.modifyTemplate(name, m_params.get("text", ""));
			else
				Email.modifyTemplate(name, m_params.get("text", ""));
			return ( redirect(src + "?type=" + ( bSNMP ? "snmp" : "email" ) + "&name=" + URLEncoder.encode(Email.toTemplateName(name))) );
		}
		String text = ( name.length() == 0 ) ? null : Template.getTemplate(name);
		return ( template("admin_templates.html", new String[] { "ERROR", "EMAILTEMPLATES", "SNMPTEMPLATES", "NAME", "EMAILSELECTED", "SNMPSELECTED", "TEXT" },
		                  new String[] { error, alertsTemplateRows(Email.getTemplateNames(), "email"), alertsTemplateRows(SNMPTrap.getTemplateNames(), "snmp"),
		                                 name, bSNMP ? "" : "selected", bSNMP ? "selected" : "", text == null ? m_params.get("text", "") : text }) );
	}

	private static String alertsTemplateRows ( String names[], String type )
	{
		StringBuffer rows = new StringBuffer();
		for ( int i = 0; names != null && i < names.length; i++ )
			rows.append("<tr><td><a href=\"/myspeed/admin/templates?type=" + type + "&amp;name=" + adminEsc(URLEncoder.encode(names[i])) + "\">"
			            + adminEsc(names[i]) + "</a></td><td><form method=\"post\" action=\"/myspeed/admin/templates\">"
			            + "<input type=\"hidden\" name=\"action\" value=\"delete\"><input type=\"hidden\" name=\"type\" value=\"" + type + "\">"
			            + "<input type=\"hidden\" name=\"name\" value=\"" + adminEsc(names[i]) + "\"><input type=\"submit\" value=\"Delete\"></form></td></tr>\r\n");
		return ( rows.toString() );
	}

	// /myspeed/admin/sql: the SQL configs that alerts run, or that run on every saved result (auto run)
	private HttpResponse alertsSQL ()
	{
		String src = "/myspeed/admin/sql";
		String error = "";
		String id = m_params.get("id", "");
		String name = m_params.get("fname", "").trim();
		if ( "POST".equals(m_method) )
		{
			SQLConfigs configs = Boot.getSQLConfigs(true);
			SQLConfig config = configs.getSQLConfig(id);
			if ( "delete".equals(m_params.get("action")) )
			{
				configs.deleteSQLConfig(id);
				return ( adminSaved(configs.save(getSession(), src, src), src) );
			}
			if ( name.length() == 0 )
				error = "Please enter a name for the SQL config.";
			else if ( config == null && id.length() > 0 )
				error = "This SQL config no longer exists.";
			else
			{
				if ( config == null )
					config = configs.createSQLConfig(name);
				config.setFriendlyName(name);
				config.setDescription(m_params.get("desc", ""));
				config.setType(Util.parseInt(m_params.get("type"), SQLConfig.SQL_TYPE_MYSQL));
				config.setServer(m_params.get("server", "").trim());
				config.setPort(Util.parseInt(m_params.get("port"), 3306));
				config.setDatabaseName(m_params.get("dbname", "").trim());
				config.setUsername(m_params.get("user", ""));
				config.setPassword(m_params.get("pass", ""));
				config.setTrustedConnection("yes".equals(m_params.get("trusted")));
				config.setSSL("yes".equals(m_params.get("ssl")));
				config.setAutoRun("yes".equals(m_params.get("autorun")));
				config.setCommands(m_params.get("commands", ""));
				return ( adminSaved(configs.save(getSession(), src, src + "?id=" + config.getSQLConfigId()), src) );
			}
		}

		// The list, and the form filled with the chosen config (or a new one)
		SQLConfig list[] = Boot.getSQLConfigs(false).getSQLConfigs();
		StringBuffer rows = new StringBuffer();
		for ( int i = 0; list != null && i < list.length; i++ )
			rows.append("<tr><td><a href=\"" + src + "?id=" + list[i].getSQLConfigId() + "\">" + adminEsc(list[i].getFriendlyName()) + "</a></td><td>"
			            + adminEsc(list[i].getServer()) + ":" + list[i].getPort() + "/" + adminEsc(list[i].getDatabaseName()) + "</td><td>"
			            + ( list[i].isAutoRun() ? "every result" : "by alerts" ) + "</td><td><form method=\"post\" action=\"" + src + "\">"
			            + "<input type=\"hidden\" name=\"action\" value=\"delete\"><input type=\"hidden\" name=\"id\" value=\""
			            + list[i].getSQLConfigId() + "\"><input type=\"submit\" value=\"Delete\"></form></td></tr>\r\n");
		SQLConfig c = Boot.getSQLConfigs(false).getSQLConfig(id);
		if ( c == null )
			c = new SQLConfig("");
		return ( template("admin_sql.html", new String[] { "ERROR", "SQLROWS", "ID", "FNAME", "DESC", "MYSQLSELECTED", "MSSQLSELECTED",
		                  "SERVER", "PORT", "DBNAME", "USER", "PASS", "TRUSTEDCHECKED", "SSLCHECKED", "AUTORUNCHECKED", "COMMANDS" },
		                  new String[] { error, rows.toString(), c.getSQLConfigId(), c.getSQLConfigId().length() == 0 ? name : c.getFriendlyName(),
		                                 c.getDescription(), c.getType() == SQLConfig.SQL_TYPE_MSSQL ? "" : "selected",
		                                 c.getType() == SQLConfig.SQL_TYPE_MSSQL ? "selected" : "", c.getServer(), "" + c.getPort(),
		                                 c.getDatabaseName(), c.getUsername(), c.getPassword(), c.isTrustedConnection() ? "checked" : "",
		                                 c.isSSL() ? "checked" : "", c.isAutoRun() ? "checked" : "", c.getCommands() }) );
	}

	//==========================================================================================

	// Publications admin: /myspeed/admin/publications...
	private HttpResponse doPublicationsAdmin ( String path ) throws IOException
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_PUBLISH) )
			return ( loginRedirect() );
		String src = "/myspeed/admin/publications";

		// the zip of a publication's page
		if ( path.equals(src + "/publication.zip") )
		{
			Publication p = Boot.getPublications(false).getPublication(m_params.get("id", ""));
			byte[] zip = ( p == null ) ? null : p.getZipData(getHeader("Host"));
			return ( zip == null ? null : new HttpResponse(200, "application/zip", zip) );
		}
		if ( !path.equals(src) )
			return ( null );

		String action = "POST".equals(m_method) ? m_params.get("action", "") : "";
		if ( action.equals("delete") )
		{
			Publications publications = Boot.getPublications(true);
			publications.deletePublication(m_params.get("id", ""));
			return ( adminSaved(publications.save(getSession(), src, src), src) );
		}
		if ( action.equals("create") )
		{
			// the form's filled in fields; the creation runs in the background on its own copy of the publications
			KeyValueLine kvl = new KeyValueLine();
			for ( java.util.Enumeration e = m_params.keys(); e.hasMoreElements(); )
			{
				String key = (String)e.nextElement();
				if ( m_params.get(key).length() > 0 )
					kvl.set(key, m_params.get(key));
			}
			String url = kvl.get("url");
			if ( url != null && !url.startsWith("/") )
				url = "/" + url;
			Publications publications = Boot.getPublications(true);
			String ticket = "publication-" + Util.makeNewId();
			publications.createPublicationFromWeb(kvl, url, "yes".equals(kvl.get("addredirect")));
			getSession().data.put(ticket, publications);
			return ( redirect(src + "?ticket=" + ticket) );
		}

		// a creation under way: wait for it, then tell how it ended
		String error = "", message = "", refresh = "";
		String ticket = m_params.get("ticket", "");
		Object o = ( m_session == null ) ? null : m_session.data.get(ticket);
		if ( o instanceof Publications )
		{
			Publications created = (Publications)o;
			if ( !created.isCreateComplete() )
			{
				refresh = "<meta http-equiv=\"refresh\" content=\"1\">";
				message = "Creating the publication, please wait...";
			}
			else
			{
				m_session.data.remove(ticket);
				String id = created.getCreatePubId();
				Publication p = ( id == null ) ? null : Boot.getPublications(false).getPublication(id);
				if ( created.getCreateError() != null )
					error = created.getCreateError();
				else if ( p == null )
					error = "The publication was not created.";
				else if ( p.getUrl() == null )
					message = "The publication " + HTML.xsssafe(p.getName(), "txt") + " has been created.";
				else
					message = "The publication has been created at <a href=\"" + HTML.xsssafe(p.getUrl(), "fv") + "\">"
					          + HTML.xsssafe(p.getUrl(), "txt") + "</a>.";
			}
		}

		// the publications
		StringBuffer rows = new StringBuffer();
		Publication list[] = Boot.getPublications(false).getPublications();
		Util.sortMCSObject(list);
		for ( int i = 0; i < list.length; i++ )
		{
			Publication p = list[i];
			String url = ( p.getUrl() == null ) ? "" : "<a href=\"" + HTML.xsssafe(p.getUrl(), "fv") + "\">" + HTML.xsssafe(p.getUrl(), "txt") + "</a>";
			String templates[] = p.getAppletTemplates();
			rows.append("<tr><td>" + HTML.xsssafe(p.getName(), "txt") + "</td><td>" + url + "</td><td>"
			            + ( p.getType() == Publication.TYPE_RA ? "Remote agent " + HTML.xsssafe(p.getRAAgentId(), "txt") : "Test page" )
			            + "</td><td>" + p.getTestSpecId() + "</td><td>" + HTML.xsssafe(String.join(", ", templates), "txt") + "</td><td>"
			            + HTML.xsssafe(p.getAppletConfig() == null ? "" : p.getAppletConfig(), "txt") + "</td><td><a href=\"" + src
			            + "/publication.zip?id=" + p.getPublicationId() + "\">Zip</a></td><td><form method=\"post\" action=\"" + src
			            + "\"><input type=\"hidden\" name=\"action\" value=\"delete\"><input type=\"hidden\" name=\"id\" value=\""
			            + p.getPublicationId() + "\"><input type=\"submit\" value=\"Delete\"></form></td></tr>\r\n");
		}

		// the choices of the form: test specs, publish templates, agents
		StringBuffer specs = new StringBuffer(), templates = new StringBuffer(), agents = new StringBuffer();
		TestSpec ts[] = Boot.getTestSpecs(false).getTestSpecs(false, false, true);
		for ( int i = 0; ts != null && i < ts.length; i++ )
			specs.append("<option value=\"" + ts[i].getTestSpecId() + "\">" + HTML.xsssafe(ts[i].getFriendlyName(), "txt") + "</option>");
		PublishTemplate pt[] = Boot.getPublishTemplates().getPublishTemplates(-1);
		for ( int i = 0; pt != null && i < pt.length; i++ )
			templates.append("<option value=\"" + HTML.xsssafe(pt[i].getPublishTemplateId(), "fv") + "\">"
			                 + HTML.xsssafe(pt[i].getName() + ": " + pt[i].getDescription(), "txt") + "</option>");
		Agent ag[] = Boot.getAgents(false).getAgents();
		for ( int i = 0; ag != null && i < ag.length; i++ )
			agents.append("<option value=\"" + ag[i].getAgentId() + "\">" + HTML.xsssafe(ag[i].getFriendlyName(), "txt") + "</option>");
		return ( template("admin_publications.html",
		                  new String[] { "REFRESH", "ERROR", "MESSAGE", "PUBLICATIONROWS", "TESTSPECOPTIONS", "TEMPLATEOPTIONS", "AGENTOPTIONS" },
		                  new String[] { refresh, error, message, rows.toString(), specs.toString(), templates.toString(), agents.toString() }) );
	}

	// Legacy published URLs, for a request that no publication answers. They lie under /publish/ (Boot.doUpgrade turns an
	// agent's URL into a remote agent publication at /publish/<url>). A config published at the URL (PublishedConfigs) is
	// served by the page of the publication that carries that config; an agent's URL (Agents) not yet turned into a
	// publication gets that remote agent page written here the way Boot.doUpgrade makes it.
	private Publication getLegacyPublication ( String path )
	{
		PublishedConfigs configs = Boot.getPublishedConfigs(false);
		Agents agents = Boot.getAgents(false);
		Publications publications = Boot.getPublications(false);
		if ( configs == null || agents == null || publications == null || !path.startsWith("/publish/") )
			return ( null );
		String url = path.substring("/publish/".length());
		String config = configs.getConfigFromUrl(url);
		Publication list[] = publications.getPublications();
		for ( int i = 0; config != null && i < list.length; i++ )
			if ( config.equals(list[i].getAppletConfig()) && list[i].getUrl() != null )
				return ( list[i] );
		Agent agent = agents.getAgentFromPublishURL(url);
		if ( agent == null )
			agent = agents.getAgentFromPublishURL(url = "/" + url);
		if ( agent == null )
			return ( null );
		String sentry = agent.getInstanceNameFromURL(url);
		Publication p = new Publication(Util.makeNewId(), path, agent.getFriendlyName(), Publication.TYPE_RA);
		p.setRAAgentId(agent.getAgentId());
		p.setRASIDPrompt("#".equals(sentry), "#".equals(sentry) ? "Please enter your name" : sentry);
		return ( p.createPage(true, null) ? p : null );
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
	// with its web server running (its first check-in comes before that, with no server URL and port 0)
	private HttpResponse satelliteEditPage ( SatelliteServer ss )
	{
		java.util.Hashtable props = ss.getProperties();
		boolean bReported = props.get("BINDPORT") != null && ss.getServerURL() != null;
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
		                  { "OPTIONSSTART", bReported ? "" : "<p>Its options can be set once it has checked in with its web server running.</p><!--" },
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

	// ACT devices, their groups and the NetQCheck licences: /myspeed/admin/acts (the list, creating an ACT, editing
	// the chosen one (?id=), adding and removing groups)
	private HttpResponse doACTsAdmin ( String path ) throws IOException
	{
		if ( !isAuthorised(User.AUTH_ADMIN_ALL | User.AUTH_ADMIN_MODIFYACT) )
			return ( loginRedirect() );
		if ( !path.equals("/myspeed/admin/acts") )
			return ( null );
		String src = "/myspeed/admin/acts";
		String error = "";
		String id = m_params.get("id", "").trim();
		String action = "POST".equals(m_method) ? m_params.get("action", "") : "";
		ACTs acts = Boot.getACTs();
		if ( action.equals("addgroup") || action.equals("removegroup") )
		{
			String group = m_params.get("group", "");
			ACTGroups groups = Boot.getACTGroups(true);
			if ( action.equals("removegroup") )
				groups.removeGroup(group);
			else if ( group.trim().length() == 0 )
				error = "Please enter a name for the group.";
			else
				groups.addGroup(group.trim());
			if ( error.length() == 0 )
				return ( adminSaved(groups.save(getSession(), src, src), src) );
		}
		else if ( action.equals("create") )
		{
			// the ID names the file act-<id>.db and is the first field of its comma separated line
			if ( !id.matches("[A-Za-z0-9._:-]+") )
				error = "Please enter an ID of letters, digits, '.', ':', '-' or '_'.";
			else if ( acts.getACT(id, false) != null )
				error = "An ACT with this ID already exists.";
			else
			{
				ACT act = acts.createACT(id, "yes".equals(m_params.get("nqc")));
				return ( adminSaved(act.save(getSession(), src, src + "?id=" + URLEncoder.encode(id)), src) );
			}
		}
		else if ( action.equals("save") )
		{
			ACT act = acts.getACT(id, true);
			error = ( act == null ) ? "This ACT no longer exists." : actsEdit(act, acts);
			if ( error == null )
				return ( adminSaved(act.save(getSession(), src, src + "?id=" + URLEncoder.encode(id)), src) );
		}

		// The ACTs
		NetQCheckLicenses licenses = Boot.getNetQCheckLicenses();
		ACT list[] = acts.getACTs();
		StringBuffer rows = new StringBuffer();
		for ( int i = 0; i < list.length; i++ )
		{
			ACT a = list[i];
			int cur = a.getCurrentFirmwareRelease();
			int latest = ( cur == -1 ) ? 0 : acts.getLatestFirmwareRelease(( cur >> 16 ) & 0x0000FFFF);
			long last = a.getLastConnect();
			String nqc = !a.isNetQCheck() ? "no" : "yes" + ( licenses.isIDPermitted(false, a.getId()) ? ", licensed" : ", not licensed" )
			             + ( a.getServerlevel() == 0 ? "" : a.haveServerLicense() ? ", server licensed" : ", server not licensed" );
			rows.append("<tr><td><a href=\"" + src + "?id=" + adminEsc(URLEncoder.encode(a.getId())) + "\">" + adminEsc(a.getId()) + "</a></td><td>"
			            + adminEsc(a.getName()) + "</td><td>" + adminEsc(a.getInternalName()) + "</td><td>" + adminEsc(a.getIP()) + "</td><td>"
			            + adminEsc(a.getGroup()) + "</td><td>" + ACTS_STATUS[Math.max(0, Math.min(3, a.getStatus() + 1))] + "</td><td>" + nqc + "</td><td>"
			            + a.getServerLevelAsString() + "</td><td>" + ( cur == -1 ? "unknown" : ACTs.firmwareIntToString(cur) ) + "</td><td>"
			            + ACTs.firmwareIntToString(a.getTargetFirmwareRelease()) + "</td><td>"
			            + ( latest == 0 ? "none" : ACTs.firmwareIntToString(latest) ) + "</td><td>"
			            + ( last == 0 ? "" : new Date(last).toString() ) + "</td></tr>\r\n");
		}

		// The groups
		String groups[] = Boot.getACTGroups(false).getGroups();
		StringBuffer groupRows = new StringBuffer();
		for ( int i = 0; i < groups.length; i++ )
			groupRows.append("<tr><td>" + adminEsc(groups[i]) + "</td><td><form method=\"post\" action=\"" + src + "\">"
			                 + "<input type=\"hidden\" name=\"action\" value=\"removegroup\"><input type=\"hidden\" name=\"group\" value=\""
			                 + adminEsc(groups[i]) + "\"><input type=\"submit\" value=\"Remove\"></form></td></tr>\r\n");

		// The form of the chosen ACT
		ACT chosen = acts.getACT(id, false);
		StringBuffer groupOptions = new StringBuffer(actsOption("", "(none)", chosen != null && chosen.getGroup() == null));
		for ( int i = 0; chosen != null && i < groups.length; i++ )
			groupOptions.append(actsOption(groups[i], groups[i], groups[i].equals(chosen.getGroup())));
		if ( chosen != null && chosen.getGroup() != null && java.util.Arrays.asList(groups).indexOf(chosen.getGroup()) < 0 )
			groupOptions.append(actsOption(chosen.getGroup(), chosen.getGroup(), true));
		StringBuffer statusOptions = new StringBuffer();
		for ( int n = ACT.STATUS_UNREGISTERED; chosen != null && n <= ACT.STATUS_REJECTEDFOREVER; n++ )
			if ( n != ACT.STATUS_UNREGISTERED || chosen.getStatus() == n )
				statusOptions.append(actsOption("" + n, ACTS_STATUS[n + 1], chosen.getStatus() == n));
		StringBuffer serverLevel = new StringBuffer();
		if ( chosen != null && chosen.isServerCapable() )
		{
			serverLevel.append("<select name=\"serverlevel\">");
			for ( int n = 0; n <= 2; n++ )
				serverLevel.append(actsOption("" + n, n == 0 ? "Disabled" : n == 1 ? "Satellite" : "Server", chosen.getServerlevel() == n));
			serverLevel.append("</select>");
		}
		else if ( chosen != null )
			serverLevel.append(chosen.getServerLevelAsString() + " (its firmware is not known to be server capable)");
		StringBuffer hbssOptions = new StringBuffer(actsOption("", "(none)", chosen != null && chosen.getHBSSConfigName() == null));
		String hbss[] = ( chosen == null ) ? new String[0] : acts.getHBSSConfigNames(chosen.isNetQCheck());
		for ( int i = 0; hbss != null && i < hbss.length; i++ )
			hbssOptions.append(actsOption(hbss[i], hbss[i], hbss[i].equals(chosen.getHBSSConfigName())));

		String keys[] = { "ERROR", "NQCUSED", "NQCLICENSES", "NQCAVAILABLE", "NQCSUSED", "NQCSLICENSES", "NQCSAVAILABLE", "ACTROWS", "GROUPROWS",
		                  "EDITSTART", "EDITEND", "ID", "NAME", "GROUPOPTIONS", "STATUSOPTIONS", "TGTFIRMWARE", "SERVERLEVEL", "HBSSOPTIONS",
		                  "MTU", "NEGOTIATEMTUCHECKED", "TXWINDOW", "RXWINDOW", "TESTDELAY", "MAXTESTDELAY", "MONITORNETCHECKED",
		                  "RESETDEVICECHECKED", "RESETWORKORDERCHECKED" };
		String values[] = { error == null ? "" : error, "" + licenses.getNumLicensesUsed(false), "" + Boot.getLicenseNumNQCs(),
		                    "" + licenses.getNumLicensesAvailable(false), "" + licenses.getNumLicensesUsed(true),
		                    "" + Boot.getLicenseNumNQCServers(), "" + licenses.getNumLicensesAvailable(true), rows.toString(),
		                    groupRows.toString(), chosen == null ? "<!--" : "", chosen == null ? "-->" : "", id,
		                    chosen == null ? "" : chosen.getName(), groupOptions.toString(), statusOptions.toString(),
		                    chosen == null ? "" : ACTs.firmwareIntToString(chosen.getTargetFirmwareRelease()), serverLevel.toString(),
		                    hbssOptions.toString(), "" + ( chosen == null ? 0 : chosen.getMTU() ),
		                    chosen != null && chosen.isNegotiateMTU() ? "checked" : "", "" + ( chosen == null ? 0 : chosen.getTXWindow() ),
		                    "" + ( chosen == null ? 0 : chosen.getRXWindow() ), "" + ( chosen == null ? 0 : chosen.getTestDelay() ),
		                    "" + ( chosen == null ? 0 : chosen.getMaxTestDelay() ), chosen != null && chosen.isMonitorNet() ? "checked" : "",
		                    chosen != null && chosen.isResetDevice() ? "checked" : "",
		                    chosen != null && chosen.isResetWorkerOrder() ? "checked" : "" };
		return ( template("admin_acts.html", keys, values) );
	}

	private static final String ACTS_STATUS[] = { "Unregistered", "Rejected", "Permitted", "Rejected forever" };

	// Applies the edit form to the copy of an ACT; a NetQCheck device that is permitted takes a NetQCheck licence, and a
	// server licence when it is a server or satellite too. Returns null, or why nothing is saved.
	private String actsEdit ( ACT act, ACTs acts )
	{
		long firmware = actsFirmware(m_params.get("tgtfirmware", ""));
		if ( firmware < 0 )
			return ( "Please enter the target firmware as a.b.c.d (0.0.0.0 for the latest)." );
		String name = m_params.get("name", "").trim();
		act.setName(name.length() == 0 ? null : name);
		String group = m_params.get("group", "");
		act.setGroup(group.length() == 0 ? null : group);
		int status = Util.parseInt(m_params.get("status"), act.getStatus());
		if ( status == ACT.STATUS_REJECTED || status == ACT.STATUS_PERMITTED || status == ACT.STATUS_REJECTEDFOREVER )
			act.setStatus(status);
		act.setTargetFirmwareRelease((int)firmware);
		if ( act.isServerCapable() )
			act.setServerLevel(Math.max(0, Math.min(2, Util.parseInt(m_params.get("serverlevel"), act.getServerlevel()))));
		String hbss = m_params.get("hbsscfg", "");
		act.setHBSSConfigName(hbss.length() == 0 ? null : hbss);
		act.setMTU(Util.parseInt(m_params.get("mtu"), act.getMTU()));
		act.setNegotiateMTU("yes".equals(m_params.get("negotiatemtu")));
		act.setTXWindow(Util.parseInt(m_params.get("txwindow"), act.getTXWindow()));
		act.setRXWindow(Util.parseInt(m_params.get("rxwindow"), act.getRXWindow()));
		act.setTestDelay(Util.parseInt(m_params.get("testdelay"), act.getTestDelay()));
		act.setMaxTestDelay(Util.parseInt(m_params.get("maxtestdelay"), act.getMaxTestDelay()));
		act.setMonitorNet("yes".equals(m_params.get("monitornet")));
		act.setResetDevice("yes".equals(m_params.get("resetdevice")));
		act.setResetWorkorder("yes".equals(m_params.get("resetworkorder")));
		if ( act.isNetQCheck() && act.getStatus() == ACT.STATUS_PERMITTED )
		{
			NetQCheckLicenses licenses = Boot.getNetQCheckLicenses();
			if ( !licenses.permitID(false, act.getId()) )
				return ( "Your license allows " + Boot.getLicenseNumNQCs() + " NetQCheck devices, and all are in use." );
			if ( act.getServerlevel() > 0 && !licenses.permitID(true, act.getId()) )
				return ( "Your license allows " + Boot.getLicenseNumNQCServers() + " NetQCheck servers, and all are in use." );
		}
		return ( null );
	}

	// "a.b.c.d", as ACTs.firmwareIntToString writes a firmware release, back to the release; -1 if it isn't one
	private static long actsFirmware ( String s )
	{
		StringTokenizer st = new StringTokenizer(s.trim(), ".");
		if ( st.countTokens() != 4 )
			return ( -1 );
		long n = 0;
		for ( int i = 0; i < 4; i++ )
		{
			int b = Util.parseInt(st.nextToken(), -1);
			if ( b < 0 || b > 255 )
				return ( -1 );
			n = ( n << 8 ) | b;
		}
		return ( n );
	}

	private static String actsOption ( String value, String text, boolean bSelected )
	{
		return ( "<option value=\"" + adminEsc(value) + "\"" + ( bSelected ? " selected" : "" ) + ">" + adminEsc(text) + "</option>" );
	}

	//==========================================================================================

	// Server status and usage: /myspeed/admin/status (the counters), /myspeed/admin/status/usage (UDB's export)
	private HttpResponse doStatusAdmin ( String path ) throws IOException
	{
		if ( !isAuthorised(ADMIN_ANY) )
			return ( loginRedirect() );
		if ( path.equals("/myspeed/admin/status/usage") )
		{
			StringBuffer sb = new StringBuffer();
			Boot.getUDB().doExport(sb);
			return ( new HttpResponse(200, "text/plain", sb.toString()) );
		}
		if ( !path.equals("/myspeed/admin/status") )
			return ( null );

		GlobalSettings gs = Boot.getGlobalSettings(false);
		String[] levels = { "Stopped", "Starting", "Started" };
		int level = m_server.getRunLevel();
		StringBuffer rows = new StringBuffer();
		rows.append(statusRow("Server", ( level >= 0 && level < levels.length ) ? levels[level] : "" + level));
		rows.append(statusRow("Status message", m_server.getStatusMessage()));
		rows.append(statusRow("Error", m_server.getError()));
		rows.append(statusRow("Uptime", com.pelvetro.util.U.toTimeInterval(m_server.getUptime())));
		rows.append(statusRow("Pages served", "" + m_server.getNumPages()));
		rows.append(statusRow("Speed tests", "" + m_server.getNumTests()));
		long mins = gs.getStatusReportInterval() / 60000L;
		rows.append(statusRow("Speed tests this " + mins + " minute interval", "" + m_server.getNumTestsInterval()));
		rows.append(statusRow("Speed tests last interval", "" + m_server.getNumTestsLastInterval()));
		rows.append(statusRow("Peak speed tests in an interval", "" + m_server.getNumPeakSpeedTestsInterval()));
		rows.append(statusRow("Clients connected", m_server.getNumClients() + " (peak " + m_server.getPeakNumClients() + ")"));
		rows.append(statusRow("Ticket wait (ms)", "" + m_server.getTicketWait()));
		synchronized ( stats.class )
		{
			rows.append(statusRow("Downloads (data.bin)", stats.nDownloadClients + " (" + stats.nDownloadClientsRunning + " running), "
			                      + stats.lDownloadBytes + " bytes in " + stats.lDownloadMillis + " ms"));
			rows.append(statusRow("Uploads (upload.bin)", stats.nUploadClients + ", " + stats.lUploadBytes + " bytes in "
			                      + stats.lUploadMillis + " ms"));
			rows.append(statusRow("DNS prefetches", stats.nDnsPrefetches + " in " + stats.lDnsPrefetchMillis + " ms"));
		}
		MonitorManager mm = Boot.getMonitorManager();
		int[] mon = ( mm == null ) ? null : mm.getMonitorCountersArray();
		if ( mon != null )
			rows.append(statusRow("Monitors", mon[0] + " OK, " + mon[1] + " warning, " + mon[2] + " critical, " + mon[3] + " down"));
		MonitorTestList mtl = MonitorManager.getMonitorTestList();
		rows.append(statusRow("Monitored hosts", "" + ( mtl == null ? 0 : mtl.size() )));
		Database db = Boot.getDatabase();
		rows.append(statusRow("Database cleanup", ( db != null && db.isCleaningUp() ) ? "Running" : "Not running"));
		return ( template("admin_status.html", new String[] { "ROWS" }, new String[] { rows.toString() }) );
	}

	private static String statusRow ( String name, String value )
	{
		return ( "<tr><td>" + adminEsc(name) + "</td><td>" + adminEsc(value) + "</td></tr>\n" );
	}

	// A data.bin download starts a speed test: refused over the configured test limit, else counted, and the
	// tester's host name looked up in the background
	private boolean speedTestStarted ()
	{
		if ( !m_server.isPermitted(m_ip, 0, 0) )
			return ( false );
		m_server.hitSpeedTest();
		DnsPrefetch.go(m_ip);
		return ( true );
	}

	// Writes the data.bin download here, to time it for the stats download counters
	private HttpResponse sendDownload ( HttpResponse r ) throws IOException
	{
		synchronized ( stats.class )
		{
			stats.nDownloadClients++;
			stats.nDownloadClientsRunning++;
		}
		long t = System.currentTimeMillis();
		try
		{
			writeResponse(r);
		}
		finally
		{
			synchronized ( stats.class )
			{
				stats.nDownloadClientsRunning--;
				stats.lDownloadBytes += r.bytesWritten;
				stats.lDownloadMillis += System.currentTimeMillis() - t;
			}
		}
		HttpResponse done = new HttpResponse(200);
		done.bytesWritten = r.bytesWritten;
		return ( done );
	}

	// The upload test's POST to upload.bin: its body (read by readRequest) is counted, then dropped
	private void uploadReceived ()
	{
		Boot.getUDB().newUploadStarted();
		Boot.getUDB().addUploadBytes(m_body.length);
		synchronized ( stats.class )
		{
			stats.nUploadClients++;
			stats.lUploadBytes += m_body.length;
			stats.lUploadMillis += System.currentTimeMillis() - m_lBodyStart;
		}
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
		if ( bDataBin && !speedTestStarted() )
			return ( new HttpResponse(403, "text/html", "<html><body><h1>403 Forbidden</h1><p>The limit of tests has been reached.</p></body></html>") );
		if ( bDataBin )
			Boot.getUDB().newDownloadStarted();
		if ( file.getName().equals("upload.bin") && "POST".equals(m_method) )
			uploadReceived();
		HttpResponse r = new HttpResponse(200, PriraVik.mimeType(file), Util.readFile(file.toString()));
		if ( bDataBin )
			Boot.getUDB().addDownloadBytes(r.responseData.length);
		return ( bDataBin ? sendDownload(r) : r );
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

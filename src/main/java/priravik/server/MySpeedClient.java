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

	// Satellite server requests: /myspeed/satellite/...
	private HttpResponse doSatellite ( String path ) throws IOException
	{
		return ( null );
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

	// Satellite servers admin: /myspeed/admin/satellites...
	private HttpResponse doSatellitesAdmin ( String path ) throws IOException
	{
		return ( null );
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

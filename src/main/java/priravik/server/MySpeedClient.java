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

		// plugin=hash of every plugin that has an agent half
		StringBuffer plugins = new StringBuffer();
		IPlugin[] all = Boot.getPlugins().getPlugins();
		for ( int i = 0; all != null && i < all.length; i++ )
			if ( all[i].isEnabled() && agentPluginJar(all[i]).isFile() )
				plugins.append(plugins.length() > 0 ? "," : "").append(all[i].getName()).append('=').append(all[i].getHash());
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
			sb.append("<h2>Agent " + agentsTxt(a.getFriendlyName()) + " (" + a.getAgentId() + ")</h2>\n<p>Connects every "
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
				sb.append("<tr><td>" + agentsTxt(inst.getFriendlyName()) + "</td><td>" + id + "</td><td>" + agentsTxt(inst.getMachineName())
				          + "</td><td>" + agentsTxt(inst.getConnectionAddress()) + "</td><td>"
				          + ( inst.getLastConnectionTime() == 0 ? "not connected" : new Date(inst.getLastConnectionTime()).toGMTString() )
				          + ( inst.isUninstall() ? ", uninstalling" : "" ) + "</td><td><code id=\"identity-" + id + "\">" + identity
				          + "</code><br><a href=\"/myspeed/admin/agents/sig.ini?instanceid=" + id + "\">sig.ini</a></td><td>"
				          + agentsButton("uninstall", "instanceid", id, null, null, "Uninstall")
				          + agentsButton("deleteinstance", "instanceid", id, null, null, "Delete") + "</td></tr>\n");
				Vector od = inst.getOnDemandTests();
				for ( int k = 0; od != null && k < od.size(); k++ )
					sb.append(agentsTestRow((AgentTest)od.elementAt(k), "on demand for " + agentsTxt(inst.getFriendlyName())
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
			specList.append("<tr><td>" + all[i].getTestSpecId() + "</td><td>" + agentsTxt(all[i].getFriendlyName()) + "</td><td>" + agentsTxt(options.toString())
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
				fields.append("<p>" + agentsTxt(plugins[i].getName() + " " + f[j].getName()) + ": <input type=\"text\" name=\""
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
		return ( "<tr><td>" + t.getTestId() + "</td><td>" + ( spec == null ? "(none)" : agentsTxt(spec.getFriendlyName()) ) + "</td><td>"
		         + t.getTestType() + "</td><td>" + t.getDelay() / 1000 + "</td><td>" + t.getNumTests() + "</td><td>"
		         + ( t.getURL() == null ? "this server" : agentsTxt(t.getURL()) ) + "</td><td>" + agentsTxt(t.getDBURL()) + "</td><td>" + last + "</td></tr>\n" );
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
		return ( "<option value=\"" + HTML.xsssafe(value, "fv") + "\">" + agentsTxt(text) + "</option>\n" );
	}

	private static String agentsTxt ( String s )
	{
		return ( s == null ? "" : HTML.xsssafe(s, "txt") );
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

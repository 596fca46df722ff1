/*
 * Exercises the admin pages of a running TestServer the way an admin would, by posting forms and
 * then checking redirects, page text and the effect on later requests. Most tests share one server
 * and one admin session, started once and closed once. Nothing resets the server between tests, so
 * users, config and ACL rules saved by one test stay in place for the others. The mirror test
 * instead builds its own server pointed at a local socket that plays a slow, refusing master. It
 * then follows the redirects from the save, through the wait page, to the problem page.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin pages (/myspeed/admin...) as an admin uses them, and the mirror save pages. */
class AdminTest
{
	private static TestServer g_server;
	private static String g_admin;

	@BeforeAll
	static void start() throws Exception
	{
		g_server = new TestServer().start();
		g_admin = g_server.admin();
	}

	@AfterAll
	static void stop()
	{
		g_server.close();
	}

	/**
	 * Both helpers send the shared admin session, so every request through them is made as the
	 * admin.
	 */
	private static TestServer.Reply post(String page, String form) throws Exception
	{
		return g_server.post(page, form, g_admin);
	}

	private static String page(String page) throws Exception
	{
		return g_server.request("GET", page, null, g_admin).body();
	}

	@Test
	void pagesOpenForAdminAndAreRefusedToThePublic() throws Exception
	{
		String[] pages = { "/myspeed/admin", "/myspeed/admin/config", "/myspeed/admin/serverlicensing", "/myspeed/admin/users",
			"/myspeed/admin/acl", "/myspeed/admin/ipaliases", "/myspeed/admin/plugins", "/myspeed/mirrorproblem?sourcepage=/x" };
		for (String p : pages)
		{
			// Without a session each page redirects to login carrying the requested page, and with
			// the admin session it answers 200.
			assertTrue(g_server.get(p).header("Location").startsWith("/myspeed/login?page="), p);
			assertEquals(200, g_server.request("GET", p, null, g_admin).code, p);
		}
		assertTrue(page("/myspeed/admin").contains("default password"));
		assertTrue(page("/myspeed/admin/plugins").contains("HTTP Download (httpget)"));
	}

	@Test
	void serverConfigIsSavedAndTakesEffect() throws Exception
	{
		// The form gives the running server's own address and port, and the URL-encoded root
		// redirect that the next lines check.
		TestServer.Reply r = post("/myspeed/admin/config", "httpaddress=127.0.0.1&httpport=" + g_server.port
			+ "&maxthreads=500&rootredirect=%2Fmyspeed%2Findex.html&limitnumperiod=days&timezone=LOCAL_SERVER_TIME");
		assertEquals("/myspeed/admin/config", r.header("Location"));
		// The new root redirect applies to the very next request for /, with no restart.
		assertEquals("/myspeed/index.html", g_server.get("/").header("Location"));
		assertTrue(page("/myspeed/admin/config").contains("name=\"rootredirect\" value=\"/myspeed/index.html\""));
	}

	@Test
	void newUserLogsInWithItsRightsAndIsLockedOut() throws Exception
	{
		// A user saved without a password gets a message in the reply body instead of a redirect.
		assertTrue(post("/myspeed/admin/users", "action=save&username=dan").body().contains("needs a password"));
		// log in and the users admin right (0x800), no general admin right
		String rights = "&auth1=yes&auth800=yes&maxfails=2&locktime=5";
		assertEquals("/myspeed/admin/users", post("/myspeed/admin/users", "action=save&username=carol&password=pw1" + rights)
			.header("Location"));
		String carol = g_server.login("carol", "pw1");
		assertEquals(200, g_server.request("GET", "/myspeed/admin/users", null, carol).code);
		assertEquals(302, g_server.request("GET", "/myspeed/admin/config", null, carol).code);

		// After this save only pw2 logs in. Two wrong attempts then reach maxfails=2, so even the
		// right password is refused with a locked-out message.
		post("/myspeed/admin/users", "action=save&username=carol&password=pw2" + rights);
		g_server.login("carol", "pw2");
		for (int i = 0; i < 2; i++)
			g_server.post("/myspeed/login", "username=carol&password=wrong", null);
		assertTrue(g_server.post("/myspeed/login", "username=carol&password=pw2", null).body().contains("locked out"));
	}

	@Test
	void aclDenyRuleTakesEffect() throws Exception
	{
		post("/myspeed/admin/acl", "rules=d%2C127.0.0.1%2C%2Fmyspeed%2Fsecret*%2C-");
		assertEquals(403, g_server.get("/myspeed/secret.html").code);
		assertTrue(page("/myspeed/admin/acl").contains("d,127.0.0.1,/myspeed/secret*,-"));
		// A malformed rule is rejected with a message, and the rule saved earlier stays in force.
		assertTrue(post("/myspeed/admin/acl", "rules=d%2C1.2.3%2C-").body().contains("not valid"));
		assertEquals(403, g_server.get("/myspeed/secret.html").code, "an invalid rule saves nothing");
	}

	@Test
	void ipAliasIsSavedShownAndDeleted() throws Exception
	{
		// an empty field must not drop the alias from ipaliases.db
		post("/myspeed/admin/ipaliases", "action=save&ip=10.1.2.3&field1=Europe&field2=&field3=Paris&field4=HQ&field5=1&field6=Router");
		assertTrue(page("/myspeed/admin/ipaliases").contains("<td>Paris</td>"));
		// The edit page for one IP comes back filled with the stored field values.
		assertTrue(page("/myspeed/admin/ipaliases?ip=10.1.2.3").contains("name=\"field1\" value=\"Europe\""));
		post("/myspeed/admin/ipaliases", "action=delete&ip=10.1.2.3");
		assertFalse(page("/myspeed/admin/ipaliases").contains("10.1.2.3"));
	}

	@Test
	void licenceKeyIsRefusedAndTheTrialGoesOn() throws Exception
	{
		// A key in the wrong form is refused, and the reply page still reports the trial state.
		String s = post("/myspeed/admin/serverlicensing", "key=ABCD-1234&which=primary").body();
		assertTrue(s.contains("Invalid key syntax"), s);
		assertTrue(s.contains("State: Trial, "));
		assertTrue(page("/myspeed/admin").contains("License: Trial, "));
	}

	@Test
	void mirrorSaveWaitsThenShowsTheMastersRefusal() throws Exception
	{
		// a master that refuses each change after 7 s, longer than the 5 s a save waits
		try (ServerSocket master = new ServerSocket(0); TestServer s = new TestServer())
		{
			// Each accepted connection is served on its own thread. Once the ServerSocket is
			// closed by the try-with-resources, accept throws and this loop returns.
			Thread t = new Thread(() -> {
				while (true)
					try
					{
						Socket c = master.accept();
						new Thread(() -> refuseLater(c)).start();
					}
					catch (Exception e)
					{
						return;
					}
			});
			t.setDaemon(true);
			t.start();
			// The mirror settings and the master's machine entry must be written before s.start so
			// that the server reads them when it starts.
			Files.writeString(new File(s.dir, "local.ini").toPath(), "MirrorActive=yes\nMirrorType=3\n", StandardOpenOption.APPEND);
			Files.writeString(new File(s.dir, "machines.db").toPath(),
				"a=id=1,fname=master,dbid=1,mirror=16,addr=127.0.0.1:" + master.getLocalPort() + "\r\n");
			s.start();
			String admin = s.admin();
			// On a mirror, the user save redirects to a wait page with a ticket instead of back to
			// the users page.
			String wait = s.post("/myspeed/admin/users", "action=save&username=erin&password=pw1&auth1=yes", admin).header("Location");
			assertTrue(wait.startsWith("/myspeed/mirrorwait?ticket="), wait);
			assertTrue(s.request("GET", wait, null, admin).body().contains("Please wait"));
			String next = wait;
			// Polls at most 40 times, 500 ms apart (about 20 s), re-requesting the same wait URL.
			// A reply other than 302 leaves next on the wait page.
			for (int i = 0; i < 40 && next.startsWith("/myspeed/mirrorwait"); i++)
			{
				Thread.sleep(500);
				TestServer.Reply r = s.request("GET", wait, null, admin);
				next = r.code == 302 ? r.header("Location") : wait;
			}
			// The problem page carries the page the save came from, URL-encoded.
			assertTrue(next.startsWith("/myspeed/mirrorproblem?sourcepage=%2Fmyspeed%2Fadmin%2Fusers"), next);
			assertTrue(s.request("GET", next, null, admin).body().contains("Refused by the master"));
		}
	}

	/**
	 * Plays the master for one connection: it drains the request, holds the reply until 7 s after
	 * accepting, then sends an HTTP/1.0 reply whose body reports the refusal. Every failure is
	 * swallowed, and the socket is closed on leaving the try.
	 */
	private static void refuseLater(Socket c)
	{
		try (c)
		{
			long until = System.currentTimeMillis() + 7000;
			// The request is read until EOF or until 1 s passes with no data, since the client may
			// keep the connection open.
			c.setSoTimeout(1000);
			InputStream in = c.getInputStream();
			try
			{
				while (in.read(new byte[4096]) > 0)
					;
			}
			catch (Exception e)
			{
			}
			// Math.max keeps the sleep from going negative when draining took longer than 7 s,
			// because Thread.sleep throws on a negative time.
			Thread.sleep(Math.max(0, until - System.currentTimeMillis()));
			byte[] body = "status=error;error=Refused by the master\r\n".getBytes();
			OutputStream out = c.getOutputStream();
			// Content-Length is taken from the encoded body's byte length.
			out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
			out.write(body);
		}
		catch (Exception e)
		{
		}
	}
}

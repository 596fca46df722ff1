package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The server's start, lock and stop, and the web server's core: files, redirect, logon, ACL, logs. */
class ServerTest
{
	@Test
	void startsLocksAndStops() throws Exception
	{
		try (TestServer s = new TestServer().start())
		{
			assertEquals("127.0.0.1:" + s.port, Files.readString(new File(s.dir, "service.addr").toPath()).trim());
			assertTrue(s.log("console").contains("Web Server started"));
			Process second = TestServer.java(s.dir, "priravik.server.Boot", "-nogui", "-nojvmcheck", "-x");
			assertEquals(234, second.waitFor(), "a second instance is refused by the lock");
			assertEquals(0, s.stop());
		}
	}

	@Test
	void servesFilesRedirectsAndLogs() throws Exception
	{
		try (TestServer s = new TestServer().start())
		{
			TestServer.Reply r = s.get("/myspeed/index.html");
			assertEquals(200, r.code);
			assertEquals("text/html", r.header("Content-Type"));
			assertEquals("/myspeed/", s.get("/").header("Location"));
			assertEquals(404, s.get("/myspeed/nothing.html").code);
			assertEquals(403, s.get("/myspeed/../local.ini").code);
			assertTrue(s.log("www").contains("GET /myspeed/index.html\t200"));
			assertTrue(s.log("hack").contains("local.ini"), "path traversal is logged as a hack");
		}
	}

	@Test
	void logonAndLogoff() throws Exception
	{
		try (TestServer s = new TestServer().start())
		{
			String cookie = s.admin();
			assertTrue(s.request("GET", "/myspeed/login", null, cookie).body().contains("Logged in as <b>admin</b>"));
			assertEquals(302, s.request("GET", "/myspeed/logoff", null, cookie).code);
			assertTrue(s.request("GET", "/myspeed/login", null, cookie).body().contains("Not logged in"));
			assertTrue(s.post("/myspeed/login", "username=admin&password=wrong", null).body().contains("wrong password"));
		}
	}

	@Test
	void aclDeniesAndRequiresLogon() throws Exception
	{
		TestServer s = new TestServer();
		long ip = 2130706433L; // 127.0.0.1
		Files.writeString(new File(s.dir, "acl.txt").toPath(),
			"d," + ip + "," + ip + ",/myspeed/secret*,-\r\nu," + ip + "," + ip + ",/myspeed/members*,-\r\nd," + ip + "," + ip + ",/myspeed/*/,-\r\n");
		try (s)
		{
			s.start();
			assertEquals(403, s.get("/myspeed/secret.html").code);
			assertTrue(s.get("/myspeed/members.html").header("Location").startsWith("/myspeed/login"));
			assertEquals(404, s.request("GET", "/myspeed/members.html", null, s.admin()).code);
			assertEquals(200, s.get("/myspeed/index.html").code);
			assertEquals(403, s.get("/myspeed/publish/test/").code, "a pattern's last part matches the URL's end");
		}
	}
}

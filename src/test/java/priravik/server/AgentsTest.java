package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Remote agents: the agents admin page, the /myspeed/rta requests, and an agent process registered by its identity. */
public class AgentsTest
{
	private static final String PAGE = "/myspeed/admin/agents";

	@Test
	void agentRegistersRunsItsTestAndStopsWhenUninstalled() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			String admin = server.admin();
			assertEquals(302, server.post(PAGE, "action=newtestspec&name=Small&plugin=httpget&httpget_bytes=20000", admin).code);
			assertEquals(302, server.post(PAGE, "action=newagent&name=Office&connectinterval=2&continuous=y", admin).code);
			String page = server.request("GET", PAGE, null, admin).body();
			String spec = find(page, "<tr><td>(\\d+)</td><td>Small</td>");
			String agent = find(page, "<h2>Agent Office \\((\\w+)\\)</h2>");
			server.post(PAGE, "action=newtest&agentid=" + agent + "&testspecid=" + spec + "&type=1&delay=3600", admin);
			server.post(PAGE, "action=newinstance&agentid=" + agent + "&name=Desk", admin);
			page = server.request("GET", PAGE, null, admin).body();
			String instance = find(page, "<tr><td>Desk</td><td>(\\w+)</td>");

			// the identity text names the URL of the instance's sig.ini, as GetSignatureDialog reads it
			String identity = find(page, "<code id=\"identity-" + instance + "\">(\\w+)</code>");
			byte[] sig = priravik.rta.U.readUrl(new URL(priravik.rta.U.decFromHex(identity)));
			assertEquals(server.request("GET", PAGE + "/sig.ini?instanceid=" + instance, null, admin).body(), new String(sig));
			assertTrue(new String(sig).contains("instanceid=" + instance + "\r\n"));

			File dir = Files.createTempDirectory("rta").toFile();
			Files.write(new File(dir, "sig.ini").toPath(), sig);
			Process agentProcess = TestServer.java(dir, "priravik.rta.Boot");
			try
			{
				// the result is in the database, under the instance's name
				String report = "";
				for (long until = System.currentTimeMillis() + 60000; !report.contains("<p>1 records</p>")
					&& System.currentTimeMillis() < until; Thread.sleep(500))
					report = server.request("GET", "/myspeed/db/runtemplate?sid=Office%2FDesk", null, admin).body();
				assertTrue(report.matches("(?s).*<td>Office/Desk</td><td>127.0.0.1</td>(<td></td>)*<td>20000</td>.*"), report);
				String www = server.log("www");
				assertTrue(www.contains("GET /myspeed/rta/plugin?plugin=httpget\t200"), www);
				assertTrue(www.contains("GET /myspeed/plugin/httpget/data?bytes=20000\t200"), www);
				assertTrue(server.request("GET", PAGE, null, admin).body().contains("<tr><td>Desk</td><td>" + instance + "</td><td>"
					+ java.net.InetAddress.getLocalHost().getHostName() + "</td>"));

				// uninstalling: the next poll answers "uninstall", the agent stops and the instance is gone
				server.post(PAGE, "action=uninstall&instanceid=" + instance, admin);
				assertTrue(agentProcess.waitFor(60, TimeUnit.SECONDS), "agent still running");
				assertEquals(0, agentProcess.exitValue());
				assertTrue(server.log("www").contains("instanceid=" + instance + "\t200\t11\t"));
				assertEquals(403, server.get("/myspeed/rta/tasks?pver=2&local=n&instanceid=" + instance).code);
			}
			finally
			{
				agentProcess.destroy();
			}
		}
	}

	@Test
	void unknownInstancesAndOtherUsersAreRefused() throws Exception
	{
		try (TestServer server = new TestServer().start())
		{
			TestServer.Reply r = server.get("/myspeed/rta/tasks?pver=2&local=n&computerid=x&instanceid=NOSUCH");
			assertEquals(403, r.code);
			assertEquals("accessdenied", r.body());
			assertEquals(403, server.get("/myspeed/rta/sig?instanceid=NOSUCH").code);

			// the page and its actions are for an administrator of remotes
			assertTrue(server.get(PAGE).header("Location").contains("/myspeed/login"));
			assertTrue(server.post(PAGE, "action=newagent&name=X", null).header("Location").contains("/myspeed/login"));

			// a test setting of the wrong type is refused, and nothing is saved
			String admin = server.admin();
			r = server.post(PAGE, "action=newtestspec&name=Bad&plugin=httpget&httpget_bytes=many", admin);
			assertTrue(r.header("Location").contains("error="));
			String page = server.request("GET", PAGE, null, admin).body();
			assertTrue(!page.contains("<td>Bad</td>"));

			// agents ask as the public user: without its remote agents right (0x80) even a known instance is refused
			String tasks = "/myspeed/rta/tasks?pver=2&local=y&instanceid=" + find(page, "<tr><td>Local Server</td><td>(\\w+)</td>");
			assertTrue(server.get(tasks).body().startsWith("tasks="));
			server.post("/myspeed/admin/users", "action=save&username=public&auth1=yes&auth2=yes&auth40=yes", admin);
			assertEquals(403, server.get(tasks).code);
		}
	}

	private static String find(String s, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(s);
		assertTrue(m.find(), regex + " not in " + s);
		return m.group(1);
	}
}

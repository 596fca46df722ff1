package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Satellite servers: the master's satellites page and /myspeed/satellite requests, and a satellite (satellite.id, satellite.ini) checking in. */
class SatelliteTest
{
	private static TestServer g_master;
	private static String g_admin;

	@BeforeAll
	static void start() throws Exception
	{
		g_master = new TestServer().start();
		g_admin = g_master.admin();
	}

	@AfterAll
	static void stop()
	{
		g_master.close();
	}

	private static String page(String page) throws Exception
	{
		return g_master.request("GET", page, null, g_admin).body();
	}

	/** adds a satellite on the master's page and returns its id */
	private static String add(String name) throws Exception
	{
		assertEquals(302, g_master.post("/myspeed/admin/satellites/add", "name=" + name, g_admin).code);
		return page("/myspeed/admin/satellites").replaceAll("(?s).*<td>" + name + "</td><td>(\\w+)</td>.*", "$1");
	}

	private static String checkIn(String id) throws Exception
	{
		Base64.Encoder b64 = Base64.getEncoder();
		return g_master.post("/myspeed/satellite/checkin?ssid=" + id, "ssid=" + id + "&status=\\" + b64.encodeToString("Initializing".getBytes())
			+ "&serverurl=\\" + b64.encodeToString("-".getBytes()), null).body();
	}

	@Test
	void satelliteChecksInGetsItsOptionsAndPluginAndUninstallsWhenDeleted() throws Exception
	{
		assertTrue(g_master.get("/myspeed/admin/satellites").header("Location").startsWith("/myspeed/login?page="));
		String id = add("Branch");
		assertTrue(page("/myspeed/admin/satellites").contains("<td>Branch</td><td>" + id + "</td><td>never</td>"));
		try (TestServer sat = new TestServer())
		{
			g_master.post("/myspeed/admin/satellites/edit", "id=" + id + "&options=yes&httpaddress=127.0.0.1&httpport=" + sat.port
				+ "&rootredirect=/myspeed/from-master", g_admin);
			Files.writeString(new File(sat.dir, "satellite.id").toPath(), "");
			Files.write(new File(sat.dir, "satellite.ini").toPath(),
				g_master.request("GET", "/myspeed/admin/satellites/satellite.ini?id=" + id, null, g_admin).data);
			File plugin = new File(sat.dir, "plugins/httpget.mcsplugin");
			assertTrue(plugin.delete());
			sat.start();

			assertEquals("/myspeed/from-master", sat.get("/").header("Location"));
			assertArrayEquals(Files.readAllBytes(new File(g_master.dir, "plugins/httpget.mcsplugin").toPath()), Files.readAllBytes(plugin.toPath()));
			assertEquals(1000, sat.get("/myspeed/plugin/httpget/data?bytes=1000").data.length);
			assertTrue(page("/myspeed/admin/satellites").contains("<td>Branch</td><td>" + id + "</td><td>yes</td>"));
			// the edit page's config form is the satellite's own, kept through satellites.db (line breaks and all)
			String edit = page("/myspeed/admin/satellites/edit?id=" + id);
			assertTrue(edit.contains("<select name=\"httpaddress\"") && edit.contains("<option value=\"LOCAL_SERVER_TIME\""), edit);

			g_master.post("/myspeed/admin/satellites/delete", "id=" + id, g_admin);
			assertTrue(sat.process().waitFor(90, TimeUnit.SECONDS));
			assertEquals(0, sat.process().exitValue());
			assertTrue(sat.log("console").contains("Server requested uninstall"));
		}
		assertFalse(page("/myspeed/admin/satellites").contains(id));
	}

	@Test
	void checkInReplyFollowsTheMastersRecordOfTheSatellite() throws Exception
	{
		assertEquals("uninstall", checkIn("nosuch").trim());
		assertEquals(404, g_master.get("/myspeed/satellite/plugin?plugin=../satellites.db").code);
		String id = add("Lab");
		String reply = checkIn(id);
		assertFalse(reply.contains("options="), reply);
		assertTrue(reply.matches("(?s)plugins=(\\w+=\\w{40},)*httpget=\\w{40}(,\\w+=\\w{40})*\\s*"), reply);

		// disabled plugins and options are saved (satellites.db is read back) and sent
		g_master.post("/myspeed/admin/satellites/edit", "id=" + id + "&disable_httpget=yes&options=yes&httpport=19999&domains=a.example%0D%0Ab.example"
			+ "&otheroptions=capacity.udpport%3D9000", g_admin);
		assertTrue(page("/myspeed/admin/satellites/edit?id=" + id).contains("name=\"disable_httpget\" value=\"yes\" checked"));
		reply = checkIn(id);
		assertTrue(reply.contains("plugins=") && !reply.contains("httpget="), reply);
		String options = new String(Base64.getDecoder().decode(reply.replaceAll("(?s).*options=(\\S+).*", "$1")));
		assertTrue(options.contains("httpport=19999\r\n") && options.contains("domains=a.example+b.example\r\n")
			&& options.contains("capacity.udpport=9000\r\n"), options);
	}

	@Test
	void missingOrCorruptSatelliteIniStopsTheSatellite() throws Exception
	{
		for (String ini : new String[] { null, "host=127.0.0.1:1\n" })
		{
			File dir = Files.createTempDirectory("sat").toFile();
			Files.writeString(new File(dir, "satellite.id").toPath(), "");
			if (ini != null)
				Files.writeString(new File(dir, "satellite.ini").toPath(), ini);
			Process p = TestServer.java(dir, "priravik.server.Boot", "-nogui", "-nojvmcheck");
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(255, p.exitValue());
			assertTrue(Files.readString(new File(dir, "console.txt").toPath()).contains("The file satellite.ini could not be found (or is corrupt)."));
		}
	}
}

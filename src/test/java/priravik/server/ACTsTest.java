/*
 * Drives the ACT devices admin page of a running TestServer over HTTP and checks the result in
 * three places: the rendered device list, the acts.db and per-device files in the server folder,
 * and the NetQCheck licence list in the user's home. One server and one admin session are created
 * before all tests and shared by both. The server is closed after all tests, and this run's
 * licence ID is taken back out of the home-folder list.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ACT devices page (/myspeed/admin/acts): ACTs, their groups and the NetQCheck licences. */
class ACTsTest
{
	private static TestServer g_server;
	private static String g_admin;

	@BeforeAll
	static void start() throws Exception
	{
		g_server = new TestServer().start();
		g_admin = g_server.admin();
	}

	// the NetQCheck licence list is kept in the user's home (Boot.protectedStorageDir): a new ID each run, taken out again
	private static final String NQC_ID = "acts-test-" + System.currentTimeMillis();
	/**
	 * This file lives outside the server's temporary folder, so it outlives the server and must be
	 * cleaned by stop.
	 */
	private static final Path NQC_IDS = Path.of(System.getProperty("user.home"), "vw", "nqcids.db");

	@AfterAll
	static void stop() throws Exception
	{
		g_server.close();
		// The file may be absent if no licence was ever written, and Files.readAllLines would
		// throw on a missing file.
		if (Files.exists(NQC_IDS))
		{
			java.util.List<String> ids = Files.readAllLines(NQC_IDS);
			// List.remove(Object) drops only the first line equal to the ID.
			ids.remove(NQC_ID);
			Files.write(NQC_IDS, ids);
		}
	}

	private static TestServer.Reply post(String form) throws Exception
	{
		return g_server.post("/myspeed/admin/acts", form, g_admin);
	}

	@Test
	void netQCheckDeviceIsCreatedGroupedAndPermittedWithALicence() throws Exception
	{
		// Tmp is added and then removed so the page check below can show that removegroup really
		// takes a group out.
		post("action=addgroup&group=London");
		post("action=addgroup&group=Tmp");
		post("action=removegroup&group=Tmp");
		String id = NQC_ID;
		// A successful create answers with a redirect to the new device's own page.
		assertEquals("/myspeed/admin/acts?id=" + id, post("action=create&nqc=yes&id=" + id).header("Location"));
		assertEquals("/myspeed/admin/acts?id=" + id, post("action=save&id=" + id + "&name=Lobby&group=London&status=1"
			+ "&tgtfirmware=3.1.0.7&serverlevel=0&mtu=1400&negotiatemtu=yes&txwindow=65535&rxwindow=65535&testdelay=8"
			+ "&maxtestdelay=300&monitornet=yes&hbsscfg=").header("Location"));

		String page = g_server.request("GET", "/myspeed/admin/acts", null, g_admin).body();
		assertTrue(page.contains("<td>Lobby</td><td></td><td></td><td>London</td><td>Permitted</td><td>yes, licensed</td>"), page);
		assertFalse(page.contains("Tmp"), page);
		// The group list is written at the start of acts.db.
		assertTrue(Files.readString(new File(g_server.dir, "acts.db").toPath()).startsWith("g=London,"));
		// The dotted firmware version is expected to be stored with one byte per part: 3·2^24 +
		// 1·2^16 + 0·2^8 + 7 = 50397191.
		assertTrue(Files.readString(new File(g_server.dir, "acts/act-" + id + ".db").toPath()).contains(",tgtfirmware=50397191,"));
		assertTrue(Files.readAllLines(NQC_IDS).contains(id));
	}

	@Test
	void publicUserIsRefused() throws Exception
	{
		// A request with no session is redirected to the login page instead of being served.
		assertTrue(g_server.get("/myspeed/admin/acts").header("Location").startsWith("/myspeed/login?page="));
		assertTrue(g_server.post("/myspeed/admin/acts", "action=create&id=acts-test-public", null).header("Location")
			.startsWith("/myspeed/login?page="));
		// A refused create must leave no device file behind.
		assertFalse(new File(g_server.dir, "acts/act-acts-test-public.db").exists());
	}
}

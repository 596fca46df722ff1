/*
 * One server and one admin cookie are shared by both tests, which run in @Order so that the second
 * sees the counters the first left. row reads a status table value by its label cell. The first
 * test checks that one download and one upload move the counters and that the usage export reads
 * db/usage.db. The second sets a limit of one test per hour and checks that the next download is
 * refused.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The status page (/myspeed/admin/status), its usage export, and the speed test's data.bin / upload.bin requests. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatusTest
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

	private static String status() throws Exception
	{
		return g_server.request("GET", "/myspeed/admin/status", null, g_admin).body();
	}

	/** the value in the status table's row of that name */
	private static String row(String page, String name)
	{
		// Pattern.quote is needed because labels hold regex characters such as the parentheses in
		// "Downloads (data.bin)". The first matching row is used.
		Matcher m = Pattern.compile("<td>" + Pattern.quote(name) + "</td><td>([^<]*)</td>").matcher(page);
		assertTrue(m.find(), name);
		return m.group(1);
	}

	@Test
	@Order(1)
	void downloadAndUploadMoveTheCountersAndUsageIsExported() throws Exception
	{
		assertTrue(g_server.get("/myspeed/admin/status").header("Location").startsWith("/myspeed/login?page="));
		assertTrue(g_server.get("/myspeed/admin/status/usage").header("Location").startsWith("/myspeed/login?page="));
		String before = status();
		// This test runs first on a fresh server, so no speed test has been counted yet.
		assertEquals("0", row(before, "Speed tests"));

		TestServer.Reply r = g_server.get("/myspeed/data.bin");
		assertEquals(200, r.code);
		// data.bin is 10485760 bytes (10 × 1024 × 1024).
		assertEquals(10485760, r.data.length);
		// The body is "x=" plus 998 characters, 1000 bytes in all, which is the byte count the
		// Uploads row must show. The reply body is 9 bytes.
		assertEquals(9, g_server.post("/myspeed/upload.bin", "x=" + "u".repeat(998), null).data.length);

		String after = status();
		// Comparing with "before" works because requests, including the status page itself, raise
		// Pages served.
		assertTrue(Integer.parseInt(row(after, "Pages served")) > Integer.parseInt(row(before, "Pages served")));
		assertEquals("1", row(after, "Speed tests"));
		assertTrue(row(after, "Downloads (data.bin)").startsWith("1 (0 running), 10485760 bytes"));
		assertTrue(row(after, "Uploads (upload.bin)").startsWith("1, 1000 bytes"));

		// usage.db holds the closed 5 minute slots
		Files.writeString(new File(g_server.dir, "db/usage.db").toPath(), "1765400000000\t3\t1\t31457280\t100000\n");
		// The usage row written just above holds, tab-separated, a millisecond time, downloads,
		// uploads, bytes down and bytes up. The export keeps the four counts and ends the line
		// with CRLF.
		r = g_server.request("GET", "/myspeed/admin/status/usage", null, g_admin);
		assertEquals("text/plain", r.header("Content-Type"));
		assertTrue(r.body().startsWith("Date/Time\tDownloads Started\tUploads Started\tBytes Downloaded\tBytes Uploaded\r\n"));
		assertTrue(r.body().contains("\t3\t1\t31457280\t100000\r\n"));
	}

	@Test
	@Order(2)
	void testLimitRefusesTheDownloadOverIt() throws Exception
	{
		// HitLog counts the hits made after the first whole second (the first download's is not counted)
		Thread.sleep(1100);
		// The count is read now because the first test already left it at 1.
		int tests = Integer.parseInt(row(status(), "Speed tests"));
		// The address and port are resent so the server keeps listening where the tests connect.
		// The limit set is 1 test per 1 hour, and a saved form answers 302.
		assertEquals(302, g_server.post("/myspeed/admin/config", "httpaddress=127.0.0.1&httpport=" + g_server.port
			+ "&maxthreads=500&limitusers=yes&limitnumtests=1&limitnumtime=1&limitnumperiod=hours"
			+ "&timezone=LOCAL_SERVER_TIME", g_admin).code);
		assertEquals(200, g_server.get("/myspeed/data.bin").code);
		// The second download within the hour is over the limit and is refused with 403. The count
		// below rises by one only, for the download that was allowed.
		assertEquals(403, g_server.get("/myspeed/data.bin").code);
		assertEquals("" + (tests + 1), row(status(), "Speed tests"));
	}
}

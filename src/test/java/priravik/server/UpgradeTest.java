package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The upgrades at start, on the samples in src/test/resources/upgrade: an old install (v7: a V7 database db/myspeed.db
 * and agents with URLs, for Boot.doUpgrade) and a VisualPulse v6 folder (vip: vip/h-*.txt and startup.ini).
 */
public class UpgradeTest
{
	/** a fresh install folder (with the built plugins) holding the sample, less the named plugins */
	private static TestServer folder(String sample, String... noPlugins) throws Exception
	{
		TestServer s = new TestServer();
		TestServer.copyTree(Path.of("src/test/resources/upgrade", sample), s.dir.toPath());
		for (String name : noPlugins)
			Files.delete(new File(s.dir, "plugins/" + name + ".mcsplugin").toPath());
		return s;
	}

	private static String read(TestServer s, String file) throws IOException
	{
		return Files.readString(new File(s.dir, file).toPath(), StandardCharsets.ISO_8859_1);
	}

	/** a database report page (/myspeed/db/...), as the admin */
	private static String page(TestServer s, String path) throws IOException
	{
		TestServer.Reply r = s.request("GET", path, null, s.admin());
		assertEquals(200, r.code, path);
		return r.body();
	}

	/** a row of a record's page: its name and value */
	private static String row(String name, String value)
	{
		return "<tr><td>" + name + "</td><td>" + value;
	}

	private static String enc(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	@Test
	void v7DatabaseAndOldAgentURLs() throws Exception
	{
		// a line with an unreadable number is left out, and the lines after it are still taken
		TestServer s = folder("v7");
		String v7 = read(s, "db/myspeed.db");
		int eol = v7.indexOf('\n') + 1;
		Files.writeString(new File(s.dir, "db/myspeed.db").toPath(), v7.substring(0, eol) + "t=1104582600000\ta=192.0.2.9\td=1.5e6\tI=5\r\n"
			+ v7.substring(eol), StandardCharsets.ISO_8859_1);
		try (s)
		{
			s.start();
			assertTrue(s.console().contains("Database upgrade completed successfully"), s.console());
			assertFalse(new File(s.dir, "db/myspeed.db").exists());
			assertTrue(new File(s.dir, "db/myspeed.v7db.old").exists());
			// every V7 record is a speed record, and only the second one is also a VoIP record
			assertTrue(page(s, "/myspeed/db/runtemplate?id=0").contains("<p>3 records</p>"));
			String r1 = page(s, "/myspeed/db/report?id=1");
			String[] rows = { row("Test", "speed"), row("Time", new Date(1104580800000L).toGMTString()), row("IP", "203.0.113.5"),
				row("DNS name", "client1.example.net"), row("ISP", "Example ISP"), row("Country", "US"), row("SID", "alice"),
				row("Test to", "[Server]"), row("dspeed", "1500000.00 "), row("rtt", "35.00 "), row("dms", "<pre>100,200,400,800</pre>") };
			for (String r : rows)
				assertTrue(r1.contains(r), r + "\n" + r1);
			String r3 = page(s, "/myspeed/db/report?id=3");
			assertTrue(r3.contains(row("Test", "voip")) && r3.contains(row("SID", "bob")) && r3.contains(row("jitter", "12.50 "))
				&& r3.contains(row("loss", "<pre>n,n,y,n</pre>")), r3);

			// the old agent's URLs became publications of that agent, and left the agent
			String pubs = read(s, "publications.db");
			assertTrue(pubs.contains("url=" + enc("/publish/oldtest") + ",type=1,testspecid=0,rasidprompt=y,"), pubs);
			assertTrue(pubs.contains("url=" + enc("/publish/branch/speed") + ",type=1,testspecid=0,rasidprompt=n,rausersidprompt=-,rafixedsid="
				+ enc("Branch office") + ",raagentid=1200000001,"), pubs);
			assertTrue(read(s, "agents.db").contains("id=1200000001,fname=" + enc("Old Agent") + ",simul=n,tests=;v2|9|1200000002|1|-|"));
			assertFalse(read(s, "agents.db").contains(enc("oldtest")));
		}
	}

	@Test
	void visualPulseFolder() throws Exception
	{
		// no port plugin: that record is left out, the others are imported
		try (TestServer s = folder("vip", "port").start())
		{
			long until = System.currentTimeMillis() + 60000;
			while (!new File(s.dir, "vip/oldh-20240115.txt").exists() && System.currentTimeMillis() < until)
				Thread.sleep(200);
			assertTrue(s.log("console").contains("imported and can be safely removed"), s.log("console"));
			assertTrue(s.log("console").contains(" Upgrading for " + new Date("2024/01/15 10:01:00")
				+ " failed: could not create a plugin test for this record"));

			assertTrue(page(s, "/myspeed/db/runtemplate?id=0").contains("<p>3 records</p>"));
			// latency is ms / num and loss the error count, at the record's local time
			String r1 = page(s, "/myspeed/db/report?id=1");
			String[] rows = { row("Test", "ping"), row("Time", new Date("2024/01/15 10:00:00").toGMTString()), row("IP", "192.0.2.10"),
				row("DNS name", "router1"), row("Test to", "192.0.2.10"), row("latency", "120.00 "), row("loss", "0.00 ") };
			for (String r : rows)
				assertTrue(r1.contains(r), r + "\n" + r1);
			String r2 = page(s, "/myspeed/db/report?id=2");
			assertTrue(r2.contains(row("Test", "router")) && r2.contains(row("DNS name", "gateway")) && r2.contains(row("latency", "1000.00 "))
				&& r2.contains(row("totalios", "24.75 ")), r2);
			// a line of the older form, without its record type, is a ping record
			String r3 = page(s, "/myspeed/db/report?id=3");
			assertTrue(r3.contains(row("Test", "ping")) && r3.contains(row("IP", "192.0.2.20")) && r3.contains(row("latency", "50.00 ")), r3);

			// its settings (startup.ini, VisualPulseINI) are taken into local.ini
			assertFalse(new File(s.dir, "startup.ini").exists());
			assertTrue(read(s, "local.ini").contains("\nping.interval=10000\n"));
		}
	}
}

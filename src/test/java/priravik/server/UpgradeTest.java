package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The upgrades at start, on the samples in src/test/resources/upgrade: an old install (v7: a V7 database db/myspeed.db
 * and agents with URLs, for Boot.doUpgrade) and a VisualPulse v6 folder (vip: vip/h-*.txt and startup.ini).
 */
public class UpgradeTest
{
	/**
	 * Stand-in for the result plugins that the old records name (speed, voip, ping, router): these are separate
	 * products and do not ship. It is built under each name as plugins/<name>.mcsplugin, the way Plugins loads one.
	 */
	private static final String PLUGIN = """
		package mssplugins.%1$s;
		import priravik.server.*;
		public class %1$s extends IPlugin
		{
			public String getName() { return "%1$s"; }
			public short getDatabaseMask() { return %2$d; }
			public String getDescription() { return "%1$s"; }
			public String getDisplayName() { return "%1$s"; }
			public String getShortDisplayName() { return "%1$s"; }
			public String[][] getServerConfig() { return null; }
			public void setServerConfig(KeyValueLine config) { }
			public int getBuildNumber() { return 1; }
			public int getMinRequiredServerVersion() { return 0; }
			protected boolean startup() { return true; }
			protected boolean shutdown() { return true; }
			public boolean startServer() { return true; }
			public boolean stopServer() { return true; }
			public void reconfigureServer() { }
			public Object[][] getMSSOptions() { return null; }
			public HttpResponse getHttpResponse(MySpeedClient mc, String url, KeyValueLine params,
				java.util.Vector keys, java.util.Vector values, boolean bFake) { return null; }
			protected DatabaseField[] getDatabaseFields() { return new DatabaseField[0]; }
			public String[][] getDatabaseResultSubstitutions(DetailFile df, boolean bHTML) { return null; }
			public String[] getAppletTabs() { return null; }
			public String[] getAppletTests() { return null; }
			public AppletConfigField[] getAppletConfigFields() { return null; }
			public String getAgentTestFriendlyName() { return "%1$s"; }
		}
		""";

	private static File g_plugins;

	@BeforeAll
	static void buildPlugins() throws Exception
	{
		g_plugins = Files.createTempDirectory("plugins").toFile();
		String[] names = { "speed", "voip", "ping", "router" };
		String[] args = new String[names.length + 5];
		args[0] = "-nowarn";
		args[1] = "-cp";
		args[2] = "target/classes";
		args[3] = "-d";
		args[4] = g_plugins.toString();
		for (int i = 0; i < names.length; i++)
		{
			File src = new File(g_plugins, names[i] + ".java");
			Files.writeString(src.toPath(), String.format(PLUGIN, names[i], 101 + i));
			args[5 + i] = src.toString();
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
		for (String name : names)
		{
			// <name>.mcsplugin holds <name>.jar, which holds mssplugins/<name>/<name>.class
			String cls = "mssplugins/" + name + "/" + name + ".class";
			ByteArrayOutputStream jar = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(jar))
			{
				z.putNextEntry(new ZipEntry(cls));
				z.write(Files.readAllBytes(new File(g_plugins, cls).toPath()));
			}
			try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(g_plugins, name + ".mcsplugin"))))
			{
				z.putNextEntry(new ZipEntry(name + ".jar"));
				z.write(jar.toByteArray());
			}
		}
	}

	/** a fresh install folder holding the sample and the named plugins */
	private static TestServer folder(String sample, String... plugins) throws Exception
	{
		TestServer s = new TestServer();
		TestServer.copyTree(Path.of("src/test/resources/upgrade", sample), s.dir.toPath());
		for (String name : plugins)
			Files.copy(new File(g_plugins, name + ".mcsplugin").toPath(), new File(s.dir, "plugins/" + name + ".mcsplugin").toPath());
		return s;
	}

	private static String read(TestServer s, String file) throws IOException
	{
		return Files.readString(new File(s.dir, file).toPath(), StandardCharsets.ISO_8859_1);
	}

	/** the records in a plugin's database files (db/<plugin>-<day>.db): "t=<time>\tr=<id>\ts=0\t<field id>=<value>..." */
	private static List<String> records(TestServer s, String plugin) throws IOException
	{
		List<String> v = new ArrayList<>();
		for (File f : new File(s.dir, "db").listFiles())
			if (f.getName().startsWith(plugin + "-"))
				for (String line : read(s, "db/" + f.getName()).split("\n"))
					if (line.contains("t="))
						v.add(line.substring(line.indexOf("t=")));
		return v;
	}

	/** a record's detail file (gzip) */
	private static String detail(TestServer s, int id) throws IOException
	{
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(s.dir, "db/detail/0/0/" + id))))
		{
			return new String(in.readAllBytes());
		}
	}

	private static String enc(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	@Test
	void v7DatabaseAndOldAgentURLs() throws Exception
	{
		try (TestServer s = folder("v7", "speed", "voip").start())
		{
			assertTrue(s.console().contains("Database upgrade completed successfully"), s.console());
			assertFalse(new File(s.dir, "db/myspeed.db").exists());
			assertTrue(new File(s.dir, "db/myspeed.v7db.old").exists());
			// every V7 record is a speed record, and only the second one is also a VoIP record
			List<String> speed = records(s, "speed"), voip = records(s, "voip");
			assertEquals(2, speed.size(), "" + speed);
			assertTrue(speed.get(0).startsWith("t=1104580800000\t") && speed.get(0).contains("=1500000\t"), "" + speed);
			assertTrue(speed.get(1).startsWith("t=1104584400000\t") && speed.get(1).contains("=128000\t"), "" + speed);
			assertEquals(1, voip.size(), "" + voip);
			assertTrue(voip.get(0).startsWith("t=1104584400001\t") && voip.get(0).contains("=12.5\t"), "" + voip);
			// the master file's names: host, ISP and target each in its own place
			assertTrue(read(s, "db/nodenames.txt").contains("=client1.example.net\n"));
			assertTrue(read(s, "db/ispnames.txt").contains("=Example+ISP\n"));
			assertEquals("encode\n1=%5BServer%5D\n", read(s, "db/testtonames.txt"));
			// the detail files: speed samples of both records, VoIP samples of the second
			assertTrue(detail(s, 1).contains("dms=" + enc("100,200,400,800")));
			assertTrue(detail(s, 3).contains("loss=" + enc("n,n,y,n")));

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
		try (TestServer s = folder("vip", "ping", "router").start())
		{
			long until = System.currentTimeMillis() + 60000;
			while (!new File(s.dir, "vip/oldh-20240115.txt").exists() && System.currentTimeMillis() < until)
				Thread.sleep(200);
			assertTrue(s.log("console").contains("imported and can be safely removed"), s.log("console"));
			assertTrue(s.log("console").contains(" Upgrading for " + new Date("2024/01/15 10:01:00")
				+ " failed: could not create a plugin test for this record"));

			List<String> ping = records(s, "ping"), router = records(s, "router");
			assertEquals(2, ping.size(), "" + ping);
			assertTrue(ping.get(0).startsWith("t=" + new Date("2024/01/15 10:00:00").getTime() + "\t"), "" + ping);
			assertTrue(ping.get(1).startsWith("t=" + new Date("2024/01/15 10:03:00").getTime() + "\t"), "" + ping);
			// latency is ms / num, loss the error count, each in its own field
			Set<String> fields = new HashSet<>();
			for (String f : ping.get(0).split("\t"))
				fields.add(f.substring(0, f.indexOf('=')));
			assertEquals(5, fields.size(), ping.get(0));
			assertTrue(ping.get(0).contains("=120\t") || ping.get(0).endsWith("=120"), ping.get(0));
			assertTrue(ping.get(1).contains("=50\t") || ping.get(1).endsWith("=50"), ping.get(1));
			assertEquals(1, router.size(), "" + router);
			assertTrue(router.get(0).contains("=1000\t") && router.get(0).contains("=24.75"), "" + router);
			assertTrue(read(s, "db/nodenames.txt").contains("=gateway\n"));
			assertTrue(read(s, "db/testtonames.txt").contains("=192.0.2.1\n"));

			// its settings (startup.ini, VisualPulseINI) are taken into local.ini
			assertFalse(new File(s.dir, "startup.ini").exists());
			assertTrue(read(s, "local.ini").contains("\nping.interval=10000\n"));
		}
	}
}

package priravik.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The look-ups of a saved result: host name (dnsmasq on 127.0.0.1:53, stubs/dns), ISP (the whois stand-in,
 * stubs/whois, which this test starts on 127.0.0.1:43 unless one runs) and country (data/ip2cc.db).
 * Needs what .ci/run sets up: dnsmasq started and the lines of stubs/whois/hosts in /etc/hosts.
 */
public class LookupsTest
{
	private static Process g_whois;

	@BeforeAll
	static void startWhois() throws Exception
	{
		assertTrue(Files.readString(Path.of("/etc/hosts")).contains("whois.arin.net"), "/etc/hosts lacks stubs/whois/hosts (see .ci/run)");
		if (answers43())
			return;
		g_whois = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/whois/WhoisStub.java")
			.redirectErrorStream(true).redirectOutput(new File("target/whois-stub.txt")).start();
		for (long until = System.currentTimeMillis() + 30000; !answers43() && System.currentTimeMillis() < until; )
			Thread.sleep(200);
	}

	private static boolean answers43()
	{
		try (Socket s = new Socket("127.0.0.1", 43))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@AfterAll
	static void stopWhois()
	{
		if (g_whois != null)
			g_whois.destroy();
	}

	@Test
	void savedResultGetsHostNameIspAndCountry() throws Exception
	{
		try (TestServer s = new TestServer().start())
		{
			String cookie = s.admin();
			// known to the stand-ins: an ARIN address (list, then the net's record) and an APNIC one (RPSL)
			assertRecord(s, cookie, "192.0.2.10", "host10.example-networks.example", "Example Networks", "US");
			assertRecord(s, cookie, "203.0.113.10", "dsl10.example-broadband.example", "Example Broadband Pty Ltd", "AU");
			// unknown: the code's placeholders; private: local, as IPToRIR says (no country looked up)
			assertRecord(s, cookie, "198.51.100.7", "-", "[Network for 198.51.100.7]", "??");
			assertRecord(s, cookie, "10.1.2.3", "-", "[Local Network]", "--");
		}
	}

	// posts an agent's result as forwarded from the tester's address, then waits for its record page
	private static void assertRecord(TestServer s, String cookie, String ip, String host, String isp, String cc) throws Exception
	{
		String id = s.post("/myspeed/PriraVik/report", "sid=rta.1&plugin=httpget&ip=" + ip + "&testto=target.example"
			+ "&httpget.bytes=1000&httpget.ms=5&httpget.kbps=1600", null).body().split("[=\r]")[1];
		String page = "";
		for (long until = System.currentTimeMillis() + 30000; System.currentTimeMillis() < until; Thread.sleep(200))
			if ((page = s.request("GET", "/myspeed/db/report?id=" + id, null, cookie).body()).contains("<td>ISP</td>"))
				break;
		assertTrue(page.contains("<td>DNS name</td><td>" + host + "</td>") && page.contains("<td>ISP</td><td>" + isp + "</td>")
			&& page.contains("<td>Country</td><td>" + cc + "</td>"), ip + ": " + page);
	}
}

package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvetro.crypt.SHA;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Results posted to /myspeed/PriraVik/report, forwarded to a second server, and the /myspeed/db report pages */
public class ResultsTest
{
	private static TestServer g_first, g_second;
	private static String g_firstCookie, g_secondCookie;

	@BeforeAll
	static void start() throws Exception
	{
		g_first = new TestServer().start();
		g_second = new TestServer().start();
		g_firstCookie = g_first.admin();
		g_secondCookie = g_second.admin();
		// the second server takes results from servers that know its password; the first forwards to it
		assertEquals(302, g_second.post("/myspeed/db/settings", "postpass=s3cret&forwardserver=&forwardpass=&forwardcachemb=50&days=-1&detaildays=-1",
			g_secondCookie).code);
		assertEquals(302, g_first.post("/myspeed/db/settings", "postpass=&forwardserver=127.0.0.1:" + g_second.port
			+ "&forwardpass=s3cret&forwardcachemb=50&days=-1&detaildays=-1", g_firstCookie).code);
	}

	@AfterAll
	static void stop()
	{
		g_first.close();
		g_second.close();
	}

	// waits until the report lists n records
	private static String report(TestServer s, String cookie, String query, int n) throws Exception
	{
		String body = "";
		for (long until = System.currentTimeMillis() + 30000; System.currentTimeMillis() < until; Thread.sleep(300))
			if ((body = s.request("GET", "/myspeed/db/runtemplate?" + query, null, cookie).body()).contains("<p>" + n + " records</p>"))
				break;
		return body;
	}

	@Test
	void agentResultIsSavedForwardedAndReported() throws Exception
	{
		String result = "sid=rta.12345&testspecid=1&plugin=httpget&utctime=" + System.currentTimeMillis() + "&testto=target.example"
			+ "&httpget.bytes=1000000&httpget.ms=250&httpget.kbps=32000.5&detail.url=http%3A%2F%2Ftarget.example%2Fdata&detail.log=one%0Atwo";
		TestServer.Reply r = g_first.post("/myspeed/PriraVik/report", result, null);
		assertEquals("recordid=1\r\ntestid=1\r\n", r.body());

		String first = report(g_first, g_firstCookie, "id=0", 1);
		assertTrue(first.matches("(?s).*<td>target.example</td>(<td></td>)*<td>1000000</td><td>250</td><td>32000.5</td>.*"), first);
		String second = report(g_second, g_secondCookie, "id=0&search=testto%3Dtarget.example", 1);
		assertTrue(second.matches("(?s).*<td>\\[Unknown RTA\\]</td><td>target.example</td>(<td></td>)*<td>1000000</td>.*"), second);

		// one record's detail, through the report's link: the plugin's substitutions from the detail file
		int a = second.indexOf("/myspeed/db/report?id=");
		String detail = g_second.request("GET", second.substring(a, second.indexOf('"', a)), null, g_secondCookie).body();
		assertTrue(detail.contains("<tr><td>HTTPGET_URL</td><td>http://target.example/data</td></tr>"), detail);
		assertTrue(detail.contains("one\ntwo"), detail);

		// an agent instance's report (sid=) and a search
		assertTrue(report(g_second, g_secondCookie, "sid=%5BUnknown+RTA%5D", 1).contains("<p>1 records</p>"));
		assertTrue(report(g_second, g_secondCookie, "id=0&search=httpget.kbps%3E50000", 0).contains("<p>0 records</p>"));
		assertTrue(report(g_second, g_secondCookie, "id=0&search=nosuch%3E1", 0).contains("Unrecognised field"));
		assertTrue(report(g_first, g_firstCookie, "id=0&search=serverid%3C1", 1).contains("<p>1 records</p>"));
		assertTrue(report(g_second, g_secondCookie, "id=0&search=testto%3D*e", 1).contains("<p>1 records</p>"));
	}

	@Test
	void resultsPostedOutOfTimeOrderKeepTheirValues() throws Exception
	{
		// the local agent's results: the older one, posted second, goes before the newer one in the day's plugin file
		Properties ini = new Properties();
		for (long until = System.currentTimeMillis() + 30000; ini.getProperty("LocalAgentInstanceId") == null
			&& System.currentTimeMillis() < until; Thread.sleep(300))
			try (FileReader r = new FileReader(new File(g_second.dir, "myspeed.ini")))
			{
				ini.load(r);
			}
		long noon = System.currentTimeMillis() / 86400000 * 86400000 - 43200000;
		String result = "sid=rta." + ini.getProperty("LocalAgentInstanceId") + "&plugin=httpget&testto=127.0.0.1&httpget.kbps=1";
		String newer = g_second.post("/myspeed/PriraVik/report", result + "&utctime=" + noon + "&httpget.bytes=111", null).body();
		String older = g_second.post("/myspeed/PriraVik/report", result + "&utctime=" + (noon - 60000) + "&httpget.bytes=222", null).body();
		report(g_second, g_secondCookie, "sid=Local+Tasks%2FLocal+Server", 2);
		for (String[] r : new String[][] { { newer, "111" }, { older, "222" } })
		{
			String detail = g_second.request("GET", "/myspeed/db/report?id=" + r[0].split("\r\n")[0].substring(9), null,
				g_secondCookie).body();
			assertTrue(detail.contains("<tr><td>Bytes</td><td>" + r[1] + " bytes</td></tr>"), detail);
		}
	}

	@Test
	void recordIdsStartAtTheSettingAndLongNamesAreKept() throws Exception
	{
		TestServer s = new TestServer();
		Files.writeString(new File(s.dir, "local.ini").toPath(), "DatabaseStartRecordId=5000000000\n", StandardOpenOption.APPEND);
		try (s)
		{
			s.start();
			// a long name is kept in the names dictionary (saved encoded) when the next name is added
			String url = "http://target.example/" + "a/".repeat(50) + "data";
			String result = "sid=rta.1&plugin=httpget&httpget.bytes=5&testto=";
			assertEquals("recordid=5000000000", s.post("/myspeed/PriraVik/report", result + URLEncoder.encode(url, "UTF-8"), null)
				.body().split("\r\n")[0]);
			assertEquals("recordid=5000000001", s.post("/myspeed/PriraVik/report", result + "other.example", null).body().split("\r\n")[0]);
			String cookie = s.admin();
			report(s, cookie, "id=0&search=testto%3Dother.example", 1);
			String detail = s.request("GET", "/myspeed/db/report?id=5000000000", null, cookie).body();
			assertTrue(detail.contains("<tr><td>Test to</td><td>" + url), detail);
		}
	}

	@Test
	void cachedResultsAreKeptWhenTheReceiverFailsDuringTheirResend() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		try (TestServer s = new TestServer().start())
		{
			assertEquals(302, s.post("/myspeed/db/settings", "postpass=&forwardserver=127.0.0.1:" + port
				+ "&forwardpass=x&forwardcachemb=50&days=-1&detaildays=-1", s.admin()).code);
			Path cache = new File(s.dir, "forward.cache").toPath();
			String result = "sid=rta.1&plugin=httpget&accesskey=" + SHA.compute("") + "&httpget.bytes=";
			// the receiver is down: three results wait in forward.cache
			for (int i = 1; i <= 3; i++)
				s.post("/myspeed/PriraVik/report", result + i, null);
			for (long until = System.currentTimeMillis() + 30000; System.currentTimeMillis() < until; Thread.sleep(200))
				if (Files.exists(cache) && Files.readString(cache).split("\n").length == 3)
					break;
			assertEquals(3, Files.readString(cache).split("\n").length);
			// the receiver takes one result, then is down again while the cache is resent
			try (ServerSocket receiver = new ServerSocket(port))
			{
				s.post("/myspeed/PriraVik/report", result + 4, null);
				try (Socket c = receiver.accept())
				{
					c.setSoTimeout(2000);
					InputStream in = c.getInputStream();
					try { while (in.read() >= 0) if (in.available() == 0) break; } catch (Exception e) {}
					c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nrecordid=1\r\n".getBytes());
				}
			}
			Thread.sleep(3000);
			assertEquals(3, Files.readString(cache).split("\n").length, "no cached result is lost");
		}
	}

	@Test
	void accessKeyIsCheckedExceptForAgentResults() throws Exception
	{
		String result = "sid=other.server&plugin=httpget&httpget.bytes=5&recordid=7&serverserial=32769&isp=-&hostname=-&cc=--&testto=t";
		assertEquals("error=wrongpass\r\n", g_second.post("/myspeed/PriraVik/report", result + "&accesskey=" + SHA.compute("wrong"), null).body());
		assertEquals("error=wrongpass\r\n", g_second.post("/myspeed/PriraVik/report", result, null).body());
		assertEquals("error=badresult\r\n", g_second.post("/myspeed/PriraVik/report",
			"sid=rta.1&plugin=nosuch&nosuch.bytes=5", null).body());
		// the right key: the record keeps the sender's record id, under a server id taken from its serial
		assertEquals("recordid=7.1", g_second.post("/myspeed/PriraVik/report", result + "&accesskey=" + SHA.compute("s3cret"),
			null).body().split("\r\n")[0]);
		assertTrue(g_second.log("iforward").contains("error=wrongpass sid=other.server"));
	}
}

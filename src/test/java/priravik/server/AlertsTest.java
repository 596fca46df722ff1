/*
 * Runs one shared server through its alert machinery end to end. Before any test, start() launches
 * a local SMTP server that files each message in a mail folder, an SNMP trap daemon that logs to a
 * file, and a freshly made database table. It also seeds the server with an agent instance last
 * seen two hours earlier and points the server's mail settings at the SMTP port. The first test
 * creates a lost-agent alert and a slow-result alert with mail, trap, SQL and file actions, posts
 * two results, and polls received() until each action's output appears. The second test checks
 * that the alerts, templates and SQL pages need their right and keep what is saved. Both tests
 * share g_server, g_admin and the same mail folder, trap log and table.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Alerts and their actions on 127.0.0.1: mail to aiosmtpd, traps to snmptrapd, rows into MariaDB (db and user mcs, as .ci/run
 *  makes them), a file; the alerts, templates and SQL pages; an agent that stopped connecting. */
class AlertsTest
{
	/**
	 * The one server both tests use; it is created and started in start() and closed in stop().
	 */
	private static TestServer g_server;
	/**
	 * Administrator cookie that post() and page() send with every request.
	 */
	private static String g_admin;
	private static Process g_smtp, g_traps;
	/**
	 * g_mail is the new-mail folder, which the SMTP handler fills with one file per message;
	 * g_trapLog is the file the trap daemon appends each trap to.
	 */
	private static File g_mail, g_trapLog;

	@BeforeAll
	static void start() throws Exception
	{
		// All the helpers' output goes under this temporary folder, so results from an earlier run
		// cannot be mixed in.
		File dir = Files.createTempDirectory("alerts").toFile();
		g_mail = new File(dir, "mail/new");
		g_trapLog = new File(dir, "traps.log");
		int smtpPort;
		// Binding to port 0 lets the system pick a free port; the socket is closed at once so the
		// SMTP server can listen on that number.
		try (ServerSocket s = new ServerSocket(0))
		{
			smtpPort = s.getLocalPort();
		}
		g_smtp = new ProcessBuilder("/usr/bin/aiosmtpd", "-n", "-l", "127.0.0.1:" + smtpPort, "-c", "aiosmtpd.handlers.Mailbox",
			new File(dir, "mail").toString()).redirectErrorStream(true).redirectOutput(new File(dir, "smtp.txt")).start();
		// Without this line the daemon would not log traps sent with the public community, and the
		// trap checks would never match.
		Files.writeString(new File(dir, "snmptrapd.conf").toPath(), "authCommunity log public\n");
		// -f keeps the daemon in the foreground so destroy() stops it, -Lf sends its log to
		// g_trapLog, and -m "" loads no MIBs, so OIDs print in numeric form as the test expects
		// ("iso.3.6.1...").
		g_traps = new ProcessBuilder("/usr/sbin/snmptrapd", "-f", "-C", "-c", dir + "/snmptrapd.conf", "-m", "", "-n", "-Lf",
			g_trapLog.toString(), "udp:127.0.0.1:162").redirectErrorStream(true).redirectOutput(new File(dir, "snmptrapd.txt")).start();
		// The three columns take what the SQL config's INSERT writes: record id, the httpget ms
		// value and the detail link.
		sql("DROP TABLE IF EXISTS alertstest; CREATE TABLE alertstest (recordid INT, ms INT, link VARCHAR(100))");

		// an agent instance that last connected two hours ago, before this server started
		g_server = new TestServer();
		// 2 * 3600 * 1000 = 7,200,000 ms, so the instance's connect times lie two hours before the
		// server starts.
		long t = System.currentTimeMillis() - 2 * 3600 * 1000L;
		// The file is written after new TestServer() has made g_server.dir but before start(), so
		// the server reads this instance when it starts; the instance name is stored in Base64.
		Files.writeString(new File(g_server.dir, "instances.db").toPath(), "A1B2C3D4E5,B070EA2390,"
			+ Base64.getEncoder().encodeToString("Branch office".getBytes()) + ",n,0,," + t + ",-,127.0.0.1," + t + "\n");
		g_server.start();
		g_admin = g_server.admin();
		// The emailserver value is the chosen SMTP port, which is what routes alert mail to the
		// local SMTP server.
		assertEquals(302, post("/myspeed/admin/config", "httpaddress=127.0.0.1&httpport=" + g_server.port + "&maxthreads=500"
			+ "&limitnumperiod=days&timezone=LOCAL_SERVER_TIME&emailserver=127.0.0.1:" + smtpPort + "&emailfrom=mcs@localhost").code);
		// With no texts, waitFor returns at the first non-null value, so this waits up to 10
		// seconds for the trap daemon to create its log file before any test sends a trap.
		waitFor(() -> g_trapLog.exists() ? "" : null, 10);
	}

	@AfterAll
	static void stop()
	{
		g_smtp.destroy();
		g_traps.destroy();
		// g_server stays null if start() failed before creating it, and then there is nothing to
		// close.
		if (g_server != null)
			g_server.close();
	}

	private static TestServer.Reply post(String page, String form) throws Exception
	{
		return g_server.post(page, form, g_admin);
	}

	private static String page(String page) throws Exception
	{
		return g_server.request("GET", page, null, g_admin).body();
	}

	// runs SQL as the test user and returns what it prints
	private static String sql(String statements) throws Exception
	{
		// -N drops column headers, so a SELECT prints only tab-separated rows, in the form the
		// "ROWS:1\t250\t..." check expects.
		Process p = new ProcessBuilder("/usr/bin/mysql", "-h127.0.0.1", "-umcs", "-pmcs", "-N", "mcs", "-e", statements)
			.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// A nonzero exit throws with the client's output, so a failed table setup fails start()
		// instead of letting later checks time out.
		if (p.waitFor() != 0)
			throw new IllegalStateException(out);
		return out;
	}

	// what the actions did: the received mail and traps, the table's rows, the written file
	private static String received()
	{
		// The pieces are joined in a fixed order: each mail file, then the trap log, then "ROWS:"
		// and the table's rows, then "FILE:" and slow.txt. An expected text can therefore span the
		// end of the rows and the file.
		String s = "";
		try
		{
			// listFiles gives null until the SMTP server has created the folder, and the loop
			// condition then reads no mail.
			File[] mails = g_mail.listFiles();
			for (int i = 0; mails != null && i < mails.length; i++)
				s += Files.readString(mails[i].toPath());
			s += (g_trapLog.exists() ? Files.readString(g_trapLog.toPath()) : "") + "ROWS:" + sql("SELECT * FROM alertstest");
			// The path matches the filename the Slow alert's write-file action is given, relative
			// to the server's folder.
			File f = new File(g_server.dir, "alerts/slow.txt");
			return s + "FILE:" + (f.exists() ? Files.readString(f.toPath()) : "");
		}
		catch (Exception e)
		{
			// On any error the text gathered so far is returned, so waitFor keeps polling rather
			// than failing at once.
			return s;
		}
	}

	// waits until the supplier gives something that contains each of the texts
	private static String waitFor(Supplier<String> s, int seconds, String... texts) throws Exception
	{
		// Polls every 300 ms until the deadline. A null from the supplier counts as not yet, and
		// with no texts any non-null value succeeds.
		String got = null;
		for (long until = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < until; Thread.sleep(300))
		{
			got = s.get();
			boolean all = got != null;
			for (int i = 0; all && i < texts.length; i++)
				all = got.contains(texts[i]);
			if (all)
				return got;
		}
		// fail() throws, so the return after it is never reached.
		fail("not found " + String.join(", ", texts) + " in: " + got);
		return got;
	}

	@Test
	void savedResultAndLostAgentFireTheirAlertsActions() throws Exception
	{
		// the lost agent's alert first: the server looks for agents that stopped connecting once a minute
		String actions = "&sendemail=yes&emailto=ops@localhost&emailtemplate=default&sendsnmp=yes&snmpto=127.0.0.1"
			+ "&snmpoid=1.3.6.1.4.1.1130&snmpgeneric=6&snmpspecific=1&snmptemplate=default&retriggerinterval=10";
		// Level 3 is shown as Critical in the alert log and level 2 as Warning, as the log checks
		// at the end expect; didnotconnect makes this alert watch for agents that stopped
		// connecting.
		assertEquals(302, post("/myspeed/admin/alerts", "action=create&name=Agent+lost&level=3&rtaid=any&andor=and"
			+ "&didnotconnect=yes&didnotconnectval=5&emailsubject=Lost" + actions).code);

		// In URL-decoded form the command is "[httpget] INSERT INTO alertstest VALUES (%RECORDID%,
		// %HTTPGET.MS%, "%DETAILLINK%")". The greedy ".*id=" strips the redirect's Location up to
		// its last "id=", which leaves the new config's id.
		String sqlId = post("/myspeed/admin/sql", "fname=MariaDB&type=1&server=127.0.0.1&port=3306&dbname=mcs&user=mcs&pass=mcs"
			+ "&commands=%5Bhttpget%5D+INSERT+INTO+alertstest+VALUES+%28%25RECORDID%25%2C+%25HTTPGET.MS%25%2C+%22%25DETAILLINK%25%22%29")
			.header("Location").replaceAll(".*id=", "");
		// The Slow alert fires when httpget.ms is more than 100 and also runs the SQL config above
		// and writes one line per record to alerts/slow.txt.
		String slow = post("/myspeed/admin/alerts", "action=create&name=Slow&level=2&rtaid=any&andor=and&httpget.ms=yes"
			+ "&httpget.msopr=more&httpget.msval=100&emailsubject=Slow" + actions + "&runsql=yes&sqlconfigid=" + sqlId
			+ "&writefile=yes&filename=alerts%2Fslow.txt&fileline=%25RECORDID%25+%25HTTPGET.MS%25").header("Location");
		assertTrue(page(slow).contains("name=\"httpget.ms\" id=\"httpget.ms\" value=\"yes\" onClick=\"updateSummary()\" checked"));

		// a result over the limit fires the actions, one under it doesn't
		String result = "sid=rta.12345&testspecid=1&plugin=httpget&testto=target.example&httpget.bytes=1000000&httpget.kbps=3000";
		// 250 ms is over the 100 ms limit, so record 1 fires the Slow actions; 50 ms as record 2
		// must fire nothing.
		assertEquals("recordid=1", g_server.post("/myspeed/PriraVik/report", result + "&httpget.ms=250", null).body().split("\r\n")[0]);
		assertEquals("recordid=2", g_server.post("/myspeed/PriraVik/report", result + "&httpget.ms=50", null).body().split("\r\n")[0]);
		// The expected texts cover each action: the mail subject and body, the trap with its
		// community and the alert text under the given OID, the inserted row with record id, ms
		// and detail link, and the file line ending in CRLF.
		waitFor(AlertsTest::received, 20, "Subject: Slow\n", "Alert: Slow\nTime: ", "Source IP: 127.0.0.1\nSID: [Unknown RTA]\nRecord: 1\n",
			"TRAP, SNMP v1, community public", "iso.3.6.1.4.1.1130.1.1 = STRING: \"Alert: Slow\n",
			"ROWS:1\t250\t/myspeed/db/report?id=1\nFILE:1 250\r\n");
		// Waiting until both records are stored gives the second result time to be checked before
		// the next line asserts that it fired nothing.
		waitFor(() -> { try { return page("/myspeed/db/runtemplate?id=0"); } catch (Exception e) { return null; } }, 20, "<p>2 records</p>");
		assertTrue(received().endsWith("ROWS:1\t250\t/myspeed/db/report?id=1\nFILE:1 250\r\n") && !received().contains("Record: 2"));

		// The wait is 90 seconds because the lost-agent check runs only once a minute.
		waitFor(AlertsTest::received, 90, "Subject: Lost", "Alert: Agent lost\n", "STRING: \"Alert: Agent lost");
		String log = page("/myspeed/admin/alerts/log");
		assertTrue(log.contains("<td>Agent lost</td><td>Critical</td><td>-</td>"), log);
		assertTrue(log.contains("<td>Slow</td><td>Warning</td><td><a href=\"/myspeed/db/report?id=1\">1</a></td>"), log);
		assertTrue(log.contains("</td><td>0</td><td>1</td><td>1</td></tr>"), log);
	}

	@Test
	void pagesNeedTheAlertsRightAndKeepTheirChanges() throws Exception
	{
		// gen holds only the 4000 right and alerter only the 8000 right; the loop shows that the
		// four pages send gen to the login page and open for alerter.
		post("/myspeed/admin/users", "action=save&username=gen&password=pw&auth4000=yes");
		post("/myspeed/admin/users", "action=save&username=alerter&password=pw&auth8000=yes");
		String gen = g_server.login("gen", "pw"), alerter = g_server.login("alerter", "pw");
		for (String p : new String[] { "/myspeed/admin/alerts", "/myspeed/admin/alerts/log", "/myspeed/admin/templates", "/myspeed/admin/sql" })
		{
			assertTrue(g_server.request("GET", p, null, gen).header("Location").startsWith("/myspeed/login?page="), p);
			assertEquals(200, g_server.request("GET", p, null, alerter).code, p);
		}

		// alerts: a name is needed; an edit keeps the settings; a deleted alert can't be saved
		assertTrue(post("/myspeed/admin/alerts", "action=create&name=").body().contains("Please enter a name"));
		// The alert is created with all=no; the save below changes the level, sid, all and andor,
		// and the form must then show the new values.
		String id = post("/myspeed/admin/alerts", "action=create&name=Every+result&all=no").header("Location").replaceAll(".*id=", "");
		post("/myspeed/admin/alerts", "action=save&id=" + id + "&level=3&sid=branch*&all=yes&andor=or");
		String form = page("/myspeed/admin/alerts?id=" + id);
		assertTrue(form.contains("name=\"all\" value=\"yes\" checked") && form.contains("<option value=\"3\" selected>"), form);
		assertTrue(form.contains("name=\"sid\" value=\"branch*\"") && form.contains("name=\"andor\" value=\"or\""), form);
		assertEquals(302, post("/myspeed/admin/alerts", "action=delete&id=" + id).code);
		assertFalse(page("/myspeed/admin/alerts").contains(">Every result<"));
		// Saving an id that was just deleted gives an error page instead of creating the alert
		// again.
		assertTrue(post("/myspeed/admin/alerts", "action=save&id=" + id).body().contains("no longer exists"));

		// templates: a name stays inside the emails folder; saved, shown, deleted
		assertEquals("/myspeed/admin/templates?type=snmp&name=___x", post("/myspeed/admin/templates",
			"type=snmp&name=../x&text=%24ALERTNAME%24").header("Location"));
		// The three characters of "../" became underscores, so the template landed as ___x.txt
		// inside the emails folder, as the redirect's name also shows.
		assertTrue(new File(g_server.dir, "emails/___x.txt").exists());
		post("/myspeed/admin/templates", "type=email&name=ops&text=To+ops%3A+%24ALERTNAME%24");
		// The template comes back with CRLF appended to the saved text.
		assertTrue(page("/myspeed/admin/templates?type=email&name=ops").contains(">To ops: $ALERTNAME$\r\n</textarea>"));
		post("/myspeed/admin/templates", "action=delete&type=email&name=ops");
		assertFalse(new File(g_server.dir, "emails/ops.txt").exists());
		// Deleting the ops template leaves the default template the alerts above use.
		assertTrue(new File(g_server.dir, "emails/default.txt").exists());

		// SQL configs: a name is needed; saved with its settings; deleted
		assertTrue(post("/myspeed/admin/sql", "fname=").body().contains("Please enter a name"));
		String sqlId = post("/myspeed/admin/sql", "fname=Office&server=db.local&port=3307&autorun=yes").header("Location").replaceAll(".*id=", "");
		String sqlForm = page("/myspeed/admin/sql?id=" + sqlId);
		// The edit form shows the saved server, port and autorun box, so every field was kept.
		assertTrue(sqlForm.contains("value=\"db.local\"") && sqlForm.contains("value=\"3307\"") && sqlForm.contains("name=\"autorun\" value=\"yes\" checked"));
		post("/myspeed/admin/sql", "action=delete&id=" + sqlId);
		assertFalse(page("/myspeed/admin/sql").contains(">Office<"));
	}
}

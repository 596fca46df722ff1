/*
 * Shares one server across both tests; its publishedconfigs.db is written before start() with one
 * entry that maps the URL old/test to the config "legacy". create() posts the admin page's create
 * action, which redirects to a ticket page, and polls that page until it no longer says "please
 * wait". The first test creates a publication, fetches it, downloads its zip, deletes it and
 * checks that a nameless one is refused. The second test creates a remote agent publication and
 * shows how the legacy URL comes to life. Publications made in one test stay for the other.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The publications admin page, the published pages at their URLs, the zip download and the legacy published URLs. */
class PublicationsTest
{
	private static final String PAGE = "/myspeed/admin/publications";
	private static TestServer g_server;
	private static String g_admin;

	@BeforeAll
	static void start() throws Exception
	{
		g_server = new TestServer();
		// a config published at a URL by an older version: publish/old/test -> config "legacy"
		Base64.Encoder b64 = Base64.getEncoder();
		// Each line is the Base64 of the URL path and the Base64 of the config name, joined by '/'
		// and ended by CRLF.
		Files.writeString(new File(g_server.dir, "publishedconfigs.db").toPath(),
			b64.encodeToString("old/test".getBytes()) + "/" + b64.encodeToString("legacy".getBytes()) + "\r\n");
		g_server.start();
		g_admin = g_server.admin();
	}

	@AfterAll
	static void stop()
	{
		g_server.close();
	}

	/** posts the create form and waits for the page that tells how it ended */
	private static String create(String form) throws Exception
	{
		// The create post must answer with a redirect to the ticket page; polling it 100 times at
		// 100 ms gives the server about 10 seconds.
		String wait = g_server.post(PAGE, "action=create&" + form, g_admin).header("Location");
		assertTrue(wait.startsWith(PAGE + "?ticket="), wait);
		for (int i = 0; i < 100; i++)
		{
			String body = g_server.request("GET", wait, null, g_admin).body();
			if (!body.contains("please wait"))
				return body;
			Thread.sleep(100);
		}
		throw new AssertionError("the publication was not created in time");
	}

	private static String id(String name) throws Exception
	{
		String list = g_server.request("GET", PAGE, null, g_admin).body();
		// The id is taken from the first zip link after the row that starts with this name, up to
		// the link's closing quote.
		int row = list.indexOf("<tr><td>" + name + "</td>");
		int at = list.indexOf("publication.zip?id=", row) + "publication.zip?id=".length();
		return list.substring(at, list.indexOf('"', at));
	}

	@Test
	void publicationIsCreatedServedZippedAndDeleted() throws Exception
	{
		// Without the administrator cookie the page redirects to the login page.
		assertTrue(g_server.get(PAGE).header("Location").startsWith("/myspeed/login?page="));
		String done = create("pagename=My+Test&url=publish%2Fmytest&servelocal=yes&testspecid=1&type=applet&template0=plain"
			+ "&technology=applet&appletconfig=&agentid=");
		assertTrue(done.contains("has been created at <a href=\"/publish/mytest\">"), done);

		String page = g_server.get("/publish/mytest").body();
		// The page name "My Test" becomes My_Test, with its space replaced, in the link to the
		// .bin file.
		assertTrue(page.contains("Test specification: 1") && page.contains("<a href=\"/myspeed/My_Test.bin\">My_Test</a>"), page);
		assertEquals(200, g_server.get("/myspeed/My_Test.bin").code);

		TestServer.Reply zip = g_server.request("GET", PAGE + "/publication.zip?id=" + id("My Test"), null, g_admin);
		assertEquals("application/zip", zip.header("Content-Type"));
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip.data)))
		{
			ZipEntry e = z.getNextEntry();
			assertEquals("mcs.html", e.getName());
			// The zipped page links to the .bin file by a full URL carrying the server's address
			// and port, so it works when opened outside the server.
			assertTrue(new String(z.readAllBytes()).contains("href=\"http://127.0.0.1:" + g_server.port + "/myspeed/My_Test.bin\""));
		}

		assertEquals(PAGE, g_server.post(PAGE, "action=delete&id=" + id("My Test"), g_admin).header("Location"));
		assertEquals(404, g_server.get("/publish/mytest").code);
		// Deleting the publication also removes its page file under www/publish, not just its
		// entry in the list.
		assertFalse(new File(g_server.dir, "www/publish/publish/mytest.html").exists());
		assertFalse(g_server.request("GET", PAGE, null, g_admin).body().contains("My Test"));

		// a test page without its name is not created
		assertTrue(create("pagename=&url=%2Fpublish%2Fnoname&testspecid=1&type=applet&template0=plain")
			.contains("The publication was not created."));
		// A refused create leaves nothing served at the requested URL.
		assertEquals(404, g_server.get("/publish/noname").code);
	}

	@Test
	void agentPageAndLegacyConfigURL() throws Exception
	{
		// a remote agent publication creates its agent and fills template_ra.html
		create("pagename=Field+Agent&url=%2Fpublish%2Fagent&testspecid=1&type=ra&doprompt=yes&prompt=Your+name%3F&testtype=list");
		String page = g_server.get("/publish/agent").body();
		// The prompt was filled into the template, and no HTML comment is left in the served page.
		assertTrue(page.contains("<p>Your name? <input") && !page.contains("<!--"), page);
		String agents = Files.readString(new File(g_server.dir, "agents.db").toPath());
		int at = agents.indexOf(",fname=" + Base64.getEncoder().encodeToString("Field Agent".getBytes()));
		// agents.db holds "id=<agent>,fname=<Base64 name>", so the new agent's id is the text
		// between the last "id=" before the name and ",fname="; the page must show that id.
		assertTrue(at > 0 && page.contains("Agent: " + agents.substring(agents.lastIndexOf("id=", at) + 3, at)), page);

		// the legacy URL of config "legacy" shows the page of the publication that carries it
		assertEquals(404, g_server.get("/publish/old/test").code);
		// Before any publication carries config "legacy", the old URL gives 404; this one sets
		// appletconfig=legacy and makes the old URL serve its page.
		create("pagename=Carrier&url=%2Fcarrier&testspecid=2&type=applet&template0=plain&appletconfig=legacy");
		assertTrue(g_server.get("/publish/old/test").body().contains("<a href=\"/myspeed/legacy.bin\">legacy</a>"));
	}
}

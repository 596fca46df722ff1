/*
 * Starts one server for the class and asks its httpget plugin for data. A 1000-byte request gets
 * exactly 1000 bytes, while an unknown plugin name or command gets 404.
 */
package priravik.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plugins folder's httpget.mcsplugin, loaded by Plugins and answering /myspeed/plugin/httpget/... */
public class PluginsTest
{
	private static TestServer g_server;

	@BeforeAll
	static void start() throws Exception
	{
		g_server = new TestServer().start();
	}

	@AfterAll
	static void stop()
	{
		g_server.close();
	}

	@Test
	void pluginStreamsTheBytesAskedFor() throws Exception
	{
		TestServer.Reply r = g_server.get("/myspeed/plugin/httpget/data?bytes=1000");
		assertEquals(200, r.code);
		assertEquals("application/octet-stream", r.header("Content-Type"));
		// The body length equals the bytes parameter, and the console line shows that the plugin
		// was loaded when the server started.
		assertEquals(1000, r.data.length);
		assertTrue(g_server.console().contains("Loaded plugin 'httpget'"));
	}

	@Test
	void unknownPluginOrCommandIsNotFound() throws Exception
	{
		assertEquals(404, g_server.get("/myspeed/plugin/nosuch/data?bytes=1000").code);
		assertEquals(404, g_server.get("/myspeed/plugin/httpget/nosuch").code);
	}
}

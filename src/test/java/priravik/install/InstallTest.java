package priravik.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import priravik.server.TestServer;

/** Install, Install show and Install uninstall run from an install folder, on the msntsvcv8 stand-in (README) */
public class InstallTest
{
	private File m_store;

	/** runs Install with the given arguments in the folder; its exit code, then its output */
	private String[] install(File dir, String... args) throws Exception
	{
		ProcessBuilder pb = TestServer.command(dir, "priravik.install.Install", args);
		pb.environment().put("MSNTSVC_DIR", m_store.toString());
		Process p = pb.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return new String[] { "" + p.exitValue(), Files.readString(new File(dir, "console.txt").toPath()) };
	}

	private String services() throws IOException
	{
		File f = new File(m_store, "services.txt");
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	@Test
	void installShowUninstall() throws Exception
	{
		TestServer s = new TestServer();
		m_store = Files.createTempDirectory("msntsvc").toFile();
		// the service's program: the launcher script that the README has the user write
		File exe = new File(s.dir, "msserver.exe");
		Files.writeString(exe.toPath(), "#!/bin/sh\nexec '"
			+ String.join("' '", TestServer.command(s.dir, "priravik.server.Boot", "-nogui", "-nojvmcheck").command()) + "'\n");
		exe.setExecutable(true);
		try
		{
			String[] r = install(s.dir);
			assertEquals("0", r[0], r[1]);
			assertEquals("Service install OK\n", r[1]);
			String name = "MyConnectionServer-" + Files.readString(new File(s.dir, "service.id").toPath()).trim();
			assertTrue(services().startsWith(name + "\t4\t"), services());
			assertTrue(services().contains("\t./msserver.exe\tPelvetro MyConnection Server accurately"));
			assertEquals(200, s.get("/myspeed/").code);

			// running: show goes to the service's page without a message
			assertEquals("0", install(s.dir, "show")[0]);

			r = install(s.dir, "uninstall");
			assertEquals("Service uninstall OK\n", r[1]);
			assertEquals("", services());
			assertThrows(IOException.class, () -> s.get("/myspeed/"));
			assertEquals("Service uninstall FAILED: The specified service does not exist as an installed service\n",
				install(s.dir, "uninstall")[1]);
		}
		finally
		{
			if (!services().isEmpty())
				install(s.dir, "uninstall");
		}
	}
}

package priravik.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Starts the server (priravik.server.Boot -nogui) as its own process in a fresh install folder, as the README does. */
public class TestServer implements AutoCloseable
{
	public final File dir;
	public final int port;
	private Process m_process;

	public TestServer() throws Exception
	{
		this(Files.createTempDirectory("mcs").toFile());
	}

	/** a server in the given folder, which gets the install files and a local.ini bound to 127.0.0.1 */
	public TestServer(File dir) throws Exception
	{
		this.dir = dir;
		copyTree(new File("target/install").toPath(), dir.toPath());
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		Files.writeString(new File(dir, "local.ini").toPath(),
			"ServerAddress=127.0.0.1\nServerPort=" + port + "\nServerAutoSearchPort=no\n");
	}

	public static void copyTree(Path from, Path to) throws IOException
	{
		try (Stream<Path> s = Files.walk(from))
		{
			for (Path p : (Iterable<Path>)s::iterator)
			{
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** runs a main class of this build in the given folder */
	public static Process java(File dir, String mainClass, String... args) throws IOException
	{
		return command(dir, mainClass, args).start();
	}

	/** the command that java() starts, for a caller that sets more (e.g. its environment) first */
	public static ProcessBuilder command(File dir, String mainClass, String... args)
	{
		String[] cmd = new String[6 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-Djava.awt.headless=true";
		cmd[2] = "-Djava.library.path=" + new File("target/native").getAbsolutePath();
		cmd[3] = "-cp";
		cmd[4] = new File("target/classes").getAbsolutePath();
		cmd[5] = mainClass;
		System.arraycopy(args, 0, cmd, 6, args.length);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "console.txt"));
	}

	/** starts the server and waits until it answers */
	public TestServer start() throws Exception
	{
		m_process = java(dir, "priravik.server.Boot", "-nogui", "-nojvmcheck");
		long until = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < until)
		{
			if (!m_process.isAlive())
				throw new IllegalStateException("server exited: " + console());
			if (new File(dir, "service.addr").exists())
				try
				{
					get("/myspeed/");
					return this;
				}
				catch (IOException e)
				{
				}
			Thread.sleep(200);
		}
		throw new IllegalStateException("server did not start: " + console());
	}

	public Process process()
	{
		return m_process;
	}

	public String console() throws IOException
	{
		File f = new File(dir, "console.txt");
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	/** the text of the server's log files (logs/) whose names start with the prefix, e.g. "www", "hack", "console" */
	public String log(String prefix) throws IOException
	{
		String s = "";
		File[] files = new File(dir, "logs").listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].getName().startsWith(prefix))
				s += Files.readString(files[i].toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
		return s;
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + port + path;
	}

	/** a response: its code, headers and body */
	public static class Reply
	{
		public int code;
		public Map<String, List<String>> headers;
		public byte[] data;

		public String body()
		{
			return new String(data);
		}

		public String header(String name)
		{
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				if (name.equalsIgnoreCase(e.getKey()))
					return e.getValue().get(0);
			return null;
		}
	}

	public Reply get(String path) throws IOException
	{
		return request("GET", path, null, null);
	}

	public Reply post(String path, String form, String cookie) throws IOException
	{
		return request("POST", path, form, cookie);
	}

	/** one request, redirects not followed */
	public Reply request(String method, String path, String form, String cookie) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url(path)).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setConnectTimeout(5000);
		c.setReadTimeout(60000);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (form != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = c.getOutputStream())
			{
				os.write(form.getBytes("ISO-8859-1"));
			}
		}
		Reply r = new Reply();
		r.code = c.getResponseCode();
		r.headers = c.getHeaderFields();
		InputStream is = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (is != null)
			is.transferTo(baos);
		r.data = baos.toByteArray();
		return r;
	}

	/** logs on and returns the session cookie */
	public String login(String user, String password) throws IOException
	{
		Reply r = post("/myspeed/login", "username=" + user + "&password=" + password, null);
		String c = r.header("Set-Cookie");
		if (r.code != 302 || c == null)
			throw new IOException("login failed: " + r.code + " " + r.body());
		return c.substring(0, c.indexOf(';'));
	}

	public String admin() throws IOException
	{
		return login("admin", "admin123");
	}

	/** stops through the mcs.shutdown file and waits for the process to end */
	public int stop() throws Exception
	{
		Files.writeString(new File(dir, "mcs.shutdown").toPath(), "");
		m_process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
		return m_process.exitValue();
	}

	public void close()
	{
		if (m_process != null && m_process.isAlive())
		{
			m_process.destroy();
			try
			{
				m_process.waitFor();
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}

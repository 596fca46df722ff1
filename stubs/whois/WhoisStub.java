/*
 * stubs/whois/WhoisStub.java: a stand-in for the whois servers the server's look-ups ask (port 43):
 * the regional ones of NetWhois/IPToRIR (whois.arin.net, whois.apnic.net, ...) and the domain ones of
 * DomWhois (data/whois.txt+). The server reaches it through the /etc/hosts lines in stubs/whois/hosts,
 * which point those names at 127.0.0.1 (not -Djdk.net.hosts.file: that resolver's read is cancelled by
 * the thread interrupt NetWhois sends when it queues an address, so the first look-up would fail).
 * It answers each one-line query from its own data, answers.txt, written in the formats the registries
 * use and NetWhois/DomWhois parse, then closes the connection.
 * Run (as root for port 43): java stubs/whois/WhoisStub.java [stubs/whois/answers.txt [43]]
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WhoisStub
{
	// query (its last word may be a range "first-last" of IPv4 addresses) -> answer lines
	private static Map<String, List<String>> g_answers = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception
	{
		List<String> cur = null;
		for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/whois/answers.txt"), StandardCharsets.ISO_8859_1))
		{
			if (line.startsWith("== "))
				g_answers.put(line.substring(3).trim().toLowerCase(), cur = new ArrayList<>());
			else if (cur != null)
				cur.add(line);
		}
		ServerSocket ss = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 43, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("whois stand-in on 127.0.0.1:" + ss.getLocalPort());
		while (true)
		{
			Socket s = ss.accept();
			new Thread(() -> answer(s)).start();
		}
	}

	private static void answer(Socket s)
	{
		try (s)
		{
			s.setSoTimeout(10000);
			String q = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
			List<String> a = q == null ? null : find(q.trim().toLowerCase());
			StringBuilder sb = new StringBuilder();
			for (String line : a != null ? a : List.of("% No entries found for " + q))
				sb.append(line).append("\r\n");
			OutputStream os = s.getOutputStream();
			os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			os.flush();
		}
		catch (Exception e)
		{
		}
	}

	private static List<String> find(String q)
	{
		if (g_answers.containsKey(q))
			return g_answers.get(q);
		int sp = q.lastIndexOf(' ');
		long ip = num(q.substring(sp + 1));
		for (Map.Entry<String, List<String>> e : g_answers.entrySet())
		{
			String k = e.getKey();
			int ksp = k.lastIndexOf(' '), dash = k.indexOf('-', ksp + 1);
			if (ip >= 0 && dash > 0 && k.substring(0, ksp + 1).equals(q.substring(0, sp + 1))
				&& num(k.substring(ksp + 1, dash)) <= ip && ip <= num(k.substring(dash + 1)))
				return e.getValue();
		}
		return null;
	}

	// the value of a dotted IPv4 address, -1 if it is not one
	private static long num(String s)
	{
		String[] p = s.split("\\.");
		if (p.length != 4)
			return -1;
		long n = 0;
		try
		{
			for (String x : p)
			{
				int v = Integer.parseInt(x);
				if (v < 0 || v > 255)
					return -1;
				n = n * 256 + v;
			}
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
		return n;
	}
}

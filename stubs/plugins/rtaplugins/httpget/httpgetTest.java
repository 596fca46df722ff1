/*
 * STAND-IN (see httpget.java): one run of the "httpget" agent test. It downloads
 * http://<target>/myspeed/plugin/httpget/data?bytes=N and reports
 *   httpget.bytes=<bytes received>&httpget.ms=<milliseconds>&httpget.kbps=<kbit/s>
 * with detail url=<the URL>; a failed download gives an ErrorCode instead.
 */
package rtaplugins.httpget;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Locale;

import priravik.rta.AgentTest;
import priravik.rta.Boot;
import priravik.rta.ErrorCode;
import priravik.rta.RTAPluginTest;

public class httpgetTest extends RTAPluginTest
{
	private static final int TIMEOUT = 60000;

	private volatile int m_nPercent;
	private volatile ErrorCode m_error;
	private volatile String m_results;
	private volatile String m_detail;
	private volatile boolean m_bStop;
	private volatile HttpURLConnection m_huc;

	public httpgetTest(Hashtable testOptions, AgentTest agentTest)
	{
		super(testOptions, agentTest);
	}

	public void runTest()
	{
		long lWant = getTestOption("bytes", 1000000L);
		String sURL = "http://" + getHost() + ":" + getHTTPPort() + Boot.webDir() + "/plugin/httpget/data?bytes=" + lWant;
		m_detail = "url=" + URLEncoder.encode(sURL, StandardCharsets.UTF_8);
		OUT("GET " + sURL);
		InputStream in = null;
		try
		{
			long lStart = System.nanoTime();
			m_huc = (HttpURLConnection) new URL(sURL).openConnection();
			m_huc.setConnectTimeout(TIMEOUT);
			m_huc.setReadTimeout(TIMEOUT);
			int nCode = m_huc.getResponseCode();
			if (nCode != 200)
				throw new Exception("HTTP " + nCode);
			in = m_huc.getInputStream();
			byte[] buf = new byte[64 * 1024];
			long lGot = 0;
			for (int n; !m_bStop && (n = in.read(buf)) >= 0;)
			{
				lGot += n;
				m_nPercent = (int) Math.min(99, lWant > 0 ? lGot * 100 / lWant : 0);
			}
			double dMs = (System.nanoTime() - lStart) / 1e6;
			OUT("received " + lGot + " bytes in " + dMs + " ms");
			if (lGot != lWant)
				throw new Exception("received " + lGot + " of " + lWant + " bytes");
			m_results = "httpget.bytes=" + lGot + "&httpget.ms=" + Math.round(dMs)
					+ "&httpget.kbps=" + String.format(Locale.ROOT, "%.1f", lGot * 8 / Math.max(dMs, 0.001));
		}
		catch (Exception e)
		{
			OUT("error: " + e);
			ErrorCode ec = new ErrorCode(makeErrorCode((short) 1), "HTTP download failed: " + e.getMessage());
			ec.addDetail("url", sURL);
			m_error = ec;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
			m_nPercent = 100;
		}
	}

	public void stopTest()
	{
		m_bStop = true;
		HttpURLConnection huc = m_huc;
		if (huc != null)
			huc.disconnect();
	}

	public int getPercentComplete()
	{
		return m_nPercent;
	}

	public int getTestTimeout()
	{
		return TIMEOUT;
	}

	public String getResults()
	{
		return m_results;
	}

	public ErrorCode getErrorCode()
	{
		return m_error;
	}

	public String getDetailResults()
	{
		return m_detail;
	}

	public int doMore(int dwOld)
	{
		return dwOld;
	}
}

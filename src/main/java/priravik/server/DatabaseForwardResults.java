package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.Base64VW;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class sends all results to a back end database.
 * When a particular host address goes down, the errors always
 * pop up immediately, but we only report the error only once
 * every 5 minutes (and when the server comes back up again)
 */
public class DatabaseForwardResults implements Runnable
{
	private static final File CACHE_FILE;
	private static Thread g_thread;
	private static Vector g_forward = new Vector();
	private static boolean g_bRun;
	private static long g_lLastError;
	private static String g_lastServer;
	private static Object g_cacheLock = new Object();
	private static long g_lTime;

	static {
		CACHE_FILE = new File(Boot.storageDir(), "forward.cache");
	}

	public static void addResults(String loc,String s)
	{
			g_forward.addElement(new String[] { loc, s });
			poke();
	}

	private synchronized static void poke()
	{
		if (g_thread == null)
		{
			g_thread = new Thread(new DatabaseForwardResults(),"MSS-ForwardDB");
			g_thread.start();
			g_bRun = true;
			return;
		}
		synchronized(g_thread)
		{
			g_thread.notifyAll();
		}
	}

	public void shutdown()
	{
		g_bRun = false;
		try {
			g_thread.interrupt();
		}
		catch (Exception e) {}
		try {
			g_thread.join(8000);
		}
		catch (Exception e) {}
	}

	public void run()
	{
		try
		{
			while(g_bRun)
			{
				while (g_forward.size() > 0)
				{
					try 
					{
						String[] sResOne = (String[])g_forward.elementAt(0);
						g_forward.removeElementAt(0);
						if (doForward(sResOne[0],sResOne[1])) {
							sendCache();  // doForward now caches if server down, so see if we need to clear the cache now
						}
					}
					catch (Exception e)
					{
						Boot.appLog("DatabaseForwardResults.run exception:" + e.getMessage());
					}
				}
				if (g_bRun)
				{
					synchronized(g_thread)
					{
						try {
							g_thread.wait();
						}
						catch (InterruptedException e) {}
					}
				}
			}
		}
		finally
		{
			g_thread = null;
		}
	}

	/**
	 * Returns true if we were able to post the data or false if we were unable to post the data and instead
	 * cached it.
	 */
	private static boolean doForward(String loc,String s)
	{
		GlobalSettings globals = Boot.getGlobalSettings(false);
		String sServer = globals.getDatabaseForwardServer();
		if (sServer == null) return false;
		String sServerOnly = extractServerAndPort(sServer);
		if (!sServerOnly.equals(g_lastServer)) {
			g_lastServer = sServerOnly;
			g_lLastError = 0;
		}
		try 
		{
			String urlparams = s + "&accesskey="+SHA.compute(globals.getDatabaseForwardServerPass());
			KeyValueLine kv = doForwardResult(sServerOnly,loc,urlparams);
			if (kv != null) {
				if ("wrongpass".equals(kv.get("error"))) {
					String ss = "Unable to post result to back-end database "+sServerOnly+": wron password supplied";
					Boot.appLog(ss);
				}
			}
			if (g_lLastError > 0) {
				g_lLastError = 0;
				String ss = "DatabaseForwardResults connection to "+sServerOnly+" is back up";
				Boot.appLog(ss);
			}
			return true;
		}
		catch (IOException e) {
			cacheResult(loc,s);
			long lDur = System.currentTimeMillis() - g_lLastError;
			if (lDur > (5 * 60 * 1000)) {
				g_lLastError = System.currentTimeMillis();
				String ss = "DatabaseForwardResults.doForward "+sServerOnly+" appears to be down, exception:"+e.getMessage();
				Boot.appLog(ss);
			}
		}
		catch (Exception e) {
			String ss = "DatabaseForwardResults error reporting results: "+e+", URL="+sServerOnly;
			Boot.appLog(ss);
		}
		return false;
	}

	private static String extractServerAndPort(String s)
	{
		int n = s.indexOf("://");
		if (n > 0) s = s.substring(n+3);
		n = s.indexOf("/");
		if (n > 0) s = s.substring(0,n);
		return s;
	}
	
	public static KeyValueLine doForwardResult(String sServerOnly,String loc,String urlparams) throws IOException
	{
		String url = "http://"+extractServerAndPort(sServerOnly)+"/myspeed/PriraVik/report" + loc;
		DataInputStream reader = null;
		OutputStream out = null;
		try
		{
			StringBuffer buff = new StringBuffer();
			URLConnection conn = (new URL(url)).openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			out = conn.getOutputStream();
			out.write(urlparams.getBytes());
			reader = new DataInputStream(conn.getInputStream());
			String sLine;
			while ((sLine = reader.readLine()) != null)
				buff.append(sLine+"\r\n");
			return new KeyValueLine(buff.toString(),"\r\n");
		}
		finally
		{
			try {
				reader.close();
			}
			catch (Exception e) {}
			try {
				out.close();
			}
			catch (Exception e) {}
		}
	}

	private static void logOnePerHour()
	{
		long lNow = System.currentTimeMillis();
		if (lNow > (g_lTime + 3600000)) {
			g_lTime = lNow;
			Boot.appLog("DatabaseForwardResults not caching result as existing cache file is too large");
		}
	}
	private static void cacheResult(String loc,String s)
	{
		synchronized (g_cacheLock)
		{
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(CACHE_FILE,"rw");
				long lLength = raf.length();
				raf.seek(lLength);
				byte[] bb = (loc + "\t" + s).getBytes();
				if ((lLength + bb.length) > 
					(Boot.getGlobalSettings(false).getDatabaseForwardCacheMaxMB() * 1024 * 1024)) {
					logOnePerHour();
					return;
				}
				if (lLength > 0) raf.writeBytes("\n");
				String sBase64 = Base64VW.encode(Util.compress(bb,0,bb.length));
				raf.writeBytes(sBase64);
			}
			catch (Exception e) {}
			finally {
				try {
					raf.close();
				}
				catch (Exception e) {}				
			}
		}
	}
	private static void sendCache()
	{
		String[][] ss;
		while ((ss = readAndRemoveNextCacheItem()) != null)
		{
			for (int i=0; i<ss.length; ++i)
			{
				if (ss[i].length < 2) break;	// shouldn't happen
				if (!doForward(ss[i][0],ss[i][1])) {
					for (int j=i+1; j<ss.length; ++j)
						cacheResult(ss[j][0],ss[j][1]);
					return;
				}
			}
		}
	}
	private static String[][] readAndRemoveNextCacheItem()
	{
		if (CACHE_FILE.exists() && CACHE_FILE.length() != 0)
		{
			String sLines = "";
			synchronized(g_cacheLock)
			{
				RandomAccessFile raf = null;
				try {
					final int RCHUNK = 16*1024;
					raf = new RandomAccessFile(CACHE_FILE,"rw");
					long iLength = raf.length();
					for (long l=iLength; l > 0; )
					{	// this is for reading big files
						if (l > RCHUNK) {
							l -= RCHUNK;
						}
						else {
							l = 0;
						}
						raf.seek(l);
						long ll = raf.getFilePointer();
						String sTmp = Util.readStringFully(raf,Math.min(RCHUNK,(int)raf.length()));
						int n = sTmp.indexOf('\n');
						if (n >= 0 || ll == 0)
						{	// we have found a lines, so leave the rest of the file on disk
							sLines = sTmp.substring(n+1) + sLines;
							raf.setLength(n >= 0 ? (ll+n) : 0);
							break;
						}
						sLines = sTmp + sLines;
					}					
				}
				catch (Exception e) {
					Boot.appLog("DatabaseForwardResults.readAndRemovenextCacheItem exception:"+e.getMessage());
				}
				finally {
					try {
						raf.close();
					}
					catch (Exception e) {}
				}
			}
			StringTokenizer st = new StringTokenizer(sLines,"\n");
			Vector v = new Vector();
			while (st.hasMoreTokens()) {
				byte[] bb = Base64VW.decode(st.nextToken());
				if (bb != null) bb = Util.decompress(bb, 0, bb.length);
				String s = bb == null ? null : new String(bb);
				int n = s == null ? -1 : s.indexOf('\t');
				if (s != null) {
					String loc = (n <= 0) ? "" : s.substring(0,n);
					String sRes = n < 0 ? s : s.substring(n+1);
					v.addElement(new String[] { loc,sRes });
				}
			}
			return (String[][])Util.renderVector(v,String[].class);
		}
		return null;
	}
}

package priravik.server;

import java.util.Date;
import java.util.Hashtable;

public class DatabaseConsolidator implements Runnable
{
	public final static int[] CONSOLIDATION_INTERVALS = { 1, 5, 15, 60, 360, 1440 };
	private Thread m_thread;
	private boolean m_bRun;
	private Database m_database;
	private boolean m_bRunningConsolidation;
	private boolean m_bRunNow;
	private Hashtable /*Integer -> ConsolidatorCache*/ m_cache;
	private int m_nCachedRecords;
	
	
	public DatabaseConsolidator(Database database)
	{
		m_database = database;
		m_cache = new Hashtable();
	}
	
	public void start()
	{
		stop();
		m_bRunningConsolidation = false;
		m_bRun = true;	
		m_thread = new Thread(this, "mss-databaseconsolidator");
		m_thread.start();
	}
	
	/* Waits up to 3 minutes for the worker thread to finish before forcing it to stop */
	public void stop()
	{
		m_bRun = false;
		try { m_thread.interrupt(); } catch (Exception e) {}
		long to = System.currentTimeMillis() + 1000*60*3;
		for ( ; m_thread != null && System.currentTimeMillis() < to; )
			try { Thread.sleep(100); } catch (Exception e) {}
		if (m_thread != null)
		{
			try { m_thread.stop(); } catch (Exception e) {}
			m_thread = null;	
		}
	}

	private void poke()
	{
		if (!m_bRunningConsolidation)
		{
			m_bRunNow = true;
			try
			{
				m_thread.interrupt();
			}
			catch (Exception e) {}
		}
	}

	public synchronized void addCachedRecord(int nTestSpecId, PluginTest pt)
	{
		if (m_cache == null)
			m_cache = new Hashtable();
			
		ConsolidatorCache cache = (ConsolidatorCache)m_cache.get(new Integer(nTestSpecId));
		if (cache == null)
		{
			cache = new ConsolidatorCache(nTestSpecId);
			m_cache.put(new Integer(nTestSpecId), cache);
		}
		cache.addRecord(nTestSpecId, pt);
		m_nCachedRecords++;
		
		/* once more than 75 records are cached, run the consolidator if not already running */
		if (m_nCachedRecords > 75)
			poke();
	}
	
	private void doConsolidation()
	{
		long to = System.currentTimeMillis() - 30000L;  // 30 seconds in past 
		
		if (INI.isConsolidatorDebug())
			Boot.appLog("Beginning consolidating results to " + (new Date(to)).toGMTString());
			
		ConsolidatorFile[] afiles = getAllConsolidatorFiles();
		PluginFile pfPing = null;
		PluginTest[] ptPing = null;
		int nCacheStartPos = 0;
		int nProcessedMaster = 0;
		int nTotal = 0;
		long lLast = 0L;
		long lNew = 0L;
		long lOld = 0L;
		long lCacheLatest = 0L;
		long ms = System.currentTimeMillis();	
		
		for (int i = 0; m_bRun && afiles != null && i < afiles.length; i++)
		{
			ConsolidatorFile cf = afiles[i];

			long dGetStart = cf.getLastDate();
			int nTestSpecId = cf.getTestSpecId();
			int nInterval = cf.getIntervalMins();
		
			if (dGetStart == 0L) // this is our first time.  If there are any records, then use that date.
			{
				try
				{
					dGetStart = m_database.getMasterFile().getFirstRecordTime();
				}
				catch (Exception e) { Boot.appLog("Consolidated: doConsolidation getFirstRecordTime exception:" + e.getMessage()); } // if we get an error, it'll try again next time in 5 minutes.
			}
			long dCur = dGetStart;
			while (dCur > 0 && dCur < to)
			{
				long dGetEnd = dCur;
				dGetEnd = Math.min(dGetEnd + 1000*60*60*24, to); /* process a day at a time */
				PluginTest[] ptResults = getResults(dCur, dGetEnd);
				int n = 0;
				if (ptResults != null && m_bRun)
				{
					try { n= cf.doAutoUpdate(ptResults, dCur, dGetEnd); } catch (Exception e) { Boot.appLog("Consolidated: doConsolidation doAutoUpdate exception:" + e.getMessage()); } // if we get an error, it'll try again next time in 5 minutes.
					nTotal += n; // don't add this to nCacheStartPos
				}
				if (ptResults != null && ptResults.length > 0)
				{
					if (INI.isConsolidatorDebug())
						Boot.appLog("Consolidated: For file (interval=" + cf.getIntervalMins() + ", testspecid=" + cf.getTestSpecId() + "), range=" + (new Date(dCur)).toGMTString() + " --> " + (new Date(dGetEnd)).toGMTString() + " (=" + dCur + " --> " + dGetEnd +"), results=" + n + "/" + (ptResults == null ? -1 : ptResults.length));
				}
				if (ptResults == null)
					Boot.appLog("Consolidated: doConsolidation getResults tests is null range=" + (new Date(dCur)).toGMTString() + " --> " + (new Date(dGetEnd)).toGMTString() + " " );
				dCur = dGetEnd;
			}
			if (m_cache == null)
				Boot.appLog("Consolidated: doConsolidation cache is null");
			if (m_cache != null)	
			{
				ConsolidatorCache cache = (m_cache == null ? null : (ConsolidatorCache)m_cache.get(new Integer(nTestSpecId)));
				ConsolidatorCacheFile ccf = (cache == null ? null : cache.clearCacheFile(nTestSpecId, nInterval));
				ConsolidatorCacheFile.CacheItem[] aci = (ccf == null ? null : ccf.getData());
				if (aci == null || aci.length <= 0)
					continue;
				if (INI.isConsolidatorDebug())
					Boot.appLog("Consolidating " + aci.length + " cached records");
				afiles[i].addCacheFile(ccf);
				continue;
			}
		}
		
		m_nCachedRecords = 0;

		if (nTotal > 0 || INI.isConsolidatorDebug())
			Boot.appLog("Consolidation complete: consolidated " + nTotal + " results to " + (afiles == null ? 0 : afiles.length )+ " files in " + (System.currentTimeMillis() - ms) + " ms (to=" + Long.toHexString(to) + ")");
	}
	
	
	private int[] getAllTestSpecIds()
	{
		TestSpec[] atests = Boot.getTestSpecs(false).getTestSpecs(false, false);
		IPlugin[] aplugins = Boot.getPlugins().getPlugins();
		
		int i = 0;
		int[] r = new int[(atests == null ? 0 : atests.length) + (aplugins == null ? 0 : aplugins.length) + 1 /* for id 0 */];
		for (int k = 0; atests != null && k < atests.length; k++)
			r[i++] = atests[k].getTestSpecId();
		for (int k = 0; aplugins != null && k < aplugins.length; k++)
			r[i++] = -aplugins[k].getDatabaseMask();
		r[i++] = 0;
		
		return r;
	}
	
	public ConsolidatorFile[] getAllConsolidatorFiles()
	{
		int[] arrTestSpecIds = getAllTestSpecIds();
		int nIntervals = CONSOLIDATION_INTERVALS.length;
		ConsolidatorFile[] arr = new ConsolidatorFile[arrTestSpecIds.length * nIntervals];
		for (int i = 0; arrTestSpecIds != null && i < arrTestSpecIds.length; i++)
		{
			for (int k = 0; k < nIntervals; k++)
			{
				arr[i*nIntervals + k] = m_database.getConsolidatorFileFor(arrTestSpecIds[i], CONSOLIDATION_INTERVALS[k]);
			}
		}
		return arr;
	}
	
	private PluginTest[] getResults(long lStart, long lTo)
	{
		MasterFile master = m_database.getMasterFile();
		MasterFileRecord[] lines = (master == null ? null : master.readLines(lStart, lTo));
		
		PluginTest[] tests = (lines == null ? null : new PluginTest[lines.length]);
		int n = 0;
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			PluginTest test = PluginTest.fromMasterFileRecord(lines[i], m_database);
			if (test == null) continue;
			tests[n++] = test;
		}
		if (tests != null && n != tests.length)
		{
			PluginTest[] newtests = new PluginTest[n];
			System.arraycopy(tests, 0, newtests, 0, n);
			tests = newtests;
		}
		
		return tests;
	}
	
	public void run()
	{
		try
		{
			long lInterval = 5 * (1000 * 60); //5 minutes 
			long lToNext = 0L;
			while (m_bRun)
			{
				while (System.currentTimeMillis() < lToNext && !m_bRunNow)
				{
					long lDiff = lToNext - System.currentTimeMillis();
					try { Thread.sleep(Math.min(1000*60L, Math.max(lDiff /2, 500))); } catch (Exception e) { if (!m_bRun) return; }
				}

				m_bRunningConsolidation = true;
				try
				{
					doConsolidation();
				}
				catch (Throwable ex)
				{
					Boot.appLog("DatabaseConsolidator.run exception:" + ex.getMessage());
				}
				finally
				{
					m_bRunningConsolidation = false;
					m_bRunNow = false;
				}
				long lNext = System.currentTimeMillis() + lInterval;
				/* Align with the interval */
				lToNext = lNext - (lNext % lInterval);
			}
		}
		catch (Exception e)
		{
Boot.appLog("DatabaseConsolidator.run exception e:" + e.getMessage());
		}
		finally
		{
			m_thread = null;	
		}
	}
}

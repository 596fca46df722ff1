/*
 * Owns the on-disk monitoring store under Boot.dbDir(): the master file, the test-id file, the
 * version file, one PluginFile per loaded plugin, and a growing cache of ConsolidatorFile objects.
 * The constructor builds these, syncs the plugin map with the loaded plugins, creates a
 * DatabaseConsolidator only when INI enables it, and then calls startup. startup launches the
 * consolidator and a minimum-priority cleanup thread whose run() prunes old detail, master, plugin
 * and consolidator data once at start and then every 24 hours. shutdown clears the run flag,
 * interrupts that thread, and waits for run()'s finally block to null m_tCleanup.
 */
package priravik.server;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Database implements Runnable
{
	private MasterFile m_master;
	private TestIdFile m_testid;
	private VersionFile m_version;
	private Hashtable /*String,PluginFile*/ m_pluginFiles;
	/**
	 * Searched linearly by test spec id and interval in getConsolidatorFileFor, and only ever
	 * grown there; the consolidator thread reaches it through that synchronized method.
	 */
	private java.util.Vector /*ConsolidatorFile*/ m_consolidatorFiles;
	private DatabaseConsolidator m_consolidator = null;
	/**
	 * Set to null by run()'s finally block, which is what shutdown polls for.
	 */
	private Thread m_tCleanup;
	private boolean m_bRunCleanup;
	/**
	 * True while doCleanup runs, so cleanupNow does not interrupt a pass in progress.
	 */
	private boolean m_bCleaningUp;
	
	public Database()
	{
		m_master = new MasterFile(Boot.dbDir());
		m_testid = new TestIdFile();
		m_version = new VersionFile();
		m_pluginFiles = new Hashtable();
		m_consolidatorFiles = new java.util.Vector();
		
		refreshPlugins();
		
		// m_consolidator stays null unless this flag is set, so startup, shutdown and
		// addToConsolidatorCache test the same flag before touching it.
		if (INI.isConsolidatorRunning())
			m_consolidator = new DatabaseConsolidator(this);
		else
			Boot.appLog("Database not starting consolidator");
		startup();
	}	
	
	public void startup()
	{
		if (INI.isConsolidatorRunning())
			m_consolidator.start();
		
		m_bRunCleanup = true;
		m_tCleanup = new Thread(this, "MSS-DatabaseCleanup");
		m_tCleanup.setPriority(Thread.MIN_PRIORITY);
		m_tCleanup.start();		
	}

	public void shutdown()
	{
		m_bRunCleanup = false;	
		// Deadline is 30 s from now, after which the cleanup thread is stopped forcibly.
		long to = System.currentTimeMillis() + 1000*30L;
		try { m_tCleanup.interrupt(); } catch (Exception e) {}
		
		if (INI.isConsolidatorRunning())
		{
			m_consolidator.stop();
		}
		
		m_testid.dispose();
		
		// Polls every 100 ms until run()'s finally block has set m_tCleanup to null, or the
		// deadline passes.
		for ( ; m_tCleanup != null && System.currentTimeMillis() < to; )
			try { Thread.sleep(100); } catch (Exception e) {}
		if (m_tCleanup != null)
			try { m_tCleanup.stop(); } catch (Exception e) {}
		m_tCleanup = null;
		m_bCleaningUp = false;
	}
	
	/**
	 * Empties the in-memory consolidator cache, then deletes the version data, master files,
	 * test-id file, the detail and consolidated directories, and every file in dbDir that
	 * isPluginFile accepts.
	 */
	public void clearDatabase_WARNING_DELETES_FOREVER()
	{
		m_consolidatorFiles.clear();
		m_version.clearAll();
		m_master.deleteAllFiles();
		m_testid.delete();
		Util.deleteDir(getDetailDir());
	
		Util.deleteDir(new File(Boot.dbDir(), "consolidated"));
		
		String[] astr = Boot.dbDir().list();
		for (int i = 0, c = (astr == null ? 0 : astr.length); i < c; i++)
		{
			if (isPluginFile(astr[i]))
				new File(Boot.dbDir(), astr[i]).delete();
		}
	}
	
	/**
	 * Accepts a name only if it ends in ".db", contains "-", is at least 12 characters long, has 8
	 * characters before ".db" that parse as an int, and starts with a loaded plugin's name. For
	 * example, "xyz-00000001.db" is 15 characters, substring(4, 12) is "00000001", and it passes
	 * if a plugin is named "xyz".
	 */
	private boolean isPluginFile(String strName)
	{
		if (strName == null || !strName.endsWith(".db") || strName.indexOf("-") < 0 || strName.length() < 12)
			return false;
		try
		{
			Integer.parseInt(strName.substring(strName.length() - 11, strName.length() - 3));
		}
		catch (Exception e)
		{
			return false;	
		}
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		for (int i = 0, c = (plugins == null ? 0 : plugins.length); i < c; i++)
		{
			if (strName.startsWith(plugins[i].getName()))
				return true;
		}
		return false;
	}
	
	/**
	 * Interrupting the cleanup thread breaks its one-minute sleep loop, so run() starts a cleanup
	 * at once and resets the 24-hour timer.
	 */
	public void cleanupNow()
	{
		if (!m_bCleaningUp)
		{
			try { m_tCleanup.interrupt(); } catch (Exception e) {}
		}
	}
	
	public boolean isCleaningUp() { return m_bCleaningUp; }
	
	public MasterFile getMasterFile() { return m_master; }
	public TestIdFile getTestIdFile() { return m_testid; }
	public VersionFile getVersionFile() { return m_version; }
	
	/**
	 * True when the test-id file exists or the master file's next record id, read with bAllocate
	 * false, is above 1.
	 */
	public boolean exists()
	{
		if (m_testid.exists() || m_master.getNextRecordId(false) > 1)
			return true;
		return false;
	}
	
	public PluginFile getPluginFileFor(String strPluginName)
	{
		return (PluginFile)m_pluginFiles.get(strPluginName);
	}
		
	/**
	 * Returns null for a null array; otherwise one file per id in input order, created and cached
	 * on first use.
	 */
	public ConsolidatorFile[] getConsolidatorFilesFor(int[] anTestSpecIds, int nIntervalMins)
	{
		if (anTestSpecIds == null)
			return null;
			
		Vector v = new Vector();
		
		for (int i = 0; i < anTestSpecIds.length; i++)
		{
			v.add(getConsolidatorFileFor(anTestSpecIds[i], nIntervalMins));
		}
		
		return (ConsolidatorFile[])Util.renderVector(v, ConsolidatorFile.class);
	}

	
	/**
	 * Synchronized because callers on other threads and the consolidator thread both search and
	 * append to m_consolidatorFiles; a missing pair is created and cached, so repeated calls
	 * return the same object.
	 */
	public synchronized ConsolidatorFile getConsolidatorFileFor(int nTestSpecId, int nIntervalMins)
	{
		for (Enumeration e = m_consolidatorFiles.elements(); e.hasMoreElements(); )
		{
			ConsolidatorFile cf = (ConsolidatorFile)e.nextElement();
			if (cf.getTestSpecId() == nTestSpecId && cf.getIntervalMins() == nIntervalMins)
				return cf;
		}
		/* It doesn't exist, make a new one */
		ConsolidatorFile newone = new ConsolidatorFile(this, nTestSpecId, nIntervalMins);
		m_consolidatorFiles.addElement(newone);
		return newone;
	}
	
	/**
	 * Takes the latest last date across all six consolidation intervals for this test spec. Only a
	 * record older than that date goes to the consolidator's cache, because doConsolidation reads
	 * the master file forward only from each file's last date and would never reach it.
	 */
	public void addToConsolidatorCache(int nTestSpecId, PluginTest pt)
	{
		long dbtime = pt.getTime();
		long lastDate = 0L;

		/* Only cache if it is older than the latest date of our consolidation levels */
		for (int i = 0; i < DatabaseConsolidator.CONSOLIDATION_INTERVALS.length; i++)
		{
			long dbtime2 = getConsolidatorFileFor(nTestSpecId, DatabaseConsolidator.CONSOLIDATION_INTERVALS[i]).getLastDate();
			lastDate = Math.max(lastDate, dbtime2);
		}
		if (dbtime < lastDate && INI.isConsolidatorRunning())
			/* This record is older than the last entry in the file, so put it in the cache */
			m_consolidator.addCachedRecord(nTestSpecId, pt);
	}
	
	
	public long getNextRecordId(boolean bAllocate)
	{
		return m_master.getNextRecordId(bAllocate);
	}
	
	public boolean isDetailAvailable(long dbtime, int nType)
	{
		return getDetailFile(dbtime, nType).exists();
	}
	
	public DetailFile getDetailFile(long lTestId, int nType)
	{
		return DetailFile.fromDatabase(getDetailDir(), lTestId, nType);
	}
	private File getDetailDir()
	{
		return new File(Boot.dbDir(), "detail");
	}

	/**
	 * Adds a PluginFile for each loaded plugin that has none and drops map entries whose plugin is
	 * no longer loaded. Existing entries are kept, so repeated calls do not recreate files.
	 */
	public void refreshPlugins()
	{
		IPlugin[] plugins = Boot.getPlugins().getPlugins();
		
		/* add in any missing plugins */
		for (int i = 0; i < plugins.length; i++)
		{
			String strName = plugins[i].getName();
			PluginFile pf = (PluginFile)m_pluginFiles.get(strName);
			if (pf == null)
			{
				pf = new PluginFile(Boot.dbDir(), strName);
				m_pluginFiles.put(strName, pf);
			}
		}
		/* Delete any plugins that are in our hashtable, but not in our list anymore */
		for (Enumeration e = m_pluginFiles.keys(); e.hasMoreElements(); )
		{
			String strPluginName = (String)e.nextElement();
			boolean bRemove = true;
			for (int i = 0; i < plugins.length; i++)
				if (plugins[i].getName().equals(strPluginName))
				{
					bRemove = false; 
					break;
				}
			if (bRemove)
				m_pluginFiles.remove(strPluginName);
		}
	}
	
	
	public void run()
	{
		try
		{
			// Zero makes the first pass run as soon as the thread starts.
			long ltoNextClean = 0L; // clean on start
			while (m_bRunCleanup)
			{
				// Sleeps in one-minute steps so the deadline is rechecked; an interrupt from
				// cleanupNow or shutdown breaks out at once.
				for ( ; System.currentTimeMillis() < ltoNextClean; )
					try { Thread.sleep(1000 * 60 * 1); } catch (Exception e) { break; }
				if (!m_bRunCleanup)
					break;
				
				// The next pass is due 24 hours after this one starts, not after it finishes.
				ltoNextClean = System.currentTimeMillis() + 1000*60*60*24;
				Boot.appLog("Beginning database cleanup at " + (new java.util.Date()).toGMTString());
				try
				{
					m_bCleaningUp = true;
					doCleanup();
					m_bCleaningUp = false;
				}
				catch (Exception e)
				{
					Boot.appLog("Database.run cleanup exception:" + e.getMessage());	
				}
				Boot.appLog("Completed database cleanup at " + (new java.util.Date()).toGMTString());
			}
		}
		finally
		{
			// Clearing the reference signals shutdown that the thread has exited.
			m_tCleanup = null;
			m_bCleaningUp = false;
		}
	}
	
	private void doCleanup()
	{
		long ms = System.currentTimeMillis();
		GlobalSettings gs = Boot.getGlobalSettings(false);

		int nDatabaseDays = gs.getDatabaseDays(); 
		int nDatabaseConDays = gs.getDatabaseConsolidationDays();
		// Detail data is kept no longer than master data unless master days are negative, meaning
		// kept forever. For example, 30 data days and 90 detail days give 30.
		int nnDatabaseDetailDays = (nDatabaseDays < 0)
			? gs.getDatabaseDetailDays()
			: Math.min(nDatabaseDays, gs.getDatabaseDetailDays()); // at the longest, detail should only go as old as data (master) 
	
		Boot.appLog("Database cleanup detaildays=" + nnDatabaseDetailDays + " datadays=" + nDatabaseDays +
				" consildatordays=" + nDatabaseConDays);

		/* Cleanup detail records */
		if (nnDatabaseDetailDays < 0) // if no number of days is defined, keep forever
		{
			
		}
		else
		{
			// For 7 days the cutoff is now minus 604,800,000 ms; master records up to that time
			// name the detail files to delete.
			long ltoMax = ms - (1000L*60*60*24*nnDatabaseDetailDays);
			/* Find the master records older than the cutoff */
			MasterFileRecord[] arr = getMasterFile().readLines(0L, ltoMax);
			int nFiles = DetailFile.deleteFiles(getDetailDir(), arr);
			Boot.appLog("Database cleanup: deleted " + nFiles + " detail files (to " + (new Date(ltoMax)).toGMTString() + ")");
			
			/* Also delete old directories that are older than the days to keep */
			DetailFile.deleteFilesByDirList(getDetailDir(), nnDatabaseDetailDays);
		}
		
		/* Cleanup master and plugin files */
		if (nDatabaseDays < 0)
		{
			
		}
		else
		{
			// Plugin files are trimmed before the master file, both to the same cutoff.
			long ltoMax = ms - (1000L*60*60*24*nDatabaseDays);
			
			for (Enumeration enm = m_pluginFiles.elements(); enm.hasMoreElements(); )
			{
				PluginFile pf = (PluginFile)enm.nextElement();
				pf.deleteTo(ltoMax);
			}
			getMasterFile().deleteTo(ltoMax);
			
			Boot.appLog("Database cleanup: deleted master and plugin files (to " + (new Date(ltoMax)).toGMTString() + ")");
		}
		
		/* Cleanup consolidator files */
		if (nDatabaseConDays < 0)
		{
			
		}
		else
		{
			long ltoMax = ms - (1000L*60*60*24*nDatabaseConDays);
			
			// With no consolidator there are no consolidator files to trim, though the log line is
			// still written.
			ConsolidatorFile[] arrfiles = (m_consolidator == null ? null : m_consolidator.getAllConsolidatorFiles());
			for (int i = 0; arrfiles != null && i < arrfiles.length; i++)
			{
				arrfiles[i].deleteTo(ltoMax);
			}
			Boot.appLog("Database cleanup: deleted consolidator files (to " + (new Date(ltoMax)).toGMTString() + ")");
		}
	}
}

package priravik.server;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RunReportTemplate implements Runnable
{
	private final static int g_timeout = 10 * 60 * 1000;
	private final static MasterFileRecord []NULL = new MasterFileRecord[0];
	private final static ConsolidatedRecord NUL = new ConsolidatedRecord(new ConsolidatorFile[0], new ConsolidatedResults[0][0]);

	private final static RunReportTemplate g_this = new RunReportTemplate();
	private static Thread g_cleanup = null;

	private static Hashtable g_htCache = new Hashtable();
	private static boolean g_running = true;

	private RunReportTemplate()
	{
		// nothing
	}

	private static synchronized void runCacheCleanup()
	{
		if (g_cleanup != null)
			return;

		try
		{
			g_cleanup = new Thread(g_this,
				"MSS-RunTemplate-Cleanup-" + g_this.hashCode());
			g_cleanup.start();
		} catch (Throwable e)
		{
			g_cleanup = null;
		}
	}

	public void run()
	{
		try
		{
			while (g_running)
			{
				Enumeration enume = g_htCache.keys();
				long now = System.currentTimeMillis();

				while (enume.hasMoreElements())
				{
					String tmpl = (String)enume.nextElement();
					if (now -
						((CacheRecord)g_htCache.get(tmpl)).lAccesTime >
						g_timeout)
						g_htCache.remove(tmpl);
				}

				try { Thread.sleep(60000); } catch (Exception e) {}
			} // end while
		} catch (Throwable e)
		{
			g_cleanup = null;
			return;
		} // end try/catch
		g_cleanup = null;
	}

	public static void clearCache()
	{
		g_htCache.clear();
	}

	private static void addToCache(Object rec, int id, long from, long until,
		int filtId)
	{
		runCacheCleanup();

		if (isBlank(rec) || until > System.currentTimeMillis())
			return;

		g_htCache.put((rec instanceof MasterFileRecord[] ? "L." : "C.") +
			id + "." + from + "." + until + "." + filtId,
			new CacheRecord(rec));
	}

	private static boolean isBlank(Object rec)
	{
		if (rec == null || rec == NULL || rec == NUL)
			return true;

		if (rec instanceof MasterFileRecord[])
		{
			if (((MasterFileRecord[])rec).length == 0)
				return true;

			return false;
		}

		ConsolidatedRecord cr = (ConsolidatedRecord)rec;
		if (cr.res == null || cr.res.length == 0)
			return true;

		for (int i=0, n=cr.res.length; i<n; i++)
		{
			if (cr.res[i] == null || cr.res[i].length == 0)
				continue;
			return false;
		}

		return true;
	}

	private static ConsolidatedRecord cacheLookup(int id, long from,
		long until, int filtId)
	{
		CacheRecord cr = (CacheRecord)g_htCache.get("C." + id + "." + from +
			"." + until + "." + filtId);

		if (cr == null)
			return null;

		cr.lAccesTime = System.currentTimeMillis();
		return (ConsolidatedRecord)cr.record;
	}

	private static MasterFileRecord[] cacheLookup(int id, long from,
		long until)
	{
		CacheRecord cr = (CacheRecord)g_htCache.get("L." + id + "." + from +
			"." + until + "." + 0);

		if (cr == null)
			return null;

		cr.lAccesTime = System.currentTimeMillis();
		return (MasterFileRecord[])cr.record;
	}

	public static ConsolidatedRecord runTemplate(int templateId, long from,
		long until, int filterTestSpecId)
	{
		/* is it in cache? */
		ConsolidatedRecord cr = cacheLookup(templateId, from, until,
			filterTestSpecId);

		if (cr != null)
			return cr;

		/* no, we must run this puppy */
		ReportTemplate rT = Boot.getReportTemplates(false).getTemplate(
			templateId);

		if (rT == null)
			return NUL;

		cr = runConsolidated(rT, from, until, filterTestSpecId);

		/* place this guy in cache */
		addToCache(cr, templateId, from, until, filterTestSpecId);

		return cr;
	}

	public static MasterFileRecord[] runTemplate(int templateId,
		String searchExpr, long from, long until)
	{
		MasterFileRecord []mfr = null;

		if (searchExpr == null)
			mfr = cacheLookup(templateId, from, until);

		/* is it in cache? */
		if (mfr != null)
		{
			Boot.appLog(Thread.currentThread().hashCode() +
				" : Database query returning cached result, results=" +
				mfr.length, "transact", false, true);
			return mfr;
		}

		/* no, we must run this puppy */
		ReportTemplate rT = Boot.getReportTemplates(false).getTemplate(
			templateId);

		if (rT == null)
			return NULL;

		Boot.appLog(Thread.currentThread().hashCode() +
			" : Database query running live...", "transact", false, true);

		mfr = runLive(rT, from, until);

		Boot.appLog(Thread.currentThread().hashCode() +
			" : Database query live run complete, results=" +
			((mfr == null) ? -1 : mfr.length), "transact", false, true);

		if (searchExpr == null)
			addToCache(mfr, templateId, from, until, 0);
		else
		{
			int []usedPlugins = rT.getUsedPluginIds();
			mfr = applyAdvancedFilter(searchExpr, usedPlugins, mfr);

			Boot.appLog(Thread.currentThread().hashCode() +
				" : Database query live filter applied (" + searchExpr +
				"), plugins=" + Util.intArrayToString(usedPlugins, "+") +
				", results=" + ((mfr == null) ? -1 : mfr.length),
				"transact", false, true);
		}

		return mfr;
	}

	private static MasterFileRecord[] runLive(ReportTemplate template,
		long from, long until)
	{
		/* read all lines in given period and apply basic and advanced
		   filters to them */
		MasterFileRecord []mfr = applyFilter(template,
			Boot.getDatabase().getMasterFile().readLines(from, until));

		/* do we have anything? */
		if (mfr == null || mfr.length == 0)
			return NULL;

		/* records hashed on test id */
		Hashtable testIds = new Hashtable(mfr.length);
		Hashtable recIds = new Hashtable(mfr.length);

		/* array of all keys */
		LongArray allKeys = new LongArray(mfr.length);

		/* matching keys with master ID or record ID? */
		BoolArray isMatchRec = new BoolArray(mfr.length);

		/* test IDs for which entire tests are included */
		LongArray allowedTests = new LongArray(mfr.length);

		/* tests which are explicitly excluded */
		LongArray excludedTests = new LongArray(mfr.length);

		/* test IDs whose date range starts within the interval */
		LongArray dateFile = new LongArray(mfr.length);

		MasterFileRecord []exceptionFromTo = null;

		/* the real time till we have read records */
		long realUntil = until;

		int masterRecords = 0;

		for (int i=0; i<mfr.length; i++)
		{
			/* is it individual record? if so, no more checking */
			if (mfr[i].lTestId == 0)
			{
				/* hash record on record ID */
				addRecordToHash(recIds, mfr[i], false);
				addHashKey(allKeys, isMatchRec, mfr[i].lRecordId, true);
				masterRecords ++;

				continue;
			}

			/* is test included in allowed tests? */
			if (allowedTests.contains(mfr[i].lTestId))
			{
				/* hash record on test ID */
				addRecordToHash(testIds, mfr[i], true);
				masterRecords ++;

				continue;
			}

			/* is it maybe already disallowed? */
			if (excludedTests.contains(mfr[i].lTestId))
				continue;

			/* is it somehow within from and to given for this test? */
			long testFrom;
			if ((testFrom = testWithinInterval(mfr[i], from, until,
				dateFile)) > 0)
			{
				/* possibly, we must go our to get the exception */
				if (testFrom > realUntil)
					realUntil = testFrom;

				/* no case is allowed for empty record ID */
				if ((mfr[i].lRecordId <= 0) ||
					(mfr[i].lTime < from || mfr[i].lTime > until))
				{
					Boot.appLog("RunReportTemplate.runLive mfr[" + i +
						"] recordid=" + mfr[i].lRecordId + " excluded " +
						"time=" + ((mfr[i].lTime == 0) ? "invalid" :
						(""+new Date(mfr[i].lTime))) + " from=" +
						new Date(from) + " to=" + new Date(until));
					continue;
				}

				/* then, include test ID */
				allowedTests.add(mfr[i].lTestId);
				addHashKey(allKeys, isMatchRec, mfr[i].lTestId, false);

				/* must hash on test ID now */
				addRecordToHash(testIds, mfr[i], true);
				masterRecords ++;

				continue;
			}

			/* no match for that test ID */
			excludedTests.add(mfr[i].lTestId);
		}

		/* do we have exception data?? */
		if (realUntil != until)
		{
			exceptionFromTo = applyAdvancedFilter(template,
				Boot.getDatabase().getMasterFile().readLines(until,
				realUntil));

			/* go over records once again and check if they are included */
			for (int i=0; i<exceptionFromTo.length; i++)
			{
				if (!allowedTests.contains(exceptionFromTo[i].lTestId))
					continue;

				/* it is true, include record */
				addRecordToHash(testIds, exceptionFromTo[i], true);
				masterRecords ++;
			}
		}

		/* prepare resulting array */
		mfr = new MasterFileRecord[masterRecords];
		int written = 0;

		for (int i=allKeys.length()-1; i>=0; i--)
		{
			MasterFileRecord []ma;
			if (isMatchRec.eleAt(i))
				ma = (MasterFileRecord[])recIds.get("" + allKeys.eleAt(i));
			else
				ma = (MasterFileRecord[])testIds.get("" + allKeys.eleAt(i));

			for (int j=0; j<ma.length; j++)
				mfr[written++] = ma[j];
		}

		return mfr;
	}

	private static void addHashKey(LongArray allKeys, BoolArray isMatchRec,
		long key, boolean isRecord)
	{
		allKeys.add(key);
		isMatchRec.add(isRecord);
	}

	private static void addRecordToHash(Hashtable ht,
		MasterFileRecord mfr, boolean hashesOnTestId)
	{
		MasterFileRecord [][]ma = new MasterFileRecord[1][];

		MasterFileRecord []ma_r = (MasterFileRecord[])ht.get("" + mfr.lTestId);
		/* does this test id exist? */
		if (ma_r == null)
			ma[0] = new MasterFileRecord[] { mfr };
		else
		{
			ma[0] = new MasterFileRecord[ma_r.length + 1];

			/* we must place this record before any elem which has earlier
			   date */
			int where = -1;
			long lastDate = 0;
			for (int i=0; where==-1&&i<ma_r.length; i++)
			{
				if (lastDate == 0)
					lastDate = ma_r[i].lTime;
				else
				if (lastDate > mfr.lTime && mfr.lTime > ma_r[i].lTime)
					where = i;
				lastDate = ma_r[i].lTime;
			}

			if (where == -1)
			{
				if (lastDate > mfr.lTime)
				{
					/* this entry is implicitly latest; add to end */
					System.arraycopy(ma_r, 0, ma[0], 0, ma_r.length);
					ma[0][ma[0].length-1] = mfr;
				}
				else
				{
					/* this entry is implicitly oldest; add to begining */
					System.arraycopy(ma_r, 0, ma[0], 1, ma_r.length);
					ma[0][0] = mfr;
				}
			}
			else
			{
				System.arraycopy(ma_r, 0, ma[0], 0, where);
				ma[0][where] = mfr;
				System.arraycopy(ma_r, where, ma[0], where + 1, ma_r.length -
					where);
			}
		}

		ht.put("" + (hashesOnTestId ? mfr.lTestId : mfr.lRecordId), ma[0]);
	}

	private static ConsolidatedRecord runConsolidated(ReportTemplate rT,
		long from, long until, int filterTestSpecId)
	{
		if (rT == null)
			return NUL;

		int testSpecId;
		int []testSpecIds;
		testSpecId = (rT.getTestSpecId() == 0) ? 0 : rT.getTestSpecId();
		testSpecIds = new int[] { testSpecId};

		if (testSpecId == 0)
		{
			/* now, report template always goes by used plugins */
			int []usedTS = rT.getUsedPluginIds();

			/* now we run every match algorithm */
			TestSpec []tsArray = Boot.getTestSpecs(false).getTestSpecs(true,
				true, true);
			IntVector resolved_ts = new IntVector(5, 10);
			for (int i=0, n=tsArray.length; i<n; i++)
			{
				/* is it already in resolved? */
				if (resolved_ts.contains(tsArray[i].getTestSpecId()))
					continue;

				boolean catched = true;
				String []tsiPluginNames = tsArray[i].getPluginNames();
				for (int j=0, k=tsiPluginNames.length; catched && j<k; j++)
				{
					/* get this test spec plugin */
					IPlugin plugin = Boot.getPlugins().getPlugin(
						tsiPluginNames[j]);

					/* run every used plugin id and see does it match */
					for (int l=0, m=usedTS.length; catched && l<m; l++)
					{
						if (usedTS[l] == plugin.getDatabaseMask())
						{
							/* so far so good, move further */
							resolved_ts.add(tsArray[i].getTestSpecId());

							/* we catched it, so stop thinking now */
							catched = false;
						}
					}
				}
			}

			/* now replace test specs with resolved */
			testSpecIds = resolved_ts.getIntArray();
		}//end if

		ConsolidatorFile []files = Boot.getDatabase().
			getConsolidatorFilesFor(testSpecIds, filterTestSpecId);

		if (files == null || files.length == 0)
			return NUL;

		Vector usedFields = rT.getUsedFields();
		ConsolidatedResults[][] ra = new ConsolidatedResults[files.length][];
		for (int i=0, n=files.length; i<n; i++)
		{
			ConsolidatedResults []filtered, cra = files[i].
				getConsolidatedResults(from, until);

			filtered = new ConsolidatedResults[cra.length];
			int found = 0;
			for (ConsolidatedResults cr : cra)
			{
				if (!usedFields.contains(cr.field))
					continue;

				filtered[found++] = cr;
			}

			if (found == 0)
				ra[i] = new ConsolidatedResults[0];
			else
			{
				ra[i] = new ConsolidatedResults[found];
				System.arraycopy(filtered, 0, ra[i], 0, found);
			}
		}

		return new ConsolidatedRecord(files, ra);
	}

	private static MasterFileRecord[] applyFilter(ReportTemplate template,
		MasterFileRecord []mfr)
	{
		mfr = applyBasicFilter(template, mfr);
		mfr = applyAdvancedFilter(template, mfr);

		return mfr;
	}

	private static MasterFileRecord[] applyBasicFilter(ReportTemplate template,
		MasterFileRecord []mfr)
	{
		/* if result set is empty, no sense to filter it */
		if (mfr == null || mfr.length == 0)
			return mfr;

		/* read basic filter parameters */
		String ipInterval = nonZeroString(template.getParam("ip"));
		String dnsName = nonZeroString(template.getParam("dns"));
		String testSpecId = nonZeroString(template.getParam("sid"));
		String testDestination = nonZeroString(template.getParam("testto"));

		if (ipInterval == null && dnsName == null && testSpecId == null &&
			testDestination == null) return mfr;

		String advFilter = "";

		if (testSpecId != null)
			advFilter += (advFilter.length() > 0 ? " and " : "") +
				"sid=" + testSpecId;
		if (dnsName != null)
			advFilter += (advFilter.length() > 0 ? " and " : "") +
				"dns=" + dnsName;
		if (testDestination != null)
			advFilter += (advFilter.length() > 0 ? " and " : "") +
				"testto=" + testDestination;
		if (ipInterval != null)
			advFilter += (advFilter.length() > 0 ? " and " : "") +
				"ip=" + ipInterval;

		return applyAdvancedFilter(advFilter, null, mfr);
	}

	private static MasterFileRecord[] applyAdvancedFilter(
		ReportTemplate template, MasterFileRecord []mfr)
	{
		/* if result set is empty, no sense to filter it */
		if (mfr == null || mfr.length == 0)
			return mfr;

		/* advanced search expression of the template */
		String expression = nonZeroString(template.getParam("adv"));
		return applyAdvancedFilter(expression, template.getUsedPluginIds(),
			mfr);
	}

	private static MasterFileRecord[] applyAdvancedFilter(
		String searchExpr, int []pluginIds, MasterFileRecord []mfr)
	{
		/* do we have to perform the search at all? */
		if (searchExpr != null && SearchExpression.validate(searchExpr) !=
			null) return mfr;

		MasterFileRecord []rV = new MasterFileRecord[mfr.length];
		int nV = 0;
		for (int i=0; i<mfr.length; i++)
		{
			/* get test object from file */
			PluginTest pt = PluginTest.fromMasterFileRecord(mfr[i],
				Boot.getDatabase());

			if (searchExpr != null)
			{
				try
				{
					if (SearchExpression.evaluate(searchExpr, pt) &&
						(pluginIds == null || intArrayContains(pluginIds,
							mfr[i].nPluginId)))
						rV[nV++] = mfr[i];
				} catch(Exception e) {}
			} else
			if (intArrayContains(pluginIds, mfr[i].nPluginId))
				rV[nV++] = mfr[i];
		}

		mfr = new MasterFileRecord[nV];
		System.arraycopy(rV, 0, mfr, 0, nV);

		return mfr;
	}

	private static long testWithinInterval(MasterFileRecord mfr, long from,
		long until, LongArray dateFile)
	{
		/* do we have it in ok table? */
		if (dateFile.contains(mfr.lTestId))
			return 1;

		/* now, if the plugin time is within given interval */
		if ((until - 900000) > mfr.lTime)
			return 1;

		/* check if it has entry in date file */
		long []dtr = Boot.getDatabase().getTestIdFile().getDateRangeFor(
			mfr.lTestId);

		if (dtr == null || dtr[0] < from || dtr[0] > until)
			return 0;

		/* it is, therefore put if in correct place */
		dateFile.add(mfr.lTestId);
		return dtr[1];
	}

	private static boolean intArrayContains(int []ia, int i)
	{
		for (int j=0; j<ia.length; j++)
			if (ia[j] == i)
				return true;
		return false;
	}

	private static String nonZeroString(String param)
	{
		if (param == null || param.trim().length() == 0)
			return null;
		return param;
	}

	static class CacheRecord
	{
		public long lAccesTime = System.currentTimeMillis();
		public Object record;

		public CacheRecord(Object record)
		{
			this.record = record;
		}
	}

	public static class ConsolidatedRecord
	{
		public ConsolidatorFile []files;
		public ConsolidatedResults[][] res;

		public ConsolidatedRecord(ConsolidatorFile files[],
			ConsolidatedResults[][] res)
		{
			this.files = files;
			this.res = res;
		}

		public int getMaxRecordCount()
		{
			int max = 0;

			for (int i=0,n=(res==null)?0:res.length; i<n; i++)
			{
				if (res[i] == null || res[i].length == 0)
					continue;

				max = Math.max(max, res[i][0].nIntervals);
			}

			return max;
		}

		public long getStartTime()
		{
			if (res == null || res.length == 0)
				return 0;

			for (int i=0,n=(res==null)?0:res.length; i<n; i++)
			{
				if (res[i] == null || res[i].length == 0)
					continue;

				return res[i][0].lFrom;
			}

			return 0;
		}

		public long getInterval()
		{
			if (res == null || res.length == 0)
				return 0;

			for (int i=0,n=(res==null)?0:res.length; i<n; i++)
			{
				if (res[i] == null || res[i].length == 0)
					continue;

				return res[i][0].lInterval;
			}

			return 0;
		}
	}
}

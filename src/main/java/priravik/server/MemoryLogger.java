/*
 * Runs a background loop that periodically appends a diagnostic snapshot to a memory log file: the
 * top stack frames and CPU counters of each live thread, followed by one summary line of totals,
 * heap use and server thread-pool figures. The CPU percentages are computed against the previous
 * snapshot, so the three m_Last fields carry state between iterations. start launches the loop on
 * its own named thread. The sleep between snapshots is reread from global settings each time, so
 * changes take effect on the next cycle.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

public class MemoryLogger implements Runnable
{
	private Thread m_thread;
	/**
	 * Kept in milliseconds so each snapshot can subtract the previous one to get a per-interval
	 * delta.
	 */
	private long m_LastUptime = 0;
	private long m_LastTotalCpuTime = 0;
	private long m_LastTotalUserTime = 0;
	private static long m_mbyte = 1024 * 1024;

	private void dumpThreadUsage()
	{
		try
		{
			RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
			ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
			long totalCpuTime = 0;
			long totalUserTime = 0;
			long cpuTimeMillis, cpuUserTimeMillis;
			long uptime = 0;
			long uptimeInterval;
			double cpuPct, userPct;


			appLog("-----------------------------------------------------------------------");
			appLog("Snapshot at " + new Date().toGMTString());

			// Integer.MAX_VALUE requests the full stack for each thread. Entries come back null
			// for threads that ended after their ids were fetched, which is why they are skipped
			// below.
			ThreadInfo [] tia = tmx.getThreadInfo(tmx.getAllThreadIds(), Integer.MAX_VALUE);

			for(int i = 0; i < tia.length; i++)
			{
				if(tia[i] != null)
				{
					StackTraceElement [] ste = tia[i].getStackTrace();

					for(int j = 0; j < Math.min(3, ste.length); j++)
					{
						appLog(" th=" + i + "\t\t" + ste[j].getMethodName() + "\tin " + ste[j].getClassName());
					}

					appLog(" MemLog " + i
							+ "\tid=" + tia[i].getThreadId()
							+ "\tnm=" + tia[i].getThreadName()
							+ "\tcms=" + tmx.getThreadCpuTime(tia[i].getThreadId()) / 1000000
							+ "\tums=" + tmx.getThreadUserTime(tia[i].getThreadId()) / 1000000
							+ "\tbcnt=" + tia[i].getBlockedCount()
							+ "\twcnt=" + tia[i].getWaitedCount()
							+ "\tste=" + (ste == null ? "null" : (ste.length + "")));

					// getThreadCpuTime and getThreadUserTime report nanoseconds, so the sums are
					// divided by 1,000,000 below to get milliseconds.
					totalCpuTime += tmx.getThreadCpuTime(tia[i].getThreadId());
					totalUserTime += tmx.getThreadUserTime(tia[i].getThreadId());
				}
			}

			cpuTimeMillis = totalCpuTime / 1000000;
			cpuUserTimeMillis = totalUserTime / 1000000;

			uptime = rmx.getUptime();

			// On the first snapshot the last values are 0, so the percentages cover the whole
			// uptime. If the interval is 0, the double division gives NaN or Infinity rather than
			// throwing.
			uptimeInterval = uptime - m_LastUptime;
			cpuPct = ((double)(cpuTimeMillis - m_LastTotalCpuTime) / uptimeInterval) * 100;
			userPct = ((double)(cpuUserTimeMillis - m_LastTotalUserTime) / uptimeInterval) * 100;

			appLog("MemLog at " + new Date().toGMTString()
					+"\ttcpu-ms=" + cpuTimeMillis
					+ "\ttuser-ms=" + cpuUserTimeMillis
					+ "\tuptime=" + convertToDaysHrsMins(uptime)
					+ "\tdtcpu%=" + twoDP(cpuPct)
					+ "\tdtuser%=" + twoDP(userPct)
					+ "\tu/f/m=" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / m_mbyte + "/" + Runtime.getRuntime().freeMemory() / m_mbyte + "/" + Runtime.getRuntime().maxMemory() / m_mbyte
					+ "\ttcount=" + tmx.getThreadCount()
					+ "\ttotal-started-tcount=" + tmx.getTotalStartedThreadCount()
					+ "\tdaemon-tcount=" + tmx.getDaemonThreadCount()
					+ "\tpeak-tcount=" + tmx.getPeakThreadCount()
					+ "\theap-memory-usage=" + ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()
					+ "\tnon-heap-memory-usage=" + ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage()
					+ "\tclient-threads=" + Boot.getThreadPool().getActiveCount()
					+ "\tclient-peak-threads=" + Boot.getThreadPool().getLargestPoolSize()
					+ "\tclient-thread-limit=" + INI.getServerMaxClientThreads()
					+ "\tinterval-mins=" + Boot.getGlobalSettings(false).getStatusReportInterval() / (60 * 1000L)
					+"\tpeak-tests-per-interval=" + Boot.getServer().getNumPeakSpeedTestsInterval()
			);

			m_LastUptime = uptime;
			m_LastTotalCpuTime = cpuTimeMillis;
			m_LastTotalUserTime = cpuUserTimeMillis;
		}
		catch(Exception e)
		{
			Boot.appLog("MemoryLogger.dumpThreadUsage exception:" + e.getMessage());
		}
	}

	private void appLog(String logMessage)
	{
		// The file name is looked up on every call, so a name change made by the logs file manager
		// applies to the next line written.
		String fileMacro = new File(Boot.logsDir(), Boot.getLogsFileManager().getMemName()).toString();

		IO.append(fileMacro, logMessage);
	}

	public String convertToDaysHrsMins(long uptimeMillis)
	{
		// Example: 90061000 ms is 90061 s, which gives 1 minute, 1 hour and 1 day and the output
		// "1d1h1m". Hours are omitted only when both day and hour are 0, and days wrap after 365.
		long uptimeSecs = uptimeMillis / 1000;
		int min = (int)((uptimeSecs / 60) % 60);
		int hrs = (int)((uptimeSecs / 3600) % 24);
		int day = (int)((uptimeSecs / (3600 * 24)) % 365);

		return (day > 0 ? (day + "d") : "")
				+ ((hrs > 0 || day > 0) ? (hrs + "h") : "")
				+ (min + "m")
				;
	}

	public String twoDP(double d)
	{
		// Truncates toward zero rather than rounding: 12.3456 becomes 1234, then 12.34.
		return ((int)(d * 100)) / 100.f + "";
	}

	public void start()
	{
		// Every call creates and starts another thread running the same loop.
		m_thread = new Thread(this, "MSS-MemoryLogger");
		m_thread.start();
	}

	public void run()
	{
		Boot.appLog("MemoryLogger starting");

		try
		{
			while(true)
			{
				dumpThreadUsage();

				try
				{
					// An interrupt is swallowed so the loop goes on. dumpThreadUsage catches its
					// own exceptions, so only an Error escapes to the outer catch and ends the
					// loop.
					Thread.sleep(Boot.getGlobalSettings(false).getMemoryLoggerInterval() * 60L * 1000);
				}
				catch(Exception e)
				{
				}
			}
		}
		catch(Throwable e)
		{
			//don't log anything
		}
		finally
		{
			Boot.appLog("MemoryLogger stopping");
		}
	}
}

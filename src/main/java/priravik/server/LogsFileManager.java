/*
 * Keeps the dated names of the www, hack and mem log files current by recomputing them once a
 * minute on a background thread started by start().
 */
package priravik.server;

import com.pelvetro.util.U;

public class LogsFileManager implements Runnable
{
	private Thread m_thread;

	private String wwwName = null;
	private String memName = null;
	private String hackName = null;

	/**
	 * All three names share the same date-based suffix built from UTCDate fields, with 1900 added
	 * to the year and 1 to the month. If building it fails, the previous names stay in place.
	 */
	private void setNames()
	{
		try
		{
			UTCDate date = new UTCDate();
			String newName = (date.getYear() + 1900) + "-" + U.zfill(Integer.toString(date.getMonth() + 1), 2) + "-" + U.zfill(Integer.toString(date.getDate()), 2) + ".txt";
			wwwName = "www" + newName;
			hackName = "hack" + newName;
			memName = "mem" + newName;
		}
		catch(Exception ex)
		{
			Boot.appLog("LogsFileManager.setNames exception:" + ex.getMessage());
		}
	}

	/**
	 * Returns null until the thread has run setNames once.
	 */
	public String getWwwName()
	{
		return wwwName;
	}

	public String getMemName()
	{
		return memName;
	}

	public String getHackName()
	{
		return hackName;
	}

	public LogsFileManager() {}

	public void start()
	{
		m_thread = new Thread(this, "MSS-LogsFileManager");
		m_thread.start();
	}

	public void run()
	{
		try
		{
			// A sleep of 60000 ms means a date change shows up in the names within about a minute.
			// Only an escaping Throwable ends the loop.
			do
			{
				// Refresh the dated log file names
				setNames();

				try{ Thread.sleep(60000); }catch(Exception ex){}
			}while(true);
		}
		catch(Throwable t){}
		finally
		{
			Boot.appLog("LogsFileManager stopping");
		}
	}
}

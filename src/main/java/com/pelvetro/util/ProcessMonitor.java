package com.pelvetro.util;

import java.util.Vector;

// Watches m_process on a daemon thread and keeps track of it until it exits.
//
public class ProcessMonitor implements Runnable
{
private Thread  m_thread;
private Process m_process;

// All monitors whose processes have not yet exited.
private static Vector m_pm = new Vector();

public ProcessMonitor(Process process)
{
	m_process = process;
	m_pm.addElement(this);
	m_thread = new Thread(this, "ProcessMonitor");
	m_thread.setDaemon(true);
	m_thread.start();
}

/**
 * Destroy all monitored Processes.
 * This blocks for up to ten seconds while the processes terminate.
**/
public static void destroyAll()
{
	Vector vec_ProcessMonitor = (Vector)m_pm.clone();
	for (int n = 0; n < vec_ProcessMonitor.size(); n++)
	{
		try
		{
			((ProcessMonitor)
			vec_ProcessMonitor.elementAt(n)).m_process.destroy();
		}
		catch (Exception ignore) {}
	}

	long l_start = System.currentTimeMillis();
	while (m_pm.size() > 0
	    && System.currentTimeMillis() - l_start < 10000) U.sleep(250);

	int n_size = m_pm.size();
	if (n_size > 0) System.out.println
	("WARNING: ProcessMonitor: " + n_size);
}

public void run()
{
	try { m_process.waitFor(); } catch (Exception ignore) {}
	m_pm.removeElement(this);
}

}

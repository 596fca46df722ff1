package com.pelvetro.util;

/**
	Periodic timer.
	<p>
	Note: Callbacks are performed in a new thread of control when
	this is not threaded.
*/
public class MyTimer implements Runnable
{
	private boolean m_bRunning = true;
	private boolean m_bCallParent;
	private int nInCallback;
	private Thread m_thread;
	private long m_millis;
	private IMyTimer m_parent;
	
	public MyTimer(IMyTimer ddo, long milliseconds)
	{
		this(ddo, milliseconds, null);
	}
	
	public MyTimer(IMyTimer ddo, long milliseconds, String sDebugInfo)
	{
		m_parent = ddo;
		m_millis = milliseconds;
		
		m_thread = new Thread(this, sDebugInfo != null ? sDebugInfo : "Timer for " + m_parent);
		m_thread.setDaemon(true);
		m_thread.start();
	}
	
	public synchronized void kill()
	{
		m_bRunning = false;
		if (null != m_thread) {
			m_thread = null;
			notify();
		}
		m_parent = null;
	}
	
	public void run()
	{
		if (!m_bCallParent) { // controller that wakes up at the timeout interval
			m_bCallParent = true;
			while (m_bRunning) {
				try {
					if (m_millis > 0) {
    					synchronized (this) {
							wait(m_millis);
						}
					}
				}
				catch (Exception e) {
				}
				if (m_bRunning) {
					if (0 == nInCallback) {
						// re-entrant call for delivery of the callback
						new Thread(this, "Timer callback").start();
					}
				}
			}
		} else { // callback executor
			++nInCallback;
			try {
				m_parent.timerExpired(this);
			} catch (Exception e) {
			}
			--nInCallback;
		}
	}	
}

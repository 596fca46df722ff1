/*
 * Works through the agent's ordered test names on a background thread, running each named test
 * once and rescanning every five seconds for names added later. run clears m_thread when it exits,
 * and stop waits on that before forcing the thread to end. Once a disconnect-type test has been
 * seen and no unrun names remain, run calls Boot.stop and exits.
 */
package priravik.rta;

import java.util.Enumeration;
import java.util.Vector;

public class FiniteTestsThread implements Runnable
{
	private Vector			  m_testsCompleted = new Vector();
	private Agent			  m_ag;
	private Thread			  m_thread;
	private boolean			  m_bRun;
	private boolean			  m_bDisconnectAfter;
	
	public FiniteTestsThread(Agent ag)
	{
		m_ag = ag;
	}

	public void start()
	{
		m_bRun = true;
		m_thread = new Thread(this, "MCSRA-FiniteTestsThread");
		m_thread.start();
	}

	public void stop()
	{
		m_bRun = false;
		if (m_thread != null)
			m_thread.interrupt();

		long nStart = System.currentTimeMillis();
		// Waits up to four seconds for run's finally block to null m_thread; if it is still set
		// afterwards, the thread is stopped by force.
		while (System.currentTimeMillis() < (nStart + 4000) && m_thread != null)
		{
			try { Thread.sleep(100); } catch (Exception e) {}
		}

		if (m_thread != null)
		{
			try { m_thread.stop(); } catch (Exception e) {}
		}
	}
	
	private String getNextTest()
	{
		String s = null, scan;
		// Returns the first name in order that is not yet completed, or null once all are done.
		for (Enumeration e = m_ag.testOrder.elements(); e.hasMoreElements(); )
		{
			scan = (String)e.nextElement();
			if (!m_testsCompleted.contains(scan))
			{
				s = scan;
				break;
			}
		}
		
		return s;
	}

	private void runTest(AgentTest at)
	{
		switch (at.getTestType())
		{
		case 1:		// these don't require any wait
		case 5:
			return;
		case 2:		// concurrent tests are ended by the server
			at.start();
			while (m_bRun && at.isRunning())
			{
				try { Thread.sleep(500); } catch (Exception e) {}
			}
			break;
		case 4:			// pause tests just delay for the specified period
			long lmtime = System.currentTimeMillis() + at.getDelay();
			while (m_bRun && System.currentTimeMillis() < lmtime)
			{
				try { Thread.sleep(500); } catch (Exception e) {}
			}
			break;
		// Only a flag is set here, so the shutdown waits until every remaining test in the order
		// has run.
		case 3:		// disconnect once all tests are done
			m_bDisconnectAfter = true;
			break;
		}
	}
	
	public void run()
	{
		try
		{
	    	Boot.setCurrentTask("Waiting for instructions...");
	    	while (m_bRun)
	    	{
	    		String s;
				while (m_bRun && (s = getNextTest()) != null)
				{
					// Marked before the lookup, so a name with no test entry is skipped rather
					// than rescanned on every pass.
					m_testsCompleted.addElement(s);
				
					AgentTest at = (AgentTest)m_ag.tests.get(s);
					if (at != null)
						runTest(at);
				}

				if (m_bRun && m_bDisconnectAfter)
				{
		    		Boot.setCurrentTask("Completed all tests, shutting down...");
		    		Boot.stop();
		    		break;
				}

				if (m_bRun)
	    		{
		    		try { Thread.sleep(5000); } catch (Exception e) {}
	    		}
	    	}
		}
		finally
		{
			m_thread = null;
		}
	}
}

/*
 * Holds the configured alert definitions, one text line each in a shared config file. It owns the
 * AlertLog, evaluates alerts for test results, and runs a monitor thread for agent instances that
 * stop connecting. The monitor polls every minute, once init has started it. Each alert fires at
 * most once per timed-out instance, until removeTimedOutAgentInstance clears that instance. Edits
 * through createAlert and deleteAlert change only memory until doSave posts and writes the file.
 */
package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.MyVector;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Alerts extends ISharedConfig implements Runnable
{
	private static final File	ALERTSFILE	= new File(Boot.storageDir(), "alerts.db");

	private Alert			m_alerts[];
	private int				m_nNextId;
	private AlertLog			m_log;

	private Thread			m_tMonitor;
	private boolean			m_bRunMonitor;
	private Hashtable		m_timedOutAgentInsts;	// key is AgentInstance.toString() val is Long (timestamp of when it was found switched off)
	private Hashtable		m_triggeredFailAlerts;	// key is AgentInstance.toString() val is Vector of String (alert id)

	public Alerts()
	{
		// Loads before the tables are created. load touches only the alert array and the id
		// counter.
		load();

		m_log = new AlertLog();

		m_timedOutAgentInsts = new Hashtable();
		m_triggeredFailAlerts = new Hashtable();
	}

	protected String getFileName()
	{
		return(ALERTSFILE.toString());
	}

	public boolean updateConfig()
	{
		// Reloads when the shared config reports a change to the alerts file.
		load();
		return(true);
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(ALERTSFILE, this, (byte) 1);

		m_bRunMonitor = true;
		m_tMonitor = new Thread(this, "mss-RTAMonitor");
		m_tMonitor.start();
	}

	/**
	 * Interrupts the monitor so it wakes from its sleep, and polls every 500 ms for up to 8
	 * seconds. If the thread is still set after that, it is stopped by force.
	 */
	public void kill()
	{
		m_bRunMonitor = false;
		// give the monitor thread a few seconds to finish before forcing it to stop
		long		lDieAfter = System.currentTimeMillis() + (1000 * 8);
		try { m_tMonitor.interrupt(); }
		catch (Exception e) {}
		while (m_tMonitor != null && System.currentTimeMillis() < lDieAfter) {
			try { Thread.sleep(500); }
			catch (Exception e) {}
		}
		if (m_tMonitor != null) {
			try { m_tMonitor.stop(); }
			catch (Exception e) {}
			finally { m_tMonitor = null; }
		}
	}

	public String doSave()
	{
		FileWriter		w = null;
		StringBuffer	out = new StringBuffer();

		for (int i=0; m_alerts != null && i < m_alerts.length; i++)
			out.append(m_alerts[i].toString()).append("\n");

		try
		{
			String	strNewFileText = out.toString();
			// A null result means the update was accepted, and only then is the local file
			// rewritten. Any other string is returned to the caller as the error.
			String	strErr = Boot.getSharedConfig().postUpdate(ALERTSFILE, strNewFileText, FileChangeSpec.TYPE_ASCII);
			if (strErr == null) {
				w = new FileWriter(ALERTSFILE);
				w.write(strNewFileText);
			}
			return(strErr);
		}
		catch (Exception e) {
			Boot.appLog("Alerts.doSave exception:" + e.getMessage());
			// Exceptions become an error string instead of propagating.
			return("error:"+ e);
		}
		finally
		{
			try { w.close(); w = null; }
			catch (Exception e) {}
		}
	}

	private void load()
	{
		// Lines that Alert.fromString can't parse are skipped. m_nNextId is never reset, so
		// reloading never lowers the next id.
		String			lines[] = IO.readFileLines(ALERTSFILE.toString());
		MyVector			v = new MyVector();
		for (int i=0; lines != null && i < lines.length; i++) {
			Alert			a = Alert.fromString(this, lines[i]);
			if (a != null) {
				v.addElement(a);
				m_nNextId = Math.max(m_nNextId, a.getId() +1);
			}
		}
		m_alerts = (Alert[])v.render(Alert.class);
	}

	public Alert getAlertById(int id)
	{
		for (int i=0; m_alerts != null && i < m_alerts.length; i++)
			if (m_alerts[i].getId() == id)
				return(m_alerts[i]);
		return(null);
	}

	public Alert[] getAlerts()
	{
		// Returns the live array, not a copy. Callers must not modify it.
		return(m_alerts == null ? new Alert[0] : m_alerts);
	}

	public AlertLog getLog()
	{
		return(m_log);
	}

	public Alert createAlert(String strConfig)
	{
		Alert		a = new Alert(this, getNextId(), strConfig);

		// Builds a new array and swaps it in, so a caller iterating an array from getAlerts keeps
		// a consistent snapshot.
		Alert		alerts2[] = new Alert[m_alerts != null ? m_alerts.length + 1 : 1];
		System.arraycopy(m_alerts, 0, alerts2, 0, m_alerts.length);
		alerts2[alerts2.length - 1] = a;
		m_alerts = alerts2;

		return(a);
	}

	private synchronized int getNextId()
	{
		// Synchronized so concurrent creations never share an id.
		return(m_nNextId++);
	}

	/**
	 * An unknown id leaves the set unchanged, although a new array is still built.
	 */
	public void deleteAlert(int id)
	{
		MyVector		v = new MyVector();

		for (int i=0; m_alerts != null && i < m_alerts.length; i++)
			if (id != m_alerts[i].getId())
				v.addElement(m_alerts[i]);

		m_alerts = (Alert[])v.render(Alert.class);
	}

	public Alert[] trigger(AgentInstance agentInst, Database db, MasterFileRecord rec, PluginTest ran_test)
	{
		MyVector		v = new MyVector();

		// Advanced Alerting features
		if (Boot.isLicenseAlerting()) {
			for (int i=0; m_alerts != null && i < m_alerts.length; i++) {
				if (m_alerts[i].trigger(agentInst, db, rec, ran_test) == true)	{
					v.addElement(m_alerts[i]);
				}
			}
		}

		return((Alert[])v.render(Alert.class));
	}

	public void addTimedOutAgentInstance(String strInst, long lTimestamp)
	{
		synchronized (m_timedOutAgentInsts) {
			// The first timestamp is kept, and a repeated report for the same instance is ignored.
			if (m_timedOutAgentInsts.containsKey(strInst) == false)
				m_timedOutAgentInsts.put(strInst, new Long(lTimestamp));
		}
	}

	public void removeTimedOutAgentInstance(String strInst)
	{
		synchronized (m_timedOutAgentInsts) {
			// Clears both tables, so the same alerts can fire again if the instance times out
			// later.
			m_timedOutAgentInsts.remove(strInst);
			m_triggeredFailAlerts.remove(strInst);
		}
	}

	public void doRun()
	{
		int				numAlertsOnPrevPolling = -1;

		while (m_bRunMonitor) {
			try {
				Boot.getAgentInstances(false).updateConnectedInstances();	// finds the instances that stopped connecting
				if (m_timedOutAgentInsts != null && m_timedOutAgentInsts.size() > 0) {
					Alert[]		alerts = getAlerts();
					AgentInstances	agents = Boot.getAgentInstances(false);
					agents.updateConnectedInstances();	// to get up-to-date list of instances
					for (int i=0; alerts != null && agents != null && i < alerts.length; i++) {
						for (Enumeration e = m_timedOutAgentInsts.keys(); e.hasMoreElements(); ) {
							String			strInst = (String)e.nextElement();
							AgentInstance	inst = agents.getInstance(strInst);
							long			lTimestampWhenFound = ((Long)m_timedOutAgentInsts.get(strInst)).longValue();
							boolean		bAlreadyEmailedForThisAlert = false;

							try {
								// If the instance has no vector yet, the lookup throws. The
								// exception is caught, so the flag stays false.
								bAlreadyEmailedForThisAlert = ((Vector)m_triggeredFailAlerts.get(strInst)).contains("" + alerts[i].getId());
							}
							catch (Exception ex) {}

							if (lTimestampWhenFound > 0 && bAlreadyEmailedForThisAlert == false &&
								alerts[i].trigger(inst, lTimestampWhenFound) == true) {

								Vector		v = (Vector)m_triggeredFailAlerts.get(strInst);
								if (v == null) {
									v = new Vector();
									m_triggeredFailAlerts.put(strInst, v);
								}
								v.addElement("" + alerts[i].getId());
							}
						}	// for all timedout agent instances (could be zero)
					}	// for all alerts

					// Logs the alert count only when it changes between polls. It is checked only
					// on polls that found timed-out instances.
					if (numAlertsOnPrevPolling != alerts.length) {
						Boot.appLog("Alerts " + alerts.length + " now configured" + (numAlertsOnPrevPolling != -1 ? ", previously " + numAlertsOnPrevPolling : ""));
						numAlertsOnPrevPolling = alerts.length;
					}
				}	// if any timed out agent instances
			}
			catch (Exception e) {
				Boot.appLog("Alerts.doRune exception:" + e.getMessage());
			}
			// The interrupt from kill cuts this sleep short, so the loop condition is checked
			// promptly.
			try { Thread.sleep(60000); }
			catch (Exception e) {}
		}	// loop until killed
	}
}

/*
 * Polls the server for tasks on a background thread. Each cycle waits for the next interval
 * boundary, requests the task list, and reacts either to a one-word reply (access denied,
 * uninstall, unlicensed, upgrade) or to name=value lines. A tasks line rebuilds the agent's test
 * set, reconciles it with tests already known, and starts the finite-tests thread once; a plugins
 * line refreshes the plugins. Status and error text is published to the dialog through
 * synchronized setters. stop clears the run flag, interrupts the thread and waits up to four
 * seconds before forcing it to end, and the loop sends a logout request however it exits.
 */
package priravik.rta;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ServerStatusThread implements Runnable {

	private String m_serverAddress;
	private boolean m_bRun;
	private Thread m_thread;
	/**
	 * Shown by getStatus until the first poll result replaces it.
	 */
	private String m_status = "Beginning RA...";
	private String m_error;
	/**
	 * Seconds between polls; the server can change it through the sixth field of a tasks line.
	 */
	private int m_nConnectInterval;

	/**
	 * Created on the first tasks line only and reused for later ones.
	 */
	private FiniteTestsThread m_odThread;

	public ServerStatusThread(String serverAddress, int nConnectInterval) {
		m_serverAddress = serverAddress;
		m_nConnectInterval = nConnectInterval;
	}

	public void run() {
		try {
			String computerName = Boot.getMachineName();
			// Appended to every poll URL URL-encoded; empty when the machine name is unknown.
			if (computerName != null)
				computerName = "&machinename=" + URLEncoder.encode(computerName);
			else
				computerName = "";
			// next starts at 0, so the first pass contacts the server at once.
			for (long next = 0; m_bRun;) {
				long now;
				// Wait until either the wake / connect time passed
				while ((now = System.currentTimeMillis()) < next) {
					try {
						// Sleeps half the remaining time, at least one second, so the wait ends
						// close to the target; an interrupt from stop ends the wait at once.
						Thread.sleep(Math.max(1000,
								(next - now) / 2));
					} catch (InterruptedException e) {
						break;
					}
				}
				if (!m_bRun)
					return;
				// Connect
				String ver = Boot.isService() && Boot.isWindows()
						&& !Boot.isOnLocalServer() ? "&version="
						+ Boot.getVersion() : "";
				// The version parameter is included only for a Windows service not running on the
				// local server.
				String buf = readURLLines("http://" + m_serverAddress
						+ Boot.webDir() + "/rta/tasks?pver=2&local="
						+ (Boot.isOnLocalServer() ? "y" : "n")
						+ "&computerid=" + Boot.getComputerId()
						+ computerName + "&instanceid="
						+ Boot.getInstanceId() + ver);
				if (buf != null) {
					// readURLLines ends every line with CRLF, so trimming reduces a one-word reply
					// to the bare word for the comparisons below.
					buf = buf.trim();
					setStatus("Connected to server");
				} else {
					setError("Error: Connection broken (server cannot be reached)");
					setStatus("");
					Boot.setCurrentTask("");
				}
				// A failed read leaves buf null, which skips every branch below, so the agent's
				// tests stay as they were until the next poll.
				if ("accessdenied".equals(buf)) {
					setError("Permission denied contacting server");
					setStatus("");
					Boot.setCurrentTask("");
				} else if ("uninstall".equals(buf)) {
					Boot.appLog("Server requested uninstall");
					Boot.uninstall();
				} else if ("unlicensed".equals(buf)) {
					Boot.appLog("Server not licensed to accept this connection");
					Boot.setUnlicensed(true);
					if (!Boot.isService()) {
						(new MessageBox(
								Boot.appName(),
								"The server you are connecting to is not licensed to accept your connection - it is already processing too many other RTAs. Please try again later.",
								"OK")).go();
						Boot.stop();
					}
				} else if ("upgrade".equals(buf)) {
					Boot.appLog("Server requested upgrade");
					Boot.upgrade();
				} else if (buf != null) {
					Boot.setUnlicensed(false);
					StringTokenizer stLines = new StringTokenizer(buf, "\r\n");
					while (m_bRun && stLines.hasMoreTokens()) {
						String line = stLines.nextToken();
						int n = line.indexOf('=');
						if (n > 0) {
							String name = line.substring(0, n), value = line
									.substring(n + 1);
							if ("tasks".equals(name)) {
								StringTokenizer st = new StringTokenizer(value,
										",");
								// Six fields are read: id, base64 friendly name, one ignored
								// field, the ';'-separated specs, another ignored field and the
								// interval. A line of exactly five fields passes this check but
								// leaves the interval unchanged, because the sixth read throws and
								// is caught.
								if (st.countTokens() < 5) {
									Boot.appLog("Invalid tasks line: " + value);
									continue;
								}
								// Task received: fill in agent settings
								Agent a = Boot.getAgent();
								a.id = st.nextToken();
								a.friendlyName = U.base64Decode(st.nextToken());
								a.bAllowSimultaneous = true;
								st.nextToken();
								StringTokenizer stSpecs = new StringTokenizer(
										bugfix(st.nextToken()), ";");
								st.nextToken();
								int newInterval = -1;
								try {
									newInterval = Integer.parseInt(st
											.nextToken());
								} catch (Exception e) {
								}
								// Non-numeric, zero or negative intervals are ignored.
								if (newInterval > 0
										&& m_nConnectInterval != newInterval) {
									m_nConnectInterval = newInterval;
									Boot.appLog("Changed connect interval to "
											+ m_nConnectInterval + " seconds");
								}
								// Get tests
								Hashtable tests = new Hashtable();
								Vector testIds = new Vector();
								while (stSpecs.hasMoreTokens()) {
									String spec = stSpecs.nextToken();
									AgentTest test = AgentTest.fromString(a,
											spec);
									if (test != null) {
										testIds.addElement(test.getId());
										// Tests are keyed by id; a repeated id keeps the later
										// spec in the table but appears twice in testOrder.
										tests.put(test.getId(), test);
										Boot.appLog("Added test spec: " + spec);
									} else {
										Boot.appLog("Invalid test spec: "
												+ spec);
									}
								}

								// stop may have cleared the flag while specs were parsed; leaving
								// here skips applying the task list.
								if (!m_bRun)
									break;

								resolveTestsConflicts(a, tests);
								a.testOrder = testIds;
								if (m_odThread == null) {
									m_odThread = new FiniteTestsThread(a);
									m_odThread.start();
								}
							} else if ("plugins".equals(name)) {
								Boot.getPlugins().setPlugins(value);
								// Marks the agent initialised once the plugin set has been
								// refreshed.
								Boot.getAgent().bDoneInit = true;
							}
						}
					}
				}
				long interval = 1000L * m_nConnectInterval;
				long nownow = System.currentTimeMillis();
				// Aligns the next poll to a multiple of the interval on the clock: with a
				// 60-second interval and now at 125000 ms, next is 125000 - 5000 + 60000 = 180000.
				next = nownow - nownow % interval + interval;
			}
		} finally {
			// Runs however the loop ends, so the server gets a logout request, and clearing
			// m_thread lets stop's wait loop finish.
			setStatus("Disconnecting...");
			readURLLines("http://"
					+ m_serverAddress
					+ Boot.webDir()
					+ "/rta/logout?instanceid="
					+ Boot.getInstanceId());
			setStatus("Disconnected");
			m_thread = null;
		}
	}

	// Inserts a ';' after the leading '|' of every "|v2|" marker
	private static String bugfix(String text) {
		// For example, "a|v2|b" becomes "a|;v2|b", so the later split on ';' yields "a|" and
		// "v2|b". The search restarts at the same index, and the inserted ';' stops that marker
		// from matching again, so the loop ends once no marker is left.
		int n = 0;
		String search = "|v2|";
		while (n >= 0 && n < text.length()) {
			n = text.indexOf(search, n);
			if (n >= 0) {
				text = text.substring(0, n + 1) + ";" + text.substring(n + 1);
			}
		}
		return text;
	}

	public boolean isRunning() {
		// True from start until run's finally block clears m_thread.
		if (m_thread != null)
			return true;
		return false;
	}

	// ----------------------------------------------------------------------------------------
	// |
	// Internal helpers |
	// ----------------------------------------------------------------------------------------

	// Make sure tests are the same with Hashtable of possibly already running
	// tests
	private void resolveTestsConflicts(Agent a, Hashtable tests) {
		// Check each new test
		Enumeration en = tests.keys();
		// Records every new test name so the second pass can find tests the server no longer
		// lists.
		String[] names = new String[tests.size()];
		for (int i = 0; en.hasMoreElements(); i++) {
			String name = (String) en.nextElement();
			names[i] = name;
			AgentTest oldTest = (AgentTest) a.tests.get(name);
			// A test already known keeps running and is updated only when the new spec differs by
			// equals.
			if (oldTest != null) {
				// Test already exists: make sure it is the same
				AgentTest newTest = (AgentTest) tests.get(name);
				if (!oldTest.equals(newTest)) { // different test already
												// running: swap it on the fly
					oldTest.setTest(newTest);
				}
			} else {
				// non-running test: start it if
				// - test type 1 or 5
				// - high priority
				AgentTest newTest = (AgentTest) tests.get(name);
				int nTestType = newTest.getTestType();
				// Only types 1 and 5, or priority 1, are started now; every other new test is
				// still stored in a.tests without being started.
				if (nTestType == 1
						|| nTestType == 5
						|| newTest.getPrio() == 1)
					newTest.start();
				a.tests.put(name, newTest);
				Boot.appLog("Started new test by server request: " + newTest);
			}
		}

		// Stop tests that are no longer in the list
		en = a.tests.keys();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement(); // this is the OLD test
			boolean bFound = false;
			for (int i = 0; i < names.length; i++)
				if (name.equals(names[i])) {
					bFound = true;
					break;
				}
			if (bFound == false) {
				AgentTest test = (AgentTest) a.tests.get(name);
				int nTestType = test.getTestType();
				// Only types 1 and 5 are stopped explicitly; every unlisted test is removed from
				// the table.
				if (nTestType == 1
						|| nTestType == 5)
					test.stop();
				a.tests.remove(name);
				Boot.appLog("Stopped test by server request: " + test);
			}
		}
	}

	private String readURLLines(String sURL) {
		DataInputStream dis = null;
		HttpURLConnection huc = null;
		try {
			URL url = new URL(sURL);
			huc = (HttpURLConnection) url.openConnection();
			// Ten-second connect and read timeouts keep a stalled server from holding the poll
			// loop indefinitely.
			huc.setConnectTimeout(10000);
			huc.setReadTimeout(10000);
			huc.setDoInput(true);
			StringBuffer sb = new StringBuffer();
			String line;
			dis = new DataInputStream(huc.getInputStream());
			while ((line = dis.readLine()) != null) {
				// Lines are rejoined with CRLF whatever line endings the server sent.
				sb.append(line).append("\r\n");
			}
			return sb.toString();
		} catch (Exception e) {
			// Check if permission was denied
			try {
				// A 403 is turned into the "accessdenied" marker that run compares against; any
				// other failure prints the stack trace and returns null. If no connection was
				// made, this check fails too and is ignored.
				if (huc.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					return "accessdenied";
				}
			} catch (Exception e2) {
			}
			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}

		}
		return null;
	}

	// ----------------------------------------------------------------------------------------
	// |
	// Start/stop |
	// ----------------------------------------------------------------------------------------

	public void start() {
		m_bRun = true;
		m_thread = new Thread(this, "MCS-RTAServerStatusThread");
		m_thread.start();
	}

	public void stop() {
		m_bRun = false;
		if (m_thread != null) {
			m_thread.interrupt();
		}
		if (m_odThread != null) {
			m_odThread.stop();
		}

		// Waits up to four seconds, checking every 100 ms, for run's finally block to clear
		// m_thread, then falls back to Thread.stop.
		long endWait = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < endWait && m_thread != null) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		if (m_thread != null) {
			try {
				m_thread.stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Both setters refresh the dialog straight after the change.
	 */
	public synchronized void setError(String error) {
		m_error = error;
		Boot.updateDialog();
	}

	public synchronized void setStatus(String status) {
		m_status = status;
		Boot.updateDialog();
	}

	public String getError() {
		return m_error;
	}

	public String getStatus() {
		return m_status;
	}
}

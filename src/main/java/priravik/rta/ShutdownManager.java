/*
 * Runs a background thread that checks every ten seconds for the file named by filename(); once
 * the file appears, it deletes it and calls Boot.shutdown. init starts the thread and logs any
 * failure to create it.
 */
package priravik.rta;

import com.pelvetro.io.IO;

/**********************************************************************************
 *
 * Performs a special shutdown when a "rta.shutdown" file is present
 *
 **********************************************************************************/

public class ShutdownManager  implements Runnable {
	
	private Thread m_thread;

	public static String filename() {
		return "rta.shutdown";
	}
	
	public ShutdownManager() {
		
	}
	
	public void init() {
		try {
			m_thread = new Thread(this,"ShutdownManager");
			m_thread.start();
		} catch (Exception e3) {
			Boot.appLog(Boot.appName() + " ShutdownManager init() exception:" + e3.getMessage());
		}
	}
	
	

	public void run() {
		// Poll until the shutdown file appears
		do {
			// The sleep comes before the check, so the first check happens ten seconds after
			// start.
			com.pelvetro.util.U.sleep(10000L);
		} while (!IO.exists(ShutdownManager.filename()));
		Boot.appLog(Boot.appName() + " ShutdownManager file present");
		// The file is deleted before shutdown is requested, so a later check does not find it
		// again.
		IO.delete(ShutdownManager.filename());
		try {
			Boot.shutdown();
		} catch (Exception e) {}
	}
}

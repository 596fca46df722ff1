/*
 * Base class for configuration objects that are cloned into editable copies and then saved, either
 * at once or, when mirroring is on and this server is not the master, on a background thread that
 * the caller polls. doClone builds a new instance by reflection and links it to the original
 * through m_system, so only clones are writable and a successful save refreshes the original via
 * updateConfig. On the background path, save starts m_save with this object as its Runnable, and
 * run sees that it is on that thread and calls doSave. run then turns the result into a status and
 * a redirect, and clears m_save and m_saveStatus under m_saveLock, which ends the caller's
 * polling. Subclasses supply updateConfig, doSave and getFileName, and may override doRun for
 * calls to run on any other thread.
 */
package priravik.server;

import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.Random;

public abstract class ISharedConfig implements Runnable {
	
	/**
	 * Result returned to the caller; on the background path the save thread fills in status and
	 * redirect later, and the object may be kept in the session under a ticket so a later request
	 * can read it.
	 */
	public static class SaveStatus {
		public static final int STATUS_WAIT = 0;
		public static final int STATUS_COMPLETE_OK = 1;
		public static final int STATUS_COMPLETE_ERROR = 2;
		
		public ISharedConfig config;
		public String sourcePage;
		public String successRedir;
		public String redirect;
		public int status = STATUS_WAIT;
	}
	
	public static class SharedConfigCloneParams {
		public Object[] params;
	}
	
	private Thread m_save;
	private Object m_saveLock = new Object();
	private SaveStatus m_saveStatus;
	private ISharedConfig m_system; // null unless this is a clone
	private SharedConfigCloneParams m_cloneParams;
	
	/**
	 * Saves each config in turn and returns the first status that is not COMPLETE_OK, so a
	 * background save still waiting also stops the loop; otherwise it returns the last status, or
	 * null for a null or empty array.
	 */
	public static SaveStatus save(ISharedConfig[] iscs, ServerSession session, String sourcePage, String succeedRedir) {
		SaveStatus stat = null;
		int count = iscs != null ? iscs.length : 0;
		for (int a = 0; a < count; a++) {
			stat = iscs[a].save(session, sourcePage, succeedRedir);
			if (stat.status != SaveStatus.STATUS_COMPLETE_OK)
				return stat;
		}
		return stat;
	}
	
	protected
	ISharedConfig() {
	}
	
	/**
	 * The stored params are passed on again when this instance is itself cloned.
	 */
	protected
	ISharedConfig(SharedConfigCloneParams p) {
		this();
		m_cloneParams = p;
	}
	
	/**
	 * Links a clone to the instance it came from; isWritable and makeActive depend on this link.
	 */
	private void
	setSystemConfig(ISharedConfig isc) {
		m_system = isc;
	}
	
	protected void
	setCloneParams(SharedConfigCloneParams p) {
		m_cloneParams = p;
	}
	
	/*
	 * Perform a clone operation using the user-set initializer object
	 */
	public ISharedConfig
	doClone() {
		
		try {
			Constructor cons = null;
			Object[] params = null;
			Class c = getClass();
			try {
				// Prefers a public constructor that takes SharedConfigCloneParams and passes it
				// this instance's params, falling back to a public no-argument constructor.
				cons = c.getConstructor(new Class[]{SharedConfigCloneParams.class});
			}
			catch(NoSuchMethodException e) {}
			
			params = new Object[]{ m_cloneParams };
			if (cons == null) {
				try {
					cons = c.getConstructor(new Class[0]);
				} catch (NoSuchMethodException e) {}
				
				params = new Object[0];
			}
			
			ISharedConfig isc = (ISharedConfig)cons.newInstance(params);
			// Linking the new instance back to this one makes its isWritable true and makes its
			// successful save call this instance's updateConfig.
			isc.setSystemConfig(this);

			return isc;
		}
		catch(Exception e) {
			// Any failure, including having no usable constructor, is logged and null is returned.
			Boot.appLog("ISharedConfig.doClone cloning class " + getClass().getName() +
					" exception:" + e.getMessage());
		}
		
		return null;
	}
	
	public abstract boolean updateConfig();
	
	/*
	 * return null for ok, "update" for update blocked, and "error:message" for refused, 
	 * other for unknown
	 */
	protected abstract String doSave();
	
	protected abstract String getFileName();
	
	protected final boolean
	isWritable() {
		// Only a clone linked to a different instance is writable.
		if (m_system == null || m_system == this)
			return false;
		return true;
	}
	
	/*
	 * Called when run() executes on a thread other than the mirror save thread
	 */
	protected void
	doRun() {
	}
	
	public final SaveStatus
	save(ServerSession session, String sourcePage, String successRedir) {
		// Default wait is 5000 ms.
		return save(session, sourcePage, successRedir, 5000L);
	}
	
	/*
	 * Saves directly unless this server is a mirror slave; then the save runs
	 * on a separate thread, waiting up to timeout ms (0 = no limit)
	 */
	public final SaveStatus
	save(ServerSession session, String sourcePage, String successRedir, long timeout) {
		if (!INI.isMirrorActive() || INI.isMirrorThisServerMaster()) {
			long tTime = -1;
			
			String result = doSave();
			SaveStatus status = new SaveStatus();
			status.config = this;
			status.sourcePage = sourcePage;
			status.successRedir = successRedir;
			status.redirect = status.successRedir;
			
			// When mirroring is active (and this server is master), null is passed instead of this
			// config's file name.
			if (INI.isMirrorCRCValidate()) {
				SharedConfig sc = Boot.getSharedConfig();
				if (sc != null)
					sc.doVerifyCRCsAndUpdate(INI.isMirrorActive() ? null : getFileName());
			}
			
			// Only a null result counts as success here; any other string, "update" included,
			// gives an error and leaves redirect as successRedir.
			if (result == null) {
				makeActive();
				status.status = SaveStatus.STATUS_COMPLETE_OK;
			}
			else
				status.status = SaveStatus.STATUS_COMPLETE_ERROR;
			
			return status;
		} else { // do asynch as another server coordinates
			SaveStatus status = new SaveStatus();
			status.config = this;
			status.sourcePage = sourcePage;
			status.successRedir = successRedir;
			
			synchronized(m_saveLock) {
				// Only one background save per instance may run; a second request fails at once
				// with a redirect to the problem page carrying the source page and an HTML
				// message.
				if (m_save != null) {
					status.status = SaveStatus.STATUS_COMPLETE_ERROR;
					status.redirect = "/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(sourcePage);
					status.redirect += "&error=" + URLEncoder.encode("A different change has been applied to the mirror " +
					"server network since your change has been made. Please <a href=\"" + 
					sourcePage + "\">go back</a> to refresh your configuration, and try applying the change again.");
					return status;
				}
				else {
					m_saveStatus = status;
					// The thread calls this object's run, which recognises itself by comparing
					// against m_save.
					m_save = new Thread(this, "MSS-MirrorSaveConfig-" + getClass().getName());
					m_save.start();
				}
			}
			
			long startTime = System.currentTimeMillis();
			
			// Polls every 200 ms until run's finally block clears m_save or the timeout passes; a
			// timeout of 0 waits without limit, and 5000 allows about 25 polls.
			while (m_save != null && (timeout == 0 || System.currentTimeMillis() < startTime + timeout)) {
				try {
					Thread.sleep(200L);
				} catch (Exception e) {}
			}
			
			synchronized(m_saveLock) {
				// use a 'wait' redirect if the save is still running or produced no redirect
				if (m_save != null || status.redirect == null) {
					String ticket = "savestatus-" + (new Random().nextLong());
					if (session != null)
						session.data.put(ticket, status);
					status.redirect = "/myspeed/mirrorwait?ticket=" + ticket;
				}
			}
			return status;
		}
	}

	private void
	makeActive() {
		if (m_system != null)
			m_system.updateConfig();
	}
	
	public final void run() {
		if (Thread.currentThread() == m_save) {
			try {
				SaveStatus ss = m_saveStatus;
				String result = doSave();
				// An empty string stands in for a null source page so it can be URL-encoded.
				String from = ss.sourcePage == null ? "" : ss.sourcePage;
				
				// Maps doSave's result: null leads to success, "update" to the problem page, an
				// "error:" prefix to the problem page with the rest as the message ("error:disk
				// full" gives "disk full"), and anything else to the problem page.
				if (result == null) {
					makeActive();
					ss.redirect = m_saveStatus.successRedir;
					ss.status = SaveStatus.STATUS_COMPLETE_OK;
				}
				else if (result.equals("update")) {
					ss.redirect = "/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(from);
					ss.status = SaveStatus.STATUS_COMPLETE_ERROR;
				}
				else if (result.startsWith("error:")){
					ss.redirect = "/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(from);
					ss.redirect += "&error=" + URLEncoder.encode(result.substring(6));
					ss.status = SaveStatus.STATUS_COMPLETE_ERROR;
				}
				else {
					ss.redirect = "/myspeed/mirrorproblem?sourcepage=" + URLEncoder.encode(from);
					ss.status = SaveStatus.STATUS_COMPLETE_ERROR;
				}
			}
			catch (Exception e) {
				// After an exception, status stays STATUS_WAIT and redirect stays null, which save
				// turns into the wait redirect.
				Boot.appLog("ISharedConfig.run exception:" + e.getMessage());
			}
			finally {
				// Clearing m_save under the lock ends save's polling and lets the next save start.
				synchronized(m_saveLock) {
					m_saveStatus = null;
					m_save = null;
				}
			}
		}
		else
			doRun();
	}
}

package priravik.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ConsoleLogger implements Runnable
{
// Constants
public static final int LOG_SEVERE = 0;
public static final int LOG_ERROR = 1;
public static final int LOG_WARN = 2;
public static final int LOG_INFO = 3;
public static final int LOG_DEBUG = 4;
public static final int LOG_DAILY = 0;
public static final int LOG_MAXSIZE = 1;
public static final int LOG_CONSOLE = 2;
public static final String LOG_PREFIX = "console";
public static final long MB = 1024L * 1024L;
public static final long KB = 1024L;
private static final long LOG_WAKEUP_INTERVAL = (60 * 5 * 1000); // 5 mins.

// Variables
private String m_logName;
private FileOutputStream m_curLog;
private int m_logLevel = LOG_DEBUG;
private int m_logType = LOG_DAILY;
private int m_maxFiles = 7;
private long m_maxSize = 50 * MB;
private String m_logDir = "." + File.separator + "logs" + File.separator;
private String m_prefix = LOG_PREFIX;
private PrintStream m_conOut = System.out;

public ConsoleLogger()
{
}

/**
 * Create a new ConsoleLogger which stores live information in a set of rolling log files.
 * The log file name takes the form "prefixyyyy-MM-dd_n.LOG", where "_n" is only added for the
 * second and later log files of the same day.
 *
 * @param type Log file rolling method. Set to LOG_CONSOLE to log to the console, LOG_DAILY to log new files every day, or LOG_MAXSIZE to create a new log file every time a particular size is reached.
 * @param maxFiles The maximum numer of log files to keep. These are the most recently modified ones.
 * @param maxSize The maximum size (bytes) any particular log file should attain before rolling over to a new one. Set to zero to specify no limit.
 */
public ConsoleLogger(int type, int maxFiles, int maxSize)
{
 setLoggingType(type);
 setMaximumNumberOfLogs(maxFiles);
 setMaximumLogSize(maxSize);
}

/**
 * Remove any log files which exceed the maximum history value. These are the ones with the
 * oldest last modified dates first.
 *
 * @return The number of log files deleted.
 */
protected final int cleanupLogFiles()
{
 File f;
 File f2;
 String[] list;
 Vector v = new Vector();
 int count = 0;
 int nDeleted = 0;

 if (getMaximumNumberOfLogs() == 0) return(0); // No limit on maximum number of log files.
 f = new File(getLoggingDirectory());
 list = f.list();

 // If there are enough log files to start removing them
 if (list != null && list.length >= getMaximumNumberOfLogs())
 {
  // Get a vector of just the log file objects
  for (int a = 0 ; a < list.length ; a++)
   if (list[a].startsWith(getLogPrefix()))
   {
	f = new File(getLoggingDirectory() + list[a]);
    if (f.isFile()) v.addElement(f); // Ignore directories
   }

  // Remove oldest log file(s)
  count = v.size();
  while (count > 0 && count > getMaximumNumberOfLogs())
  {
   f = (File)v.elementAt(0);
   for (int a = 1 ; a < v.size() ; a++)
   {
    f2 = (File)v.elementAt(a);
	if (f2.lastModified() < f.lastModified()) f = f2;
   }
   f.delete();
   v.removeElement(f);

   // Adjust log file count
   count--;
   nDeleted++;
  }
 }
 return(nDeleted);
}


public final String getLoggingDirectory() { return(m_logDir); }


public final int getLoggingLevel() { return(m_logLevel); }


public final int getLoggingType() { return(m_logType); }

public final String getLoggingTypeString()
{
 String ts = "";
 switch (m_logType)
 {
  case LOG_DAILY:
	ts = "DAILY";
	break;
  case LOG_MAXSIZE:
	ts = "SIZE";
	break;
  case LOG_CONSOLE:
	ts = "CONSOLE";
	break;
 }
 return(ts);
}

public final String getLogPrefix() { return(m_prefix); }


public final long getMaximumLogSize() { return(m_maxSize); }

public final long getMaximumLogSizeKb() { return(m_maxSize / KB); }

public final long getMaximumLogSizeMb() { return(m_maxSize / MB); }


public final int getMaximumNumberOfLogs() { return(m_maxFiles); }


protected final String makeLogName()
{
 SimpleDateFormat df;
 StringBuffer sb = new StringBuffer();
 Date date = new Date();
 int counter = 0;
 boolean bExists;
 String sTil = null;
 String sName = null;
 File f;

 // Create date string
 df = new SimpleDateFormat("yyyy-MM-dd");
 sTil = df.format(date);

 // Keep searching until we find a log file which doesn't yet exist or isn't yet full
 bExists = true;
 while (bExists)
 {
  sb.setLength(0);
  sb.append(getLoggingDirectory());
  sb.append(getLogPrefix());
  sb.append(sTil);
  if (counter > 0)
  {
   sb.append("_");
   sb.append(counter);
  }
  sb.append(".LOG");

  // Check if file exists
  counter++;
  sName = sb.toString();
  f = new File(sName);
  if (f.exists() == false) break;

  // Check existing size
  if (getMaximumLogSize() <= 0) break;
  if (f.length() < getMaximumLogSize()) break;
 }
 return(sName);
}


public void run()
{

 // Keep checking whether the log file needs rolling over, ignoring any errors
 while (true)
  try
  {
   Thread.sleep(LOG_WAKEUP_INTERVAL);

   // Create new log if required
   if (m_logName == null)
	startNewLog();
   else if (getLoggingType() != LOG_CONSOLE)
   {
	File f;

	// Check size
	f = new File(m_logName);
	if (getMaximumLogSize() > 0)
	 if (f.length() >= getMaximumLogSize())
	 {
	  m_conOut.println("Max log file size reached");
	  startNewLog();
	  continue;
	 }

	// Check if a new day has just started
	if (getLoggingType() == LOG_DAILY)
	{
	 Calendar today;
	 Calendar yesterday;

	 yesterday = Calendar.getInstance();
	 yesterday.setTime(new Date(System.currentTimeMillis() - LOG_WAKEUP_INTERVAL)); // At least 5 mins old
	 today = Calendar.getInstance();
	 today.setTime(new Date());
	 if (yesterday.get(Calendar.DAY_OF_WEEK) != today.get(Calendar.DAY_OF_WEEK))
	 {
	  m_conOut.println("New daily log");
	  startNewLog();
	 }
	}
   }
  }
  catch (InterruptedException ex) {}
  catch (IOException ex) {}
}

public final void setLoggingDirectory(String s)
{
 m_logDir = s;
 if (m_logDir != null && m_logDir.length() > 0)
  if (m_logDir.charAt(m_logDir.length() - 1) != File.separatorChar) m_logDir = m_logDir + File.separator;
}

public final void setLoggingLevel(int n) { m_logLevel = n; }

public final void setLoggingType(int type) { m_logType = type; }

public final void setLogPrefix(String s) { m_prefix = s; }

public final void setMaximumLogSize(int size) { m_maxSize = size; }

public final void setMaximumLogSizeKb(int sizeKb) { m_maxSize = (sizeKb * KB); }

public final void setMaximumLogSizeMb(int sizeMb) { m_maxSize = (sizeMb * MB); }

public final void setMaximumNumberOfLogs(int num) { m_maxFiles = num; }

/**
 * Start a daemon thread which checks every 5 mins whether the log file needs rolling over,
 * then redirect System.out and System.err into the first log file.
 */
public final void startLogging()
{
 Thread t;

 t = new Thread(this, "ConsoleLogger");
 t.setDaemon(true);
 t.start();
 if (getLoggingType() == LOG_CONSOLE) return;

 // Create first log
 try { startNewLog(); } catch (Exception ex) {}

 // Cleanup history
 cleanupLogFiles();
}

protected final void startNewLog() throws IOException
{
 FileOutputStream fos;
 FileOutputStream fosOld;
 PrintStream ps;
 String sName;

 if (getLoggingType() == LOG_CONSOLE) return;
 sName = makeLogName();

 // Create log file
 fos = new FileOutputStream(sName, true);
 ps = new PrintStream(fos);
 ps.println("----------===== Log Started At " + new java.util.Date() + " =====----------");
 outputSysInfo(ps);

 // Reset
 fosOld = m_curLog;
 System.setOut(ps);
 System.setErr(ps);
 m_curLog = fos;
 m_logName = sName;

 // Close the cur log
 if (fosOld != null) fosOld.close();

 // Cleanup history
 cleanupLogFiles();
}


private final void outputSysInfo(PrintStream ps)
{
 String sIPAddr = "";
 InetAddress[] ipAddrs = null;

 try { ipAddrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName()); } catch (Exception ex) {}
 for (int a = 0 ; ipAddrs != null && a < ipAddrs.length ; a++)
 {
  if (a > 0) sIPAddr += " / ";
  sIPAddr += ipAddrs[a].getHostAddress();
 }
 if (ipAddrs == null || ipAddrs.length == 0) sIPAddr = "(unknown)";

 ps.println(Boot.appNameVerBuild());
 ps.println(Boot.copyrightText());
 ps.println("Running from " + Boot.storageDir());
 ps.println("OS Name = " + System.getProperty("os.name"));
 ps.println("OS Version = " + System.getProperty("os.version"));
 ps.println("Java VM = " + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
 ps.println("User Name = " + System.getProperty("user.name"));
 ps.println("User Home Directory = " + System.getProperty("user.home"));
 ps.println("Local IP Address(es) = " + sIPAddr);
}


/**
 * Print the specified text to the console.
 *
 * @param s The text to print.
 */
public void printToScreen(String s)
{
 m_conOut.println(s);
}

}

package priravik.rta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/** Handles console logging for the Agent.
  */
public class ConsoleLogger implements Runnable
{
	// error levels
	public static final int	LOG_SEVERE			= 0;	// Severe error levels
	public static final int	LOG_ERROR			= 1;	// Error
	public static final int	LOG_WARN			= 2;	// Warning
	public static final int	LOG_INFO			= 3;	// Information
	public static final int	LOG_DEBUG			= 4;	// Debugging level

    // log type
	public static final int LOG_DAILY			= 0;
	public static final int LOG_MAXSIZE			= 1;
	public static final int LOG_CONSOLE			= 2;
	
	public static final String LOG_PREFIX		= "console";	// Default log file name prefix if not specified
	
	public static final long MB					= 1048576L;
	public static final long KB					= 1024L;

	private static final long LOG_WAKEUP_INTERVAL = (5L * 60L * 1000L);

	// Instance variables
	private String		m_logName;
	private int			m_logLevel;
	private int			m_logType;
	private int			m_maxFiles;
	private long		m_maxSize;
	private String		m_logDir;
	private String		m_prefix;
    private FileOutputStream m_curLog;
    private PrintStream	m_conOut;

	// default constructor - rely on defaults
	public ConsoleLogger()
	{
        m_logLevel = LOG_DEBUG;
	    m_logType  = LOG_DAILY;
		m_maxFiles = 7;
		m_maxSize  = (50L * MB);	// 50 MB
		m_logDir   = "." + File.separator + "logs" + File.separator;
		m_prefix   = LOG_PREFIX;
		m_conOut   = System.out;
	}

	// alternative constructor - specify some parameters
	public ConsoleLogger(int nLoggingType, int nMaxLogs, int nMaxLogSize)
	{
		this();
	    setLoggingType(nLoggingType);
		setMaximumNumberOfLogs(nMaxLogs);
		setMaximumLogSize(nMaxLogSize);
	}

	/**	Delete old log files down to the desired maximum.
	  * @return number of files deleted.
	  */
	protected final int cleanupLogFiles()
	{
		// if no log files required...
		if (getMaximumNumberOfLogs() == 0)
			return 0;

		// get the file handle for the directory
		File dir = new File(getLoggingDirectory());
		Vector vecLogs = new Vector();

		// check for logs that match our naming prefix
		String[] logs = dir.list();
		if (logs == null || logs.length < getMaximumNumberOfLogs())
			return 0;

		// create vector of all files starting with the log prefix
		File fileItem;
		
		for (int i = 0 ; i < logs.length ; i++)
		{
			if (logs[i].startsWith(getLogPrefix()))
			{
				fileItem = new File(getLoggingDirectory() + logs[i]);
				if (fileItem.isFile())
					vecLogs.addElement(fileItem);
			}
		}
		
		int nDeletedLogs = 0;
		int nLogs        = vecLogs.size();
		
		// now delete the excess log files starting with the oldest
		while (nLogs > 0 && nLogs > getMaximumNumberOfLogs())
		{
			File oldest = (File)vecLogs.elementAt(0);
			
			for (int i = 1 ; i < vecLogs.size() ; i++)
			{
				fileItem = (File)vecLogs.elementAt(i);
				if (fileItem.lastModified() < oldest.lastModified())
					oldest = fileItem;
			}

			// delete the log file
			oldest.delete();
			
			// adjust vectors
			vecLogs.removeElement(oldest);
			nLogs--;
			nDeletedLogs++;
		}
		
		return nDeletedLogs;
	}

	/** Get the logging directory; default is "." + File.separator + "logs" + File.separator
	  */
	public final String getLoggingDirectory()
	{
		return m_logDir;
	}

	/** Get the current logging level parameter.
	  */
	public final int getLoggingLevel()
	{
		return m_logLevel;
	}

	/** Get the current logging type parameter.
	  */
	public final int getLoggingType()
	{
		return m_logType;
	}

	public final String getLoggingTypeString()
	{
		String sType = "";
	
		switch (m_logType)
		{
		    case LOG_DAILY:
			    sType = "DAILY";
			    break;
			    
		    case LOG_MAXSIZE:
			    sType = "SIZE";
			    break;
			    
		    case LOG_CONSOLE:
			    sType = "CONSOLE";
		}
		
		return sType;
	}
	
	/**
	  * @return current log file name prefix.
	  */
	public final String getLogPrefix()
	{
		return m_prefix;
	}

	/**	Get the current max log file size.
	  * @return max file size (bytes) for logs
	  */
	public final long getMaximumLogSize()
	{
		return m_maxSize;
	}

	/**	Get the current max log file size.
	  * @return max file size (Kbytes) for logs
	  */
	public final long getMaximumLogSizeKb()
	{
		return m_maxSize / KB;
	}

	/**	Get the current max log file size.
	  * @return max file size (Mbytes) for logs
	  */
	public final long getMaximumLogSizeMb()
	{
		return m_maxSize / MB;
	}

	/**	Get the current max allowable (earliest) logs.
	  * @return max number of log files to maintain
	  */
	public final int getMaximumNumberOfLogs()
	{
		return m_maxFiles;
	}

	/**	Create a name for a log file and a file handle for the file.
	  * The returned log file name has the following format:
	  *		prefix + yyyy-mm-dd [ '_' n ].log
 	  */
	protected final String makeLogName()
	{
		StringBuffer	logName    = new StringBuffer();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dtNow              = formatter.format(new Date());
		File   logFile             = null;
		int    n                   = 0;

		do
        {
		    logName.setLength(0);
		    logName.append(getLoggingDirectory());
		    logName.append(getLogPrefix());
		    logName.append(dtNow);
		    if (n > 0)
		    {
			    logName.append("_");
		        logName.append(n);
		    }
		    logName.append(".LOG");
		    n++;
			    
		    // check if the file is valid
		    String sName = logName.toString();
			logFile = new File(sName);
			if (logFile.exists() && getMaximumLogSize() > 0 && logFile.length() >= getMaximumLogSize())
				logFile = null;
		} while (logFile == null);
						    
        return logName.toString();
	}

    /**
     * Periodically checks whether the current log needs rotating.
     */
    public void run()
    {
        File logFile;
        Calendar lastTime = null;
        Calendar currTime = null;
	    
        // log inifinitely!
        for (;;)
        {
            try
            {
	            Thread.sleep(LOG_WAKEUP_INTERVAL);
	
	            // if console logging, don't bother
	            if (getLoggingType() == LOG_CONSOLE)
	                continue;
	
	            // check logs...
	            logFile = new File(m_logName);
	            
                // if current log file > max size, rotate
	            if (getMaximumLogSize() > 0 && logFile.length() >= getMaximumLogSize())
	            {
	                m_conOut.println("Max log file size reached");
	                startNewLog();
	            }
			
				// if daily rotation, check rotation time
				else if (getLoggingType() == LOG_DAILY)
				{
					lastTime = Calendar.getInstance();
					lastTime.setTime(new Date(System.currentTimeMillis() - LOG_WAKEUP_INTERVAL));
				
					currTime = Calendar.getInstance();
					currTime.setTime(new Date());
				
					if (lastTime.get(Calendar.DAY_OF_WEEK) !=
						currTime.get(Calendar.DAY_OF_WEEK))
					{
						m_conOut.println("New daily log");
						startNewLog();
					}
				}
            }
            catch (InterruptedException e)
            {}
            catch (IOException e)
            {}
        }
    }

	/** Set the logging directory, which should always exist.
	  * @param sDir logging directory name
	  */
	public final void setLoggingDirectory(String sDir)
	{
		m_logDir = sDir;
		if (m_logDir != null &&	// just in case null passed
			m_logDir.length() > 0 &&
			m_logDir.charAt(m_logDir.length()-1) != File.separatorChar)
		{
			m_logDir += File.separator;
		}
	}

	/** Set the current logging level parameter.
	  * @param nLevel logging detail level - see LOG_xxx definitions
	  */
	public final void setLoggingLevel(int nLevel)
	{
	    m_logLevel = nLevel;
	}

	/** Set the current logging type parameter.
	  * @param nType logging type - one of LOG_DAILY, LOG_MAXSIZE, LOG_CONSOLE
	  */
	public final void setLoggingType(int nType)
	{
	    m_logType = nType;
	}

	/** Set the logging file name prefix.
	  */
	public final void setLogPrefix(String sPrefix)
	{
		m_prefix = sPrefix;
	}

	/** Set the current max log file size.
	  * @param nBytes max. size (bytes) for logs
	  */
	public final void setMaximumLogSize(int nBytes)
	{
	    m_maxSize = nBytes;
	}

	/** Set the current max log file size.
	  * @param nKb max. size (Kbytes) for logs
	  */
	public final void setMaximumLogSizeKb(int nKb)
	{
	    m_maxSize = (nKb * KB);
	}

	/** Set the current max log file size.
	  * @param nMb max. size (Mbytes) for logs
	  */
	public final void setMaximumLogSizeMb(int nMb)
	{
	    m_maxSize = (nMb * MB);
	}

	/** Set the current max allowable (earliest) logs.
	  * @param nMax max. log files to maintain
	  */
	public final void setMaximumNumberOfLogs(int nMax)
	{
	    m_maxFiles = nMax;
	}

	/**
	  * Fire up the logging helper thread, open a new log, and redirect stdout and
	  *	stderr to it.
	  * LoggingDirectory must already be set if non-default.
	  */
	public final void startLogging()
	{
		// start logging thread
		Thread t = new Thread(this, "ConsoleLogger");
		t.setDaemon(true);
		t.start();

		// don't start a new log if only logging to console
		if (getLoggingType() == LOG_CONSOLE)
			return;

        try
		{
			startNewLog();
		}
		catch (Exception e)
		{}
		
		// delete old log files if too many
		cleanupLogFiles();
 	}

	/**
	  * Open a new log file, redirect stdout and stderr to it, close the previous
	  * log and delete old log files down to the desired maximum.
	  */
	protected final void startNewLog()
		throws IOException
	{
	    // don't start a log if console logging is used...
	    if (getLoggingType() == LOG_CONSOLE)
	        return;

		// Generate the next log name
		String		 logName = makeLogName();
		FileOutputStream fosLog  = new FileOutputStream(logName, true);
		PrintStream stdOut   = new PrintStream(fosLog);

		// Write starting message to new log
		stdOut.println("----------===== Log Started At " + new Date() + " =====----------");

		// Save the previous stdout file, if any
		FileOutputStream oldOut = m_curLog;
		
		// Redirect stdout and stderr to the current log file
		System.setOut(stdOut);
		System.setErr(stdOut);

		// Save handle to the current log stream
		m_curLog  = fosLog;
		m_logName = logName;
		
		if (oldOut != null)	// close the previous log
            oldOut.close();

		// delete old log files if too many - any errors are caught by callers
		cleanupLogFiles();
	}
}

package comx.pelvetro.win32;

import java.io.File;

/**
 Functions for accessing Win32 native interfaces.
**/
public class Win32
{
/** Predefined registry root keys. */
public static final int HKEY_CLASSES_ROOT       = 0x80000000,
                        HKEY_CURRENT_USER       = 0x80000001,
                        HKEY_LOCAL_MACHINE      = 0x80000002,
                        HKEY_USERS              = 0x80000003,
                        HKEY_PERFORMANCE_DATA   = 0x80000004,
                        HKEY_CURRENT_CONFIG     = 0x80000005,
                        HKEY_DYN_DATA           = 0x80000006;

/** Protocols for ping(). */
public static final int PING_PROTOCOL_UDP		= 0x0001,
                        PING_PROTOCOL_ICMP      = 0x0002,
                        PING_PROTOCOL_TCP       = 0x0003,
                        PING_PROTOCOL_INTELLIGENT=0x0004;

static
{
	System.loadLibrary("mswin32v15"); // JNI load dll
}

public native static boolean installCheck(int k_HKEY);

/**
* Get data associated with value.
* @param k_HKEY
* @param ps_path
* @param ps_value
* @return data associated with value if found. null otherwise.
*/
public native static byte[] regQuery(int k_HKEY, String ps_path, String ps_value);

/**
 * Sets the value of the specified key in the registry.
 * @param k_HKEY
 * @param ps_path
 * @param ps_value
 */
public native static boolean regSet(int k_HKEY, String ps_path, String ps_value, String ps_data);

public native static boolean regDelete(int k_HKEY, String ps_path);

public native static boolean regDeleteValue(int k_HKEY, String ps_path, String ps_value);

/**
 * Writes information to the Win32 NT log.
 **/
public native static void    logMessage(String ps_source
                                      , String ps_message
                                      , int type
                                      , int category
									  , int eventid);

private native static long      eid();
/**
 get the CreationTime, LastAccessTime and LastWriteTime of a specified
 file
 @return array index 0 = CreationTime, 1 = LastAccessTime,
 2 = LastWriteTime
**/
private native static long[]     getFileTimes(String path);

/**
 Sets CreationTime, LastAccessTime and LastWriteTime of a specified file
 @return true if succeed, else false
**/
private native static boolean    setFileTimes(String path, long ctime, long atime, long wtime);

/**
 Execute a shell ("open" action) command
 @return true if succeed, else false
**/
private native static boolean    doShellOpen(String path, String params, int iCmdShow);

public native static String getFileVersionInfo(String keyname, String blkName);

/**
 Converts keyboard scan codes to DirectInput scan codes.
**/
private native static int     idsn   (int n_scanCode);

/**
 Return dot names for the specified IP address.
**/
public native static String  rdns   (String s_ipAddress);

/**
 Call this once before using ping().
**/
public native static String  pingInit();
/**
 Send a PING.
**/
public native static String  ping   (int n_protocol
                                   , int n_port
                                   , int n_ttl
                                   , String s_ip
                                   , int n_tos
                                   , int n_packetSize
                                   , int n_dontFragment);

public native static String  svcInstall  (String s_service, String s_execPath);
public native static String  svcUninstall(String s_execPath);
public native static boolean svcRun      (String s_service);

public native static void showHelp(String s_htmlHelpExe, String s_helpfile);

private static boolean g_bDonePingInit = false;
private static String  g_pingInitResult= null;
public synchronized static String doPingInit()
{
	if (!g_bDonePingInit)
	{
		g_pingInitResult = Win32.pingInit();
		g_bDonePingInit  = true;
	}
	return g_pingInitResult;
}

public static long[]     getFileTimes(File file)
{
	long[] l_ret  = null;
	try { l_ret   = getFileTimes(file.toString()); } catch (Throwable t)
	{    t.printStackTrace();
	}
	return l_ret;
}

public static boolean setFileTimes(File file, long l_ctime, long l_atime, long l_wtime)
{
	boolean b_ret = false;
	try { b_ret   = setFileTimes(file.toString(), l_ctime, l_atime, l_wtime); } catch (Throwable t)
	{    t.printStackTrace();
	}
	return b_ret;
}

/**
 Get the root of the Progra~1 directory.
**/
public static File getProgramFilesDir()
{
	File ret = null;
	try
	{
		byte[] b = Win32.regQuery
		(
			Win32.HKEY_LOCAL_MACHINE,
			"SOFTWARE\\Microsoft\\Windows\\CurrentVersion",
			"ProgramFilesDir"
		);
		ret = b != null ? new File(new String(b, 0)) : null;
	}
	catch (Throwable t) {}

	return ret != null ? ret : new File("C:\\Program Files");
}

public static File getProgramDir()
{
	 		File   dir = ntProgramDir();
	if  (   dir       == null) dir =
	winProgramDir();
	return (dir       != null) ? dir : new File("C:\\Windows\\Start Menu\\Programs");
}

private static File winProgramDir()
{
	File ret = null;
	try
	{
		byte[] b = Win32.regQuery
		(
			Win32.HKEY_CURRENT_USER,
			"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
			"Programs"
		);
		ret = b != null ? new File(new String(b, 0)) : null;
	}
	catch (Throwable t) {}

	return ret;
}

private static File ntProgramDir()
{
	File ret = null;
	try
	{
		byte[] b = Win32.regQuery
		(
			Win32.HKEY_LOCAL_MACHINE,
			"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
			"Common Programs"
		);
		ret = b != null ? new File(new String(b, 0)) : null;
	}
	catch (Throwable t) {}

	return ret;
}

public static boolean ShellOpen(String path)
{
	return ShellOpen(path, null, 1);
}

public static boolean ShellOpen(String path, String params)
{
	return ShellOpen(path, params, 1);
}

public static boolean ShellOpenMinimized(String path, String params)
{
	return ShellOpen(path, params, 6);
}

public static boolean ShellOpen(String path, String params, int iCmdShow)
{
	boolean b_ret = false;
	try { b_ret  = doShellOpen(path, params, iCmdShow); } catch (Throwable t)
	{    t.printStackTrace();
	}
	return b_ret;
}

/**
 * @param ps_exePath directory containing the program
 * @param ps_progName program file name, eg "explorer.exe"
*/
public static boolean setAppPath(File ps_exePath, String ps_progName)
{
	String s = new StringBuffer("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\").append(ps_progName).toString();
	try
	{
                          regSet(Win32.HKEY_LOCAL_MACHINE, s, ""    , new File(ps_exePath, ps_progName).toString());
                          regSet(Win32.HKEY_LOCAL_MACHINE, s, "Path", ps_exePath.toString());
		return true;
	}
	catch (Throwable t)
	{    t.printStackTrace();
		return false;
	}
}

public static String getAppPath(String ps_progName)
{
	String s        = new StringBuffer("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\").append(ps_progName).toString();
	String s_ret    = null;
	try
	{
		byte[] b    = regQuery (Win32.HKEY_LOCAL_MACHINE, s, "");
		s_ret       = b == null
			   ?    null
			   :    new String(b, 0);
	}
	catch (Throwable t)
	{    t.printStackTrace();
	}
	return s_ret;
}

public static boolean delAppPath(String ps_progName)
{
	String s        = new StringBuffer("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\").append(ps_progName).toString();
	try
	{
		return regDelete(Win32.HKEY_LOCAL_MACHINE, s);
	}
	catch (Throwable t)
	{
		t.printStackTrace();
		return false;
	}
}

public static boolean setUninstallInfo(String ps_name, String s_uninstallString)
{
	String s = new StringBuffer
	("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\").append(ps_name).toString();
	try
	{
                          regSet(Win32.HKEY_LOCAL_MACHINE, s, "DisplayName"     , ps_name);
                          regSet(Win32.HKEY_LOCAL_MACHINE, s, "UninstallString" , s_uninstallString);
		return true;
	}
	catch (Throwable t)
	{    t.printStackTrace();
		return false;
	}
}

public static boolean delUninstallInfo(String ps_name)
{
	String s        = new StringBuffer("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\").append(ps_name).toString();
	try
	{
		return regDelete(Win32.HKEY_LOCAL_MACHINE, s);
	}
	catch (Throwable t)
	{
		t.printStackTrace();
		return false;
	}
}

public static long getEID()
{
	long l_ret = 0;
	try {l_ret = eid();}catch (Throwable t){t.printStackTrace();}

	return l_ret;
}

/**
 Converts keyboard scan codes to DirectInput scan codes.
**/
public static int dsn(char c)
{
	int n_ret = 0;
	try { n_ret = idsn(c); } catch (Throwable t)
	{    t.printStackTrace();
	}
	return n_ret;
}

}

/*
 * Boots and controls a remote agent process. main loads the agent's registration settings,
 * optionally sets up rotating file logging, and then either hands control to an installed Windows
 * service or calls start to run in this process. All state lives in static fields shared by every
 * caller, so setSignedInfo must run before start, cacheDir, svcName or upgrade, because these read
 * the instance ID, server address and flags it fills. start launches the server status thread and
 * takes a process lock. stop and shutdown undo this, with the full teardown done on the dedicated
 * shutdown thread.
 */
package priravik.rta;

import comx.pelvetro.win32.Win32;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import priravik.nt.NT;

public class Boot
{
    /**
     * Stays -1 unless a version marker is found in the executable while reading signed info.
     */
    private static int             g_nVersion           = -1;

    private static ConsoleLogger   g_consoleLogger;
    private static Console         g_consoleListener;

    private static Agent           g_agent              = new Agent();
    private static RTAPlugins      g_plugins            = new RTAPlugins();
    private static String          g_computerId;
    private static String          g_instid;
    private static String          g_serverAddress;
    private static String          g_friendlyName;
    private static ServerStatusThread g_thread;
    private static boolean         g_bService;
    private static boolean         g_bTryRunAsService;
    private static boolean         g_bShowGUI;
    private static boolean         g_bUnlicensed;
    private static boolean         g_bOnLocalServer;
    private static int             g_nTests             = 0;
    private static long            g_lStart;
    private static String          g_currentTask;
    private static int             g_nConnectInterval;
    private static AppDialog       g_appDialog;
    private static ShutdownThread  g_shutdown;
    private static boolean         g_bUpgrading         = false;
    private static ShutdownManager g_shutdownmgr;
    /**
     * Null until other code stores options through setServerOptions.
     */
    private static Hashtable       m_serverOptions;

    public static void main(String args[]) {
        try {
            // A failed look-and-feel change only prints its trace, and startup continues with the
            // default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception exc) {
            exc.printStackTrace();
        }

        boolean  bSigned = false;
        // When no registration data is found, a dialog is shown and the data is read a second
        // time; the message shown depends on that retry's result and on the GUI flag it set.
        if(!(bSigned = readSignedInfo()))
        {
            new GetSignatureDialog();
            if(!(bSigned = readSignedInfo()))
                JOptionPane.showMessageDialog(null, "Could not connect to the MyConnection Server.\nThis could be due to interference by proxy servers.", appName(), JOptionPane.ERROR_MESSAGE);
            else if(!g_bShowGUI)
                JOptionPane.showMessageDialog(null, "This remote agent has been successfully registered with the server and\nwill now begin running tasks in the background.", appName(), JOptionPane.INFORMATION_MESSAGE);
        }

        if(bSigned)
        {
            // File logging is set up only when a service run is requested or on non-Windows hosts.
            // Logs roll daily, each capped at 50 * 1024 * 1024 = 52,428,800 bytes, keeping at most
            // seven.
            if(g_bTryRunAsService || !isWindows()) {
                g_consoleLogger = new ConsoleLogger();
                g_consoleLogger.setLoggingDirectory(installDir().getPath());
                g_consoleLogger.setLoggingType(ConsoleLogger.LOG_DAILY);
                g_consoleLogger.setMaximumLogSize(50 * 1024 * 1024);
                g_consoleLogger.setMaximumNumberOfLogs(7);
                g_consoleLogger.startLogging();
            }
            
            g_consoleListener = new Console();
            appLog("Starting RA, instance ID=#" + g_instid + ", installdir=" + installDir() + ", version=" + getVersion() + ", os=" + System.getProperty("os.name") + " " + System.getProperty("os.version") + ", java=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
            appLog("Maximum memory " + Runtime.getRuntime().maxMemory() / 1024 + "k, total memory " + Runtime.getRuntime().totalMemory() / 1024 + "k");
            
            String  svc = svcName();
            appLog("Checking RA service '" + svc + "'");
            // The service is tried only if requested and its status is anything other than
            // unknown. If the service run returns true, the process exits with status 0; otherwise
            // it falls through and runs in-process via start(false).
            if(g_bTryRunAsService  &&  NT.svcStatus(svc) != NT.UNKNOWN) {
                if(NT.svcRun(svc)) {
                    appLog("Finished run for service '" + svc + "'");
                	NT.log("+ntsvc run");
                	System.exit(0);
                }
            }

            start(false);
        }
    }

    public static  String[]  getCachedLogLines() {
        // The listener is created in main after registration succeeds, so before that this field
        // is null.
        return(g_consoleListener.getLogLines());
    }

    public static  void  appLog(String msg) {
        // Each line is prefixed with the GMT time and "RTA: " and goes to standard output.
        System.out.println((new Date()).toGMTString() + ":" + "RTA: " + msg);
    }

    public static boolean isWindows()
    {
        // Case-insensitive substring test on the OS name. An absent property defaults to
        // "Unknown", which counts as neither Windows nor macOS.
        if(System.getProperty("os.name", "Unknown").toLowerCase().indexOf("windows") >= 0)
            return true;
        else
            return false;
    }

    public static boolean isMacOS()
    {
        if(System.getProperty("os.name", "Unknown").toLowerCase().indexOf("mac") >= 0)
            return true;
        else
            return false;
    }

    /**
     * Reads the version and then the registration data. Returns true only when registration data
     * was found and passed to setSignedInfo; otherwise it logs a hint and returns false.
     */
    private static boolean readSignedInfo()
    {
        boolean bOK = false;

        String  strFilename = System.getProperty("jexepack.exe");
        if(strFilename != null) {
            byte bytes[] = U.readFile(strFilename);
            if(bytes == null)
                strFilename = null;
            else
                strFilename = new String(bytes);
            
            // The version number is embedded in the executable between "XXXX" and "YYYY"
            for(int n = bytes == null ? 0 : bytes.length; (n = strFilename != null ? strFilename.lastIndexOf("YYYY", n) : -1) > 0; n -= 4) {
                // The loop scans backwards for each "YYYY" and accepts it only if "XXXX" sits
                // eight characters before it. For "...XXXX0512YYYY", with YYYY at index n,
                // substring(n-4, n) is "0512", giving version 512. A successful parse or a parse
                // failure both end the search, and hits at n <= 8 are skipped.
                if(n <= 8 || !strFilename.substring(n - 8, n - 4).equals("XXXX"))
                    continue;
                try {
                    g_nVersion = Integer.parseInt(strFilename.substring(n - 4, n));
                    break;
                } catch(Exception exc) {
                    break;
                }
            }
        }
        
        byte    bytes[] = null;
        // sig.ini in the install directory takes priority; the copy embedded in the executable is
        // only read when that file is missing.
        bytes = U.readFile(new File(installDir(), "sig.ini").toString());
        if(bytes == null) {
            // Fall back to the signed info stored in rta.exe after a marker
            bytes = U.readFile("rta.exe");
            strFilename = bytes == null ? null : new String(bytes);
            int n = strFilename == null ? -1 : strFilename.lastIndexOf(new String(new byte[] {
                    0x2c, 0x43, 0x57, 0x22, 0x17, 0x1a, 0x4d, 0x53, 0x5b, 0x13, 0x59, 0x36, 0x40, 0x4c, 0x41, 0x63
            }));
            // The registration text starts right after the 16-byte marker, hence the offset n +
            // 16.
            if(n < 0)
                bytes = null;
            else
                bytes = strFilename.substring(n + 16).getBytes();
        }
        
        // Hosts that are neither Windows nor macOS get a specific hint, because their data must
        // come from the Windows executable placed in the install directory.
        if(bytes == null  &&  !isWindows()  &&  !isMacOS()) {
            appLog("Your remote agent has been installed. To provide its work order, please now download the Windows rta.exe and place it in this agent's installation directory.");
            return(bOK);
        }
        
        if(bytes == null) {
            appLog("This remote agent does not appear to be valid. Please re-download it and try again.");
            return(bOK);
        }
        
        setSignedInfo(bytes == null ? null : new String(bytes));
        
        return(true);
    }

    public static void setSignedInfo(String strSigned) {
        // Parses the text into a table using CRLF as the separator; a null text leaves every flag
        // false and every string null.
        Hashtable hash = strSigned == null ? null : U.stringToHash(strSigned, "\r\n");
        // Service mode is honoured only on Windows, and the GUI only on Windows or macOS, whatever
        // the data says.
        g_bTryRunAsService = hash == null ? false : !isWindows() ? false : "y".equals(hash.get("service"));
        g_bShowGUI         = hash == null ? false : !isWindows() && !isMacOS() ? false : "y".equals(hash.get("gui"));
        g_instid           = hash == null ? null : (String) hash.get("instanceid");
        g_friendlyName     = hash == null ? null : (String) hash.get("friendlyname");
        String  svr = hash == null ? null : (String) hash.get("serveraddress");
        if(svr != null  &&  (svr.toLowerCase().startsWith("any/all")  ||  svr.startsWith("0.0.0.0")))
        	svr = "127.0.0.1" + svr.substring(7);
        g_serverAddress    = svr;
        g_bOnLocalServer   = hash == null ? false : "y".equals(hash.get("onlocalserver"));
        g_nConnectInterval = 180;
        // The interval defaults to 180. A missing or non-numeric value, or a null table, throws
        // inside the try and leaves that default.
        try {
            g_nConnectInterval = Integer.parseInt((String) hash.get("connectinterval"));
        } catch(Exception e2) { }
    }

    public static boolean delete(String strFileName) {
        return((new File(strFileName)).delete());
    }

    public static boolean exists(String strFileName)
    {
        return((new File(strFileName)).exists());
    }

    public static void start(boolean bService)
    {
        // stop and isService read this flag later to decide whether to exit and whether to delete
        // the cache.
        g_bService = bService;
        
        appLog("Start RA (service=" + bService + ")");
        g_lStart = System.currentTimeMillis();
        g_currentTask = "Starting " + appName();
        // The cache directory name includes the instance ID, so each agent instance gets its own
        // directory.
        cacheDir().mkdirs();
        if(g_bShowGUI)
            g_appDialog = new AppDialog();
        // The status thread is started only when both the instance ID and the server address are
        // known, and it starts before the lock is checked.
        if(g_instid != null && g_serverAddress != null) {
            g_thread = new ServerStatusThread(g_serverAddress, g_nConnectInterval);
            g_thread.start();
        }

        // A second running copy fails to get the lock and exits with status 234.
        if(!LockFile.getLock())
        {
            appLog("Fail to obtain lock, terminating, process already running");
            System.exit(234);
            return;
        }

        appLog("Lock obtained successfully");
        // On Unix-like systems, a shutdown file left from a previous run is removed before the
        // shutdown manager is created and initialised.
        if(OS.isAnyUnix())
        {
            if(exists(ShutdownManager.filename()))
            {
                appLog("RTA shutdown file exists, removing");
                delete(ShutdownManager.filename());
            }

            g_shutdownmgr = new ShutdownManager();
            g_shutdownmgr.init();
        }
    }

    public static void stop() {
        appLog("Stop agent");
        // Full teardown runs only on the shutdown thread. Plugins are shut down one by one, with
        // each failure logged and skipped; then the dialog and status thread are stopped, and
        // outside service mode the cache is deleted and the process exits. Any other caller only
        // creates that thread, and only when none exists yet.
        if(Thread.currentThread() == g_shutdown) {
            RTAPlugin plugins[] = g_plugins == null ? null : g_plugins.getPlugins();
            for(int i = 0; plugins != null && i < plugins.length; i++) {
   	            try {
                    plugins[i].shutdown();
                } catch(Exception e1) {
	                appLog(" rta.boot.stop exception:" + e1.getMessage());
                }
            }

            if(g_appDialog != null) {
                g_appDialog.hide();
                g_appDialog.dispose();
            }
            if(g_thread != null)
                g_thread.stop();
            if(!g_bService) {
                U.deleteDir(cacheDir());
                System.exit(0);
            }
        } else if(g_shutdown == null)
            g_shutdown = new ShutdownThread();
        // Both paths reach this release unless System.exit ran first.
        LockFile.releaseLock();
    }

    public static boolean isRunning() {
        if(g_thread != null && g_thread.isRunning())
            return(true);
        else
            return(false);
    }

    public static void uninstall() {
        // Outside service mode, or on the local server, uninstall is just a stop. Otherwise the
        // cache is deleted and the installer is launched with -uninstall, ignoring any launch
        // failure.
        if(!g_bTryRunAsService || g_bOnLocalServer) {
            stop();
        } else {
            U.deleteDir(cacheDir());
            try {
                Runtime.getRuntime().exec(new String[] { (new File(installDir(), "msrtainstall.exe")).toString(), "-uninstall" });
            } catch(Exception e) { }
        }
    }

    public static synchronized void upgrade() {
        // Upgrades run only on Windows and never on the local server; synchronized keeps two
        // callers from downloading at the same time.
        if(g_bUpgrading  ||  !isWindows() || g_bOnLocalServer)
            return;
        byte    bytes[] = null;
        try {
            // Any failure to build or read the URL leaves bytes null, so the upgrade is silently
            // skipped.
            bytes = U.readUrl(new URL("http://" + g_serverAddress + webDir() + "/rta/upgrade?instanceid=" + g_instid));
        } catch(Exception e) { }
        if(bytes != null) {
        	String  strUpgrade = (new File(System.getProperty("user.home"), "rtaupgrade.exe")).toString();
        	appLog("Write upgrade file " + strUpgrade);
	        // The installer is launched only if the downloaded file was written successfully to
	        // the user's home directory.
	        if(U.writeFile(strUpgrade, bytes))
	            Win32.ShellOpen((new File(installDir(), "msrtainstall.exe")).toString(), "-upgrade \"" + strUpgrade + "\"");
        }
    }

    public static Hashtable getServerOptions() {
        return m_serverOptions;
    }

    public static void setServerOptions(Hashtable hash) {
        m_serverOptions = hash;
    }

    public static Agent getAgent()
    {
        return g_agent;
    }

    public static RTAPlugins getPlugins()
    {
        return g_plugins;
    }

    public static String webDir()
    {
        return "/myspeed";
    }

    public static File cacheDir()
    {
        return (new File(System.getProperty("user.home"), "MCSRACache-" + g_instid));
    }

    public static File installDir()
    {
        // Defaults to the working directory; when the executable path property is set, that file's
        // parent directory is used instead.
        File    file = new File(".");
        String  str = System.getProperty("jexepack.exe");
        if(str != null) {
            File fn = new File(str);
            file = new File(fn.getParent());
        }
        return(file);
    }

    public static File resDir() {
        File    file = new File(".");
        // The resource directory comes from a system property, falling back to the working
        // directory.
        String  str = System.getProperty("jexepack.resdir");
        if(str != null)
            file = new File(str);
        return(file);
    }

    public static Console getConsoleListener()
    {
        return g_consoleListener;
    }

    public static String getComputerId() {
        // Computed once from a hash over Windows machine identifiers mixed with fixed strings,
        // then cached for later calls.
        if(g_computerId == null)
            g_computerId = U.sha("aw;ircno i" + Win32.getEID() + "pelvetro" + Win32.dsn('C') + "dfsgawt");
        return g_computerId;
    }

    public static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch(Exception e) { }
        return(null);
    }

    public static String appName() {
        // The name depends on a marker file in the resource directory, which is checked on every
        // call.
        return isBroadView() ? "OfficeSuite Readiness Assessment" : "Pelvetro MyConnection Server RA";
    }

    private static String svcName() {
        // The name is derived from the instance ID, so it is only meaningful after setSignedInfo.
        return "mcsra-" + getInstanceId();
    }

    public static int getVersion() {
        return(g_nVersion);
    }

    public static boolean isBroadView() {
        return((new File(resDir(), "broadview.txt")).exists());
    }

    public static boolean isStar2Star() {
        return((new File(resDir(), "star2star.txt")).exists());
    }

    public static boolean isService()
    {
        // Returns false only on Windows when the agent was not started as a service; every
        // non-Windows host reports true.
        if(!g_bService  &&  isWindows())
            return false;
        else
            return true;
    }

    public static boolean isOnLocalServer()
    {
        return g_bOnLocalServer;
    }

    public static String getInstanceId()
    {
        return g_instid;
    }

    public static String getFriendlyName() {
        return g_friendlyName;
    }

    public static String getServerAddress() {
        return g_serverAddress;
    }

    public static ServerStatusThread getServerStatusThread() {
        return g_thread;
    }

    public static long getStartTime() {
        return g_lStart;
    }

    public static int getNumTestsPerformed() {
        return g_nTests;
    }

    public static String getCurrentTask() {
        return g_currentTask;
    }

    public static void setCurrentTask(String strTask) {
        // Each status change is logged and pushed to the dialog if one is open.
        appLog("Status: " + strTask);
        g_currentTask = strTask;
        updateDialog();
    }

    public static void performedTest() {
        // The counter feeds getNumTestsPerformed and refreshes the dialog.
        g_nTests++;
        updateDialog();
    }

    public static boolean isUnlicensed()
    {
        return g_bUnlicensed;
    }

    public static void setUnlicensed(boolean bUnlicensed)
    {
        g_bUnlicensed = bUnlicensed;
    }

    public static void shutdown()
    {
        // When called from a non-shutdown thread, stop creates g_shutdown if it is absent, so the
        // join waits for that thread's teardown before exiting; join errors are ignored.
        stop();
        try { g_shutdown.join(); } catch(Exception e) {}
        System.exit(0);
    }

    public static void updateDialog() {
        // Does nothing when the GUI was not enabled.
        if(g_appDialog != null)
            g_appDialog.updateData();
    }
}

/*
 * Java face of a native library loaded when the class is first used. It declares native calls to
 * install, describe, query, start and stop Windows services by key name. svcStop adds a Java wait
 * loop on top of the native stop request. startService and stopService hand control to Boot when
 * running as a service.
 */
package priravik.nt;

import priravik.server.Boot;

public class NT
{
    // Windows service states.
    public static final int UNKNOWN             = 0;
    /**
     * The numbering is ordered: Install.runService treats any value at or above START_PENDING as
     * started, so reordering these breaks that check.
     */
    public static final int STOPPED             = 1;
    public static final int START_PENDING       = 2;
    public static final int STOP_PENDING        = 3;
    public static final int RUNNING             = 4;
    public static final int CONTINUE_PENDING    = 5;
    public static final int PAUSE_PENDING       = 6;
    public static final int PAUSED              = 7;


    /**
     * If the library cannot be found, class initialisation fails with UnsatisfiedLinkError and no
     * member of NT is usable.
     */
    static
    {
        System.loadLibrary("msntsvcv8");
    }

    //=================================================================================================
    // Methods for installer
    //=================================================================================================

    public static native boolean installCheck(int iCode);
    public static native String svcInstall(String iName, String dName, String sCmdLine, boolean bInteract, boolean bAutoStart);
    public static native String svcUninstall(String iName);
    public static native boolean svcSetDescription(String iName, String sDescription);
    


    //=================================================================================================
    // Methods for running during the service
    //=================================================================================================

    public static native int svcStatus(String iName);
    public static native boolean svcRun(String iName);
    public static native void println(String sMsg);
    public static native boolean svcStart(String iName);
    private static native boolean svcSendStop(String iName);

    /**
     * Returns false at once if the stop request is rejected. Otherwise it sleeps 500 ms between
     * status checks until STOPPED or the deadline; 300000 ms allows about 600 checks. It always
     * sleeps once before the first check, and a timeout also returns false.
     */
    public static boolean svcStop(String iName, long iTimeout_ms)
    {
        if (!svcSendStop(iName))
            return false;

        long iToWhen = System.currentTimeMillis() + iTimeout_ms;
        do
        {
            if (System.currentTimeMillis() >= iToWhen)
                return false;

            try{Thread.sleep(500);}catch(Exception e){}
        }
        while(svcStatus(iName) != NT.STOPPED);

        return true;
    }

    /**
     * The command-line arguments are ignored and null is always returned after Boot.start(true).
     */
    public static String startService(String sCmdLine[])
    {
        Boot.start(true);
        return null;
    }
    public static void stopService()
    {
        Boot.stop();
    }
    public static void log(String s)
    {
        
    }
}

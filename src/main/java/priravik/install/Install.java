package priravik.install;

import comx.pelvetro.win32.Win32;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import priravik.nt.NT;

public class Install
{
    public static final File    SERVICEADDR_FILE    = new File(exeDir(), "service.addr");
    private static final File   INSTALLID_FILE      = new File(exeDir(), "service.id");
    private static String       g_installId         = getInstallId();
    
    public static void main(String args[])
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        String cmd = null;
        
        if (args.length > 0 && args[0] != null)
        {
            cmd = args[0].toLowerCase();
            if (cmd.startsWith("-") || cmd.startsWith("/"))
            {
                cmd = cmd.substring(1);
            }
        }

        String sResDir = System.getProperty("jexepack.resdir");
        if (cmd == null && sResDir != null)
        {
            // if uninstall.txt exists in the resource directory then it's time to uninstall
            if (new File(sResDir, "uninstall.txt").exists())
            {
                cmd = "uninstall";
            }
        }

        if ("uninstall".equals(cmd))
        {
            uninstallService();
        }
        else if ("show".equals(cmd))
        {
            int iStatus = NT.svcStatus(getIName());
            if (iStatus != NT.STOPPED && iStatus != NT.UNKNOWN)
            {
                if (!showService(60 * 1000))
                {
                    JOptionPane.showMessageDialog(null, "The Pelvetro MyConnection Server service does not appear to have bound to a port, or is not responding. Please try stopping and starting and starting the service in the Services panel.",
                                                  "MyConnection Server Service", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            else
            {
                JOptionPane.showMessageDialog(null, "The Pelvetro MyConnection Server service is not currently running. You can start it from the Services panel.",
                                              "MyConnection Server Service", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else
        {
            int iStatus = NT.svcStatus(getIName());

            String sError = null;
            if (iStatus <= 0)
            {
                // Only install if not already installed
                sError = Install.installService();
            }
            if (iStatus != NT.RUNNING)
            {
                SERVICEADDR_FILE.delete();
            }
            if (sError != null)
            {
                JOptionPane.showMessageDialog(null, "The service could not be installed. Error: " + sError + "\r\n" +
                                              "You can run MyConnection Server as a desktop application by running it from the Start menu. Alternatively, please try reinstalling MyConnection Server.",
                                              "MyConnection Server Service", JOptionPane.ERROR_MESSAGE);
            }
            else if (!runService())
            {
                JOptionPane.showMessageDialog(null, "The service was installed but could not be started. Please try manually running the Pelvetro MyConnection Server service from the Services panel, or simply reboot your computer",
                                              "MyConnection Server Service", JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                showService(60 * 1000);
            }
        }
    }

    public static String installService()
    {
        String iName = getIName();        
        
        String sRet = NT.svcInstall(iName, 
                                    "Pelvetro MyConnection Server (#" + g_installId + ")",
                                    new File(exeDir(), "msserver.exe").toString(),
                                    false, true);
        
        System.out.println("Service install "+(sRet == null?"OK":"FAILED: " + sRet));
        
        if (sRet == null)
        {
            NT.svcSetDescription(iName, 
                    "Pelvetro MyConnection Server accurately measures connection throughput and "+
                    "quality, analyzes network route performance and efficiency, and quickly identifies "+
                    "last mile problems.");
        }
        
        return sRet;
    }
    
    public static String uninstallService()
    {
        String iName = getIName();        
        
        // Stop the service, waiting up to 5 mins for it to stop.
        NT.svcStop(iName, 5 * 60 * 1000);
        String sRet = NT.svcUninstall(iName);
        System.out.println("Service uninstall "+(sRet == null?"OK":"FAILED: " + sRet));
        return sRet;
    }
    
    private static boolean runService()
    {
        String iName = getIName();        
        if (NT.svcStatus(iName) >= NT.START_PENDING)
            return true;
        
        if (!NT.svcStart(iName))
        {
            // If the start failed, wait a little and try once more
            try{Thread.sleep(5000);}catch(Exception e){}
            NT.svcStart(iName);
        }
        
        if (NT.svcStatus(iName) >= NT.START_PENDING)
            return true;
        
        return false;
    }
    
    public static boolean showService(long iMS)
    {
        // Get the service url from the service address file, waiting for it to appear
        String sURL = readFileLine(SERVICEADDR_FILE);
        long iToWhen = System.currentTimeMillis() + iMS;
        
        for(;sURL == null && System.currentTimeMillis() < iToWhen; sURL = readFileLine(SERVICEADDR_FILE))
        {
            try{Thread.sleep(500);}catch(Exception e){}
        }
        
        if (sURL != null)
        {
            if (!sURL.startsWith("http://"))
                sURL = "http://" + sURL;
            
            if (!sURL.endsWith("/"))
                sURL += "/";
            
            // if we got "http://0.0.0.0:8001/" for example, we need to replace 0.0.0.0 with 127.0.0.1
            if (sURL.startsWith("http://0.0.0.0"))
                sURL = "http://127.0.0.1" + sURL.substring(14);
                
            Win32.ShellOpen(sURL);
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    private static File exeDir()
    {
        String sExe = System.getProperty("jexepack.exe");
        File fDir = sExe == null?null:new File(sExe).getParentFile();
        return fDir == null?new File("."):fDir;
    }
    public static String getInstallId()
    {
        String sInstallId = readFileLine(INSTALLID_FILE);
        if (sInstallId == null)
        {
            sInstallId = Integer.toString(Math.abs(new Random().nextInt()), 16);
            writeFileLine(INSTALLID_FILE, sInstallId);
        }
        return sInstallId;
    }
    public static String getIName()
    {
        return "MyConnectionServer-" + g_installId;
    }
    private static String readFileLine(File fFile)
    {
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fFile)));
            return reader.readLine();
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            try{reader.close();}catch(Exception e){}
        }
    }

    private static boolean writeFileLine(File fFile, String sLine)
    {
        FileWriter writer = null;
        try
        {
            writer = new FileWriter(fFile);
            writer.write(sLine + "\r\n");
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
            try{writer.close();}catch(Exception e){}
        }
    }
}

/*
 * Runs a background loop that reports this satellite's status to a central host over HTTP and
 * applies what the host replies: configuration options, the set of required plugins, and uninstall
 * requests. start launches a thread whose run method starts every plugin, then repeatedly checks
 * in, restarts the server if it is stopped, and sleeps. A check-in posts the id, plugin status,
 * bind address and config substitutions, then reads key=value reply lines and passes "options" to
 * setOptions and "plugins" to setPlugins. m_options holds the last applied options and backs the
 * getOption overloads; stop shuts plugins and the server down before ending the thread.
 */
package priravik.satellite;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.OS;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import priravik.server.Boot;
import priravik.server.IPlugin;
import priravik.server.KeyValueLine;
import priravik.server.PriraVik;
import priravik.server.Plugins;
import priravik.server.Util;

public class SatelliteServerThread implements Runnable
{
  /**
   * Both values are read once, at construction, from Boot's satellite options, falling back to the
   * given defaults when that object or the key is missing.
   */
  private String m_host = getSignedOption("host","localhost");
  private String m_id = getSignedOption("ssid","X");
  /**
   * Starts empty, so the first options reply with at least one key counts as a change.
   */
  private Hashtable m_options = new Hashtable();
  private Thread   m_thread;
  /**
   * Cleared by stop; run checks it once per pass, so the loop ends after the current sleep is
   * interrupted.
   */
  private boolean  m_bRun;
  /**
   * Stays false until a check-in finishes without an exception; getStatus uses it to choose
   * between "Initializing" and "No Plugins Installed".
   */
  private boolean  m_bSetPlugins;
  
  public void start()
  {
    // stop also shuts down all plugins and the server; run starts the plugins again on the new
    // thread.
    stop();  // Just to make sure existing thread goes away
    
    m_bRun=true;
    m_thread = new Thread(this,"MCS-SatelliteServer");
    m_thread.start(); 
  }
  
  public void stop()
  {
    m_bRun=false;
    // The interrupt wakes run from its sleep so it sees m_bRun false; the catch covers the first
    // start, when m_thread is still null.
    try{ m_thread.interrupt(); }catch(Exception e) {}
    
    // Shutdown all plugins
    IPlugin[] plugins = Boot.getPlugins().getPlugins();
    for(int i=0;plugins!=null&&i<plugins.length;i++)
      plugins[i].doShutdown();
        
    // Stop the server if it is running
    long tmStop = System.currentTimeMillis();
    PriraVik ms = Boot.getServer();
    if(ms!=null)
      ms.stop();

    // Wait up to 3 seconds while the thread is still set
    while(m_thread!=null&&System.currentTimeMillis()<tmStop+3000)
      { try{ Thread.sleep(50); }catch(Exception e){} }
    if(m_thread!=null)
      try{ m_thread.stop(); }catch(Exception e){}
    m_thread=null;
  }
  
  public void run()
  {
    m_bSetPlugins=false;
    
    // Startup all plugins
    IPlugin[] plugins = Boot.getPlugins().getPlugins();
    for(int i=0;plugins!=null&&i<plugins.length;i++)
      plugins[i].doStartup();
    
    while(m_bRun)
    {
      // doCheckIn returns true only when new options were applied, so a check-in that failed or
      // changed nothing takes the 60-second sleep below.
      boolean bError = !doCheckIn();
      
      // Start the server if it is at run level 0
      PriraVik ms = Boot.getServer();
      if(ms!=null&&ms.getRunLevel()==PriraVik.RL_STOPPED)
        ms.start();
      
      // stop and updateStatus interrupt this sleep, which makes the next pass start at once.
      try{ Thread.sleep(bError?1000*60:1000*10); }catch(Exception e){}
    }
  }
    
  public String getOption(String sKey,String sDefault)
  {
    String sValue = (String)m_options.get(sKey);
    return sValue==null?sDefault:sValue;  
  }
  /**
   * A missing or non-numeric value such as "10s" returns iDefault, because parseInt throws and the
   * exception is swallowed.
   */
  public int getOption(String sKey,int iDefault)
  {
    int iValue = iDefault;
    try{ iValue = Integer.parseInt((String)m_options.get(sKey)); }
    catch(Exception e) { }
    return iValue;
  }
  
  public boolean getOption(String sKey,boolean bDefault)
  { 
    // Only the exact string "yes" gives true, so "Yes" or "true" give false; a missing key maps
    // the default to "yes" or "no" so it comes back unchanged.
    return "yes".equals(getOption(sKey,bDefault?"yes":"no")); 
  }
  
  /**
   * Reads Boot's satellite options rather than m_options, which is why the field initializers can
   * use it before any check-in.
   */
  private String getSignedOption(String sKey,String sDefault)
  {
    SatelliteServerOptions sso = Boot.getSatelliteOptions();
    return sso==null?sDefault:sso.getOption(sKey,sDefault);
  }
  
  /**
   * Logs and returns null on any failure, so callers must check for null; sPage is appended to the
   * satellite path without encoding.
   */
  public byte[] getUrl(String sPage)
  {
    byte[] aBytes = null;
    try
    {
      String sURL = "http://"+m_host+"/myspeed/satellite/"+sPage;
      aBytes = Util.readStreamToEnd(new URL(sURL).openStream());
    }
    catch(Exception e)
    {
      Boot.appLog("Error downloading URL: /"+sPage+": "+e.toString());
    }
    return aBytes;
  }
  
  /**
   * Checks both directions: each new key must map to an equal old value, and each old key must
   * still be present. Example: old {a=1,b=2}, new {a=1}; a matches and is removed, vKeys keeps
   * [b], so the result is true.
   */
  private boolean haveOptionsChanged(Hashtable options)
  {
    if(m_options==null)
      return true;
    
    // Compile a list of all of the old keys
    Vector vKeys = new Vector();
    Enumeration e1 = m_options.keys();
    while(e1.hasMoreElements())
      vKeys.addElement(e1.nextElement());
    
    // If all of the new keys do not exist in the old, or if 
    // the values do not match the old, then it changed
    Enumeration e2 = options.keys();
    while(e2.hasMoreElements())
    {
      String sKey = (String)e2.nextElement();
      // A key missing from m_options compares against null, which is never equal, so an added key
      // counts as a change.
      if(!options.get(sKey).equals(m_options.get(sKey)))
        return true;
      // Removing each matched key leaves only the keys the new table dropped.
      vKeys.remove(sKey);
    }
    
    // If all of the old keys were not exhausted above, then some keys were removed
    if(vKeys.size()>0)
      return true;

    return false;
  }
  
  /**
   * Replaces m_options with the whole new table, hands it to the server as its config and
   * reconfigures it; a null or unchanged table does nothing and returns false.
   */
  private boolean setOptions(Hashtable options)
  {
    boolean bChanged = false;
    if(options!=null&&haveOptionsChanged(options))
    {
      bChanged = true;
      m_options = options;
      PriraVik ms = Boot.getServer();
      if(ms!=null)
      {
        ms.setConfig(new KeyValueLine(options));
        ms.reconfigure();
      }
    }
    return bChanged;
  }
  /**
   * Builds one "<short name> Running" line per plugin and strips trailing newlines, so plugins A
   * and B give "A Running\nB Running".
   */
  private String getStatus()
  {
    StringBuffer sb = null;
    IPlugin plugins[] = Boot.getPlugins().getPlugins();

    if(plugins != null && plugins.length != 0)
    {
      sb = new StringBuffer();
      for(int i=0;plugins!=null&&i<plugins.length;i++)
      {
        String sStatus = plugins[i].getShortDisplayName()+" Running"; 
        if(sStatus != null)
        {
          if(!sStatus.endsWith("\n"))
            sStatus += "\n";
          sb.append(sStatus);
        }
      }
      String sTemp = sb.toString();
      while(sTemp.endsWith("\n"))
        sTemp = sTemp.substring(0,sTemp.length()-1);
      return sTemp;
    }
    return m_bSetPlugins?"No Plugins Installed":"Initializing";
  }
  
  /**
   * Wakes the run loop so the host receives the new status without waiting for the sleep to end.
   */
  public void updateStatus()
  {
    try{ m_thread.interrupt(); }catch(Exception e) {}
  }
  
  private boolean doCheckIn()
  {
    boolean bChanged = false;
    DataInputStream is = null;
    try
    {
      String sURL = "http://"+m_host+"/myspeed/satellite/checkin?ssid="+m_id;
      URLConnection conn = (new URL(sURL)).openConnection();
      // setDoOutput must be set before getOutputStream is called.
      conn.setDoOutput(true);
      conn.setDoInput(true);
      OutputStream os = conn.getOutputStream();
      
      // Build the server URL to send in a message
      PriraVik ms = Boot.getServer();
      String sServerURL = ms==null?null:ms.getBindAddress();
      int iPort = ms==null?-1:ms.getBindPort();
      // Port 80 and non-positive ports are left off; a bind address h with port 8080 gives
      // "h:8080".
      if(sServerURL!=null&&iPort>0&&iPort!=80)
        sServerURL += ":"+iPort;
      
      // Build a posting message containing the keyword=value message
      // The status and serverurl values are encoded
      StringBuffer sb = new StringBuffer();
      sb.append("ssid="+m_id);
      // Each encoded value is sent with a leading backslash, and a missing server URL is sent as
      // "-".
      sb.append("&status=\\"+Util.enc(getStatus()));
      sb.append("&serverurl=\\"+Util.enc(sServerURL==null?"-":sServerURL));
      Hashtable ht = ms==null?null:ms.getConfigSubstitutions();
      Enumeration e = ht==null?null:ht.keys();
      while(e!=null&&e.hasMoreElements())
      {
        String sKey = (String)e.nextElement();
        // Each config substitution becomes its own field, with the string form of its value
        // encoded the same way.
        sb.append("&"+sKey+"=\\"+Util.enc(ht.get(sKey)+""));
      }
      os.write(sb.toString().getBytes());
      
      is = new DataInputStream(conn.getInputStream());
      
      // Parse any response from the server
      Hashtable htReply = new Hashtable();
      // Reads to end of stream: "uninstall" runs doUninstall and parsing continues; other lines
      // split at the first '=', lines with no key before it are skipped, and a later duplicate key
      // overwrites an earlier one.
      while(true)
      {
        String sLine = is.readLine();
        if(sLine==null)
          break;
        if("uninstall".equals(sLine))
        {
          System.out.println("Server requested uninstall");
          doUninstall();
          continue;
        }
        int iEq = sLine.indexOf('=');
        if(iEq > 0)
          htReply.put(sLine.substring(0,iEq),sLine.substring(iEq+1));
      }
      try{ is.close(); }catch(Exception eClose){}
      
      String sOptions = (String)htReply.get("options");
      if(sOptions!=null)
      {
        // The options value is decoded, then split into lines at CR/LF and into pairs at '='.
        sOptions = Util.dec(sOptions);
        if(sOptions!=null)
          bChanged |= setOptions(Util.stringToHashTable(sOptions,"\r\n","="));
      }
      
      String sPlugins = (String)htReply.get("plugins");
      if(sPlugins!=null)
        setPlugins(sPlugins);
      
      // Set only after the whole reply is handled, so an exception leaves getStatus reporting
      // "Initializing".
      m_bSetPlugins=true;
    }
    catch(Exception e)
    {
      Boot.appLog("Error checking in to server: "+e); 
      e.printStackTrace();
    }
    finally
    {
      // Close the socket
      try{ is.close(); }catch(Exception unused){}
    }
    
    return bChanged;
  }
  
  /**
   * On Windows launches the installer from the exe directory with -delete and ignores launch
   * errors; elsewhere calls Boot.shutdown.
   */
  public static void doUninstall()
  {
    if(OS.isWindows())
    {
      try
      {
        Runtime.getRuntime().exec(new String[]{ (new File(Boot.exeDir(),"mcsssinstall.exe")).toString(),"-delete" });
      }
      catch(Exception e) {}
    }
    else
    {
      Boot.shutdown();
    }      
  }
  
  /**
   * Takes tab- or comma-separated name=hash entries such as "a=h1,b=h2": installs missing plugins,
   * refreshes those whose hash differs, and deletes installed plugins not listed. Returns true if
   * anything was installed or deleted.
   */
  public boolean setPlugins(String sPlugins)
  {
    boolean bChanged = false;
    Plugins plugins = Boot.getPlugins();
    
    // Parse all of the plugins required by the server
    StringTokenizer st = new StringTokenizer(sPlugins,"\t,");
    String[] requiredPlugins = new String[st.countTokens()];
    String[] hashes = new String[st.countTokens()];
    for(int i=0;i<requiredPlugins.length;i++)
    {
      String sReq = st.nextToken();
      int iEq = sReq.indexOf('=');
      // An entry without '=' or starting with '=' leaves null slots, which are skipped below, so
      // that plugin counts as not required.
      if(iEq > 0)
      {
        requiredPlugins[i] = sReq.substring(0,iEq);
        hashes[i] = sReq.substring(iEq+1);
      }
    }
    
    // Scan through the required plugins and add any that are missing or those that have changed hashes
    for(int i=0;i<requiredPlugins.length;i++)
    {
      if(requiredPlugins[i] != null && !"".equals(requiredPlugins[i]))
      {
        IPlugin plugin =  plugins.getPlugin(requiredPlugins[i]);
        if(plugin == null || !hashes[i].equals(plugin.getHash()))
        {
          // The old copy is deleted first and all plugins are reloaded after each refresh, so the
          // lookup below sees the new one.
          plugins.deletePlugin(requiredPlugins[i]); 
          addPlugin(requiredPlugins[i],hashes[i]);      // This function will download the plugin if its not there
          Boot.getPlugins().reloadPlugins(true);        // Full reload of all plugins
          plugin = plugins.getPlugin(requiredPlugins[i]);
          bChanged=true;
          if(plugin == null)
            Boot.appLog("Refreshed plugin: failure, plugin="+requiredPlugins[i]);
          else Boot.appLog("Refreshed plugin: success, plugin="+plugin.getName()+", hash="+plugin.getHash());
        }
      }
    }
    
    // Scan through the installed plugins and remove anything that is not required by the server
    IPlugin[] installedPlugins = plugins.getPlugins();
    // Any installed plugin whose name matches no required entry is deleted.
    for(int i=0;i<installedPlugins.length;i++)
    {
      boolean bFound=false;
      String sName = installedPlugins[i].getName();
      for(int j=0;j<requiredPlugins.length;j++)
        if(sName.equals(requiredPlugins[j]))
        {
          bFound=true;
          break;
        }
      if(!bFound)
      {
        plugins.deletePlugin(sName);
        bChanged=true;
      }
    }
    return bChanged;
  }
  
  private void addPlugin(String sPlugin,String sHash)
  {
    File fPluginJar = new File(Boot.pluginsDir(),sPlugin+".mcsplugin");
    // An existing jar is kept and never downloaded again here.
    if(!fPluginJar.exists())
      downloadPlugin(sPlugin,sHash,fPluginJar);
    
    if(!fPluginJar.exists())
    {
      Boot.appLog("ERROR: Cannot add plugin: "+sPlugin+" (#"+sHash+") - could not download the Jar file");
    }
  }
  
  private void downloadPlugin(String sPlugin,String sHash,File fPluginJar)
  {
    byte[] aBytes = getUrl("plugin?plugin="+sPlugin);
    // Bytes are written only when their SHA digest, as returned by SHA.compute, equals sHash;
    // otherwise nothing is written and addPlugin logs the failure.
    if(aBytes!=null && sHash.equals(SHA.compute(aBytes)))  // only the file whose hash the server named
    {
        // mkdirs creates the jar's path including its last element as a directory, and delete
        // removes that empty last directory, leaving the parent directories for the write.
        fPluginJar.mkdirs();
        fPluginJar.delete();
        
        FileOutputStream fos = null;
        try
        {
          Boot.appLog("downloadPlugin "+sPlugin);
          fos = new FileOutputStream(fPluginJar);
          fos.write(aBytes);
        }
        catch(Exception e)
        {
          Boot.appLog("Error writing plugin file: "+fPluginJar+": "+e.toString());
        }
        finally
        {
          // fos is null if opening failed; the catch absorbs that.
          try{ fos.close(); }catch(Exception e2){}
        }
    }
  }
}

package priravik.server;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>
 * This class represents the collection of plugins running in the current server.  
 * It is possible to restart individual plugins without restarting the server.
 * </p>
 */
public class Plugins implements Runnable
{
    /** pass this with a plugin when updating so that all plugins will be updated. */
    public static final int MONITOR_PLUGINS = -99;
    
    private IPlugin[] m_plugins;
    private PluginClassLoader m_loader;
    private Thread m_tPluginsWatcher;
    private boolean m_bRun;
    private long m_lLastMod;
    
    
    public Plugins()
    {
        m_plugins = new IPlugin[0];
        m_lLastMod = 0;
    }
    
    
    /**
     * <p>
     * Initializes the object.  This method loads all plugins found in the plugins
     * folder after uncompressing them if necessary, then starts a thread that 
     * constantly checks the plugins folder for new plugins.  If any are found,
     * they are loaded.
     * </p>
     */
    public void init()
    {
        m_loader = new PluginClassLoader();
        reloadPlugins(false);
        m_lLastMod = System.currentTimeMillis();

        //if the license covers every licensable plugin, enable them all
        int nEnabledPlugins = Boot.getLicenseNumPlugins();
        int[] plugsOnly = Boot.getAllLicensablePlugins();
        if(nEnabledPlugins >= plugsOnly.length)
        {
            GlobalSettings gs = Boot.getGlobalSettings(true);
            gs.setEnabledPlugins(plugsOnly);
            gs.save(null, null, null);
        }
        
        updateEnabledPlugins();
        m_bRun = true;
        m_tPluginsWatcher = new Thread(this, "MSS-PluginsWatcher");
        m_tPluginsWatcher.setPriority(Thread.MIN_PRIORITY);
        m_tPluginsWatcher.start();
    }
    
    
    /**
     * <p>
     * This method looks at the list of plugins.  If they have been enabled or
     * disabled they are started or stopped as appropriate.
     * </p>
     */
    public synchronized void updateEnabledPlugins()
    {
        for(int i = 0; m_plugins != null && i < m_plugins.length; i++)
        {
            if(m_plugins[i] != null && m_plugins[i].isEnabled() && !m_plugins[i].isLoaded())
            {
                m_plugins[i].doStartup();
                PriraVik server = Boot.getServer();
                if(server != null && server.getRunLevel() != PriraVik.RL_STOPPED)
                    m_plugins[i].startServer();
            }
            else if(m_plugins[i] != null && !m_plugins[i].isEnabled() && m_plugins[i].isLoaded())
            {
                m_plugins[i].doShutdown();
            }
        }
    }

    
    /** @return the last time any plugin was changed. */
    public long getLastModTime()
    {
        return m_lLastMod;
    }
    
    
    /** this method is called to (re)load the plugins during the run() method */
    public synchronized void reloadPlugins(boolean alreadyStarted)
    {
        boolean changed = false;
        File plugDir = Boot.pluginsDir();
        String[] files = plugDir.list();
        Vector added = new Vector();
        for(int i = 0; files != null && i < files.length; i++)
        {
            files[i] = files[i].toLowerCase();
            if(files[i].endsWith(".mcsplugin"))
            {
                //2222.mcsplugin
                String name = files[i].substring(0, files[i].length() - 10);
                added.addElement(name);
                long lastMod = (new File(plugDir, files[i])).lastModified();
                long lastEx = INI.getPluginFileModTime(name);
                boolean extracted = false;
                if(lastEx != lastMod || !getPluginStorageDir(name).exists())
                {
                    int priority = Thread.currentThread().getPriority();
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    extractPlugin(name);
                    Thread.currentThread().setPriority(priority);
                    extracted = true;
                }
                changed |= loadPlugin(name, extracted);
            }
        }
        
        //Delete any other plugins that existed before but don't anymore.
        for(int i = 0; i < m_plugins.length; i++)
        {
            String name = m_plugins[i].getName();
            if(added.indexOf(name) < 0 && deletePluginDir(name))
            {
                i--;
                changed = true;
            }
        }
        if(changed)
        {
            Boot.updatedPlugins();//tell the world that plugins have changed.
            m_lLastMod = System.currentTimeMillis();
        }
    }
    
    
    /** @return true if the module was loaded, false if not */
    private synchronized boolean loadPlugin(String name, boolean extracted)
    {
        try
        {
            if(!extracted && getPlugin(name) != null)
                return false;
            unloadPlugin(name);
            Class pluginClass = m_loader.loadClass
                ("mssplugins." + name + "." + name);
            IPlugin plugin = (IPlugin) pluginClass.newInstance();
            IPlugin[] arRet = new IPlugin[m_plugins.length + 1];
            System.arraycopy(m_plugins, 0, arRet, 0, m_plugins.length);
            arRet[m_plugins.length] = plugin;
            m_plugins = arRet;
            plugin.doStartup();
            
            PriraVik server = Boot.getServer();
            if(server != null && server.getRunLevel() != PriraVik.RL_STOPPED)
            {
                plugin.startServer();
            }
            Boot.appLog("Loaded plugin '" + name + "'", true);
            return true;
        }
        catch(Exception e)
        {
            Boot.appLog("ERROR: Could not load plugin '" + name + "': " + e.toString());
        }
        return false;
    }
    
    
    /** @return true if it was unloaded, or false if not (or if it wasn't there). */
    private boolean unloadPlugin(String name)
    {
        boolean ret = false;
        for(int i = 0; i < m_plugins.length; i++)
        {
            if(m_plugins[i].getName().equals(name))
            {
                m_plugins[i].shutdown();
                m_plugins[i].onDestroy();

                //remove it from the list
                IPlugin[] arRet = new IPlugin[m_plugins.length - 1];
                if(i > 0)
                    System.arraycopy(m_plugins, 0, arRet, 0, i);
                if(i < arRet.length)
                    System.arraycopy(m_plugins, i + 1, arRet, i, arRet.length - i);
                m_plugins = arRet;
                Boot.appLog("Shut down plugin '" + name + "': success");
                ret = true;
            }
        }
        return ret;
    }
    
    
    /**
     * <p>
     * utility method for plugins to get storage directory 
     * ex: getPluginStorageDir("2222")
     * </p>
     * @param pluginName
     * @return the plugin storage directory
     */
    public static File getPluginStorageDir(String pluginName)
    {
        return new File(Boot.pluginsDir(), pluginName);
    }
    
    
    /**
      * <p>
      * Extracts the given plugin (module) to the plugins directory in question.
      * Any existing plugin directory is unloaded and deleted first.
      * </p>
      * @param pluginName - to extract (ex "2222")
      * @return true if successful, or false if not.
      */
     private boolean extractPlugin(String pluginName)
     {
         ZipFile zip = null;
         try
         {
             deletePluginDir(pluginName);
             File plugzipFile = new File(Boot.pluginsDir(), pluginName + ".mcsplugin");
             zip = new ZipFile(plugzipFile);
             boolean ret = true;
             File storDir = getPluginStorageDir(pluginName);
             storDir.mkdirs();

             for(Enumeration en = zip.entries(); en.hasMoreElements();)
             {
                 ZipEntry e = (ZipEntry) en.nextElement();
                 ret &= Util.extractZip(zip, e, storDir);
             }
             if(ret)
                 INI.setPluginFileModTime(pluginName, plugzipFile.lastModified());
             Boot.appLog("Installed plugin '" + pluginName + "': " + (ret ? "success" : "failure"));            

             return ret;
         }
         catch(Exception e)
         {
             Boot.appLog("Error extracting plugin '" + pluginName + "': " + e.toString());
         }
         finally
         {
             try{zip.close();}catch(Exception e){}
         }
         return false;
     }
    
     
    /**
     * <p>
     * Unloads the given plugin and attempts to delete its directory and
     * everything in it.
     * </p>
     * @param pluginName (ex "2222")
     * @return - true if the dir doesn't exist before or after the call.
     */
    private boolean deletePluginDir(String pluginName)
    {
        unloadPlugin(pluginName);
        File storDir = getPluginStorageDir(pluginName);
        if(storDir.exists() && !Util.deleteDir(storDir))
            return false;
        return true;
    }
    
     
    /**
     * <p>
     * Deletes the given plugin file, ex, "2222.mcsplugin" from the plugins folder.
     * This does not purge the files, nor does it shut it down.  This method may
     * return true if the plugin didn't exist in the first place.
     * </p>
     * @param pluginName - ex "2222"
     * @return true if it was deleted or didn't exist, false if it couldn't
     */
    public boolean deletePlugin(String pluginName)
    {
        File f = new File(Boot.pluginsDir(), pluginName + ".mcsplugin");
        if(f.exists() && !f.delete())
            return false;
        return true;
    }
    
    
    /**
     * <p>
     * Returns the plugin with the given internal name
     * </p>
     * @param plugin of the form "2222", an internal name (without the .mcsplugin), not a real name
     * @return the plugin, or null if no match.
     */
    public IPlugin getPlugin(String plugin)
    {
        IPlugin ret = null;
        for(int i = 0; m_plugins != null && i < m_plugins.length; i++)
        {
            if(m_plugins[i].getName().equals(plugin))
            {
                ret = m_plugins[i];
                break;
            }
        }
        return ret;
    }
    
    
    /**
     * <p>
     * @param databaseIid - the plugin's database mask
     * @return the plugin, or null if no match.
     */
    public IPlugin getPlugin(short databaseIid)
    {
        IPlugin ret = null;
        for(int i = 0; m_plugins != null && i < m_plugins.length; i++)
        {
            if(m_plugins[i].getDatabaseMask() == databaseIid)
            {
                ret = m_plugins[i];
                break;
            }
        }
        return ret;
    }


    /**
     * <p>
     * Returns a field in the form of plugin_fieldname or plugin.fieldname
     * @param ikv - of the form 2.d, 2_upload or 2.upload
     * @return the field with the given name.
     */
    public DatabaseField getPluginField(String ikv)
    {
        int nIndex = (ikv == null ? -1 : ikv.indexOf('.'));
        nIndex = (ikv == null || nIndex >= 0 ? nIndex : ikv.indexOf('_'));
        if(nIndex > 0)
        {
            String pluginName = ikv.substring(0, nIndex);
            String fieldName = ikv.substring(nIndex + 1);
            IPlugin plug = getPlugin(pluginName);
            DatabaseField[] fs = 
                (plug == null ? null : plug.getAllDatabaseFields());
            for(int i = 0; fs != null && i < fs.length; i++)
            {
                if(fs[i].iname.equals(fieldName))
                    return fs[i];
            }
        }
        return null;
    }

    
    /**
     * @return an array of 0 or more plugins, depending on how many are loaded.
     */
    public IPlugin[] getPlugins()
    {
        return m_plugins;
    }
    
    
    //scans the plugins folder if possible, looking for any new plugins.  It
    //loads them if it can.  It only scans once every 10s.
    public void run()
    {
        while(m_bRun)
        {
            try
            {
                Thread.sleep(10000);
            }catch(InterruptedException ex){}
            if(m_bRun)
                reloadPlugins(true);
        }
        m_tPluginsWatcher = null;//make sure this is null when it isn't running anymore
    }
}

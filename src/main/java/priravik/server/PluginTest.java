package priravik.server;

import java.io.File;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * <p>
 * This class represents a table entry, or database entry.
 * </p>
 */
public class PluginTest implements Runnable
{
    private static DictionaryFile g_alternateFieldIds = new DictionaryFile(new File(Boot.storageDir(), "alternateids.db"));


    //--- from net
    private long  m_lTime;
    private String  m_ip;           //may be null
    private String  m_testto;       //may be null
    private String  m_sid;          //may be null
    private String  m_instanceId;   //rta.instanceid sid value
    private int     m_nTestSpecId;
    private boolean m_bRunTriggers; //true if triggers should be run
    private String  m_netRawData;   //may be null
    private KeyValueLine m_netKV;
     
    
    //--- corresponding to an entry in the plugin file
    private MasterFileRecord m_master;    
    private String   m_fileLine;    
    private Database m_source;


    //--- shortcuts available once saved
    private long  m_lRecordId;
    private int   m_nServerId;


    
    
    /**
     * <p>
     * Creates a new instance of the plugin test from a string sent over the 
     * Internet or to/from another main server.
     * @param defaultTime - utctime to use unless the line specifies otherwise
     * @param ip - ip address of the tester
     * @param testto - testto to use (may be null)
     * @param line - to parse
     * @param rawData - to save (may be null)
     * @param doTriggers - true if content triggers should be run during save
     * @return a new instance, or null if none could be parsed.
     */
    public static PluginTest fromNetString(long defaultTime, String ip, 
                    String testto, KeyValueLine line, String rawData, 
                    boolean doTriggers)
    {
        long lTime = line.get("utctime", defaultTime);
        String sid = line.get("sid");
        String packedSid = mapSID(sid);
        String instanceId = line.get("sid_x");
        if(!isInstanceIdValid(instanceId))
            instanceId = sid;
        instanceId = 
            (instanceId == null || !instanceId.startsWith("rta.") ?
                    null : instanceId.substring(4));
        int nTestSpecId = (int) line.get("testspecid", 0L);
        String pluginName = line.get("plugin", (line.get("d") == null ? null : "speed"));
        PluginTest test = (pluginName == null ? null :
           new PluginTest(lTime, ip, testto, packedSid, instanceId, nTestSpecId, 
            pluginName, line, rawData, doTriggers));
        test = (test == null || !test.isOK() ? null : test);
        return test;
    }

    
    /**
     * <p>
     * Creates a new plugin test from the given plugin and set of name/value
     * pairs.  This is the constructor available only to fromNetString().
     * @param lTime - time of the test
     * @param ip - ip address of the tester
     * @param testto - test target
     * @param sid - source id
     * @param instanceId - test rta instanceId
     * @param nTestSpecId - test spec id
     * @param pluginName - name of a plugin to find (required)
     * @param kv - with additional params to save later
     * @param rawData - to send to DatabaseForwardResults
     * @param doTriggers - if true, run any triggers
     */
    private PluginTest(long lTime, String ip, String testto, 
                String sid, String instanceId,
                int nTestSpecId, String pluginName, KeyValueLine kv,
                String rawData, boolean doTriggers)
    {
        m_lTime = lTime;
        m_ip = ip;
        m_testto = testto;
        m_sid = sid;
        m_instanceId = instanceId;
        m_nTestSpecId = nTestSpecId;
        m_plugin = Boot.getPlugins().getPlugin(pluginName);
        m_netKV = kv;
        m_netRawData = rawData;
        m_bRunTriggers = doTriggers;
    }

    
    /** @return - true only if instanceId refers to a known agent instance. */
    private static boolean isInstanceIdValid(String instanceId)
    {
        boolean ret = false;
        if(instanceId != null && instanceId.startsWith("rta."))
        {
            AgentInstance ai = Boot.getAgentInstances(false).getInstance(instanceId.substring(4));
            if(ai != null)
                ret = true;
        }
        return ret;
    }
    
    
    /** @return an unpacked form of sid (if any gaps, etc must be filled in) */
    public static String mapSID(String sid)
    {
        sid = (sid == null ? "-" : sid);
        if(sid.startsWith("rta."))
        {
            String instId = sid.substring(4);
            AgentInstance ai = Boot.getAgentInstances(false).getInstance(instId);
            String rtaId = (ai == null ? null : ai.getRTAId());
            Agent a = (rtaId == null ? null : Boot.getAgents(false).getAgent(rtaId));
            sid = (ai == null || a == null ? "[Unknown RTA]" : 
                a.getFriendlyName() + "/" + ai.getFriendlyName());
        }
        return sid;
    }
    
    
    /**
     * <p>Creates a new instance of the plugin test from an entry retrieved from
     * a plugin file.
     * </p>
     * @param master - as from a MasterData
     * @param source - database the record was retrieved from
     * @return a new instance, or null if the line could not be read.
     */
    public static PluginTest fromMasterFileRecord(MasterFileRecord master, 
                        Database source)
    {
        IPlugin plugin =
            Boot.getPlugins().getPlugin(master.nPluginId);
        PluginFile pluginFile =
            (plugin == null ? null : source.getPluginFileFor(plugin.getName()));
        String fileLine = 
            (pluginFile == null ? null : 
                pluginFile.readLine(master.lTime, master.lIndex));
        return (fileLine == null || fileLine.length() == 0 ? null : 
               new PluginTest(master, source, fileLine));
    }
    
    
    /**
     * <p>
     * Creates a new plugin test from the given plugin and fileLine.
     * The creating method is responsible for verifying validity of the 
     * entry before sending it here.
     * </p>
     * @param master - as from a MasterData
     * @param source - database the record was retrieved from
     * @param fileLine - as read from a file
     */
    private PluginTest(MasterFileRecord master, Database source,
                String fileLine)
    {
        m_master = master;
        m_fileLine = fileLine;
        m_source = source;
    }
    
    
    /**
     * <p>
     * Returns the time from t=nnnn in m_fileLine - or m_lTime if there is none
     * </p>
     * @return the time used in the test.
     */
    public long getTime()
    {
        if(m_fileLine != null && m_fileLine.indexOf("t=") == 0)
        {
            int nEnd = m_fileLine.indexOf('\t');
            try
            {
                return Long.parseLong(m_fileLine.substring(2, 
                                    nEnd < 0 ? m_fileLine.length() : nEnd));
            }
            catch(Exception e){}
        }
        return m_lTime;
    }
    
    
    /**
     * <p>
     * This method returns the sid associated with this test - if any.
     * </p>
     * @return the associated source.
     */
    public String getSid()
    {
        if(m_sid == null && m_source != null)
        {
            MasterFileRecord master = getMasterFileRecord();
            if(master != null)
            {
                MasterFile mstr = m_source.getMasterFile();
                m_sid = mstr.getSid(master.nSid);
            }
        }
        return m_sid;
    }
    
    
    /**
     * <p>
     * Returns the MasterFile entry associated with this test.  This is so we
     * can get information such as the short ip data, ids, etc.
     * Get it the first time, then use the cached version.
     * </p>
     * @return the associated record
     */
    public MasterFileRecord getMasterFileRecord()
    {
        if(m_master == null && m_source != null)
        {
            long lRecordId = getRecordId();
            int nServerId = getServerId();
            if(lRecordId > 0)
                m_master = m_source.getMasterFile().getRecord(getTime(), lRecordId, nServerId);
        }
        return m_master;
    }


    /** @return the RecordId from the entry, or 0 if none exists */
    public long getRecordId()
    {
        if(m_lRecordId == 0L)
        {
            try{m_lRecordId = Long.parseLong(getFieldFromId("r"));}
            catch(Exception e){}
        }
        return m_lRecordId;
    }
    
    
    /** @return the ServerId from the entry, or 0 if none exists */
    public int getServerId()
    {
        if(m_nServerId == 0L)
        {
            try{m_nServerId = Integer.parseInt(getFieldFromId("s"));}
            catch(Exception e){}
        }
        return m_nServerId;
    }
    
    
    /**  @return the plugin that provided this test. */
    public IPlugin getPlugin()
    {
        if(m_plugin == null)
        {
            MasterFileRecord record = getMasterFileRecord();
            m_plugin = (record == null ? null : 
                Boot.getPlugins().getPlugin(record.nPluginId));
        }
        return m_plugin;
    }
    
    
    /** @return the given field from the test. */
    public String getField(String kv)
    {
        String ret = null;
        if(m_netKV != null)
            ret = m_netKV.get(kv);
        else
        {
            IPlugin plugin = getPlugin();
            int i = kv.indexOf('.');
            String fieldName = (i >= 0 ? kv.substring(i + 1) : kv);
            int nFieldId =
                (plugin == null ? -1 : plugin.getDatabaseFieldId(fieldName, false));
            ret = (nFieldId < 0 ? null : getFieldFromId("" + nFieldId));
            
            //This is for old database records and old field ids
            if(ret == null && g_alternateFieldIds != null)
            {
                nFieldId = -1;
                try
                {
                    nFieldId = g_alternateFieldIds.getKeyFor(kv);
                }
                catch(Exception e){}
                ret = (nFieldId < 0 ? null : getFieldFromId("" + nFieldId));
            }
        }
        return ret;
    }
    
    
    /**
     * <p>
     * This method returns true if the test can be used.  It's up to the 
     * calling method to save the test with some kind of master_Index, or not
     * save it if there isn't one.
     * </p>
     * @return true if a plugin was found for the test, false if it wasn't.
     */
    private boolean isOK()
    {
        return (m_plugin == null ? false : true);
    }
    
    
    /** stores partially completed master data for run() or save() */
    private long m_lSaveRecordId = 0;
    private int  m_nSaveServerId = 0;
    private long m_lSaveTestId = 0;
    
    
    /**
     * <p>
     * This method is called to create a ready-to-use master data to be
     * added after the test has been added to the plugin file.
     * </p>
     * @param files - to write the data to.
     * @param master_index - 32-bit integer that references the location in the 
     *  plugin file where the read was stored.
     * @param hostname - host name of the tester
     * @param testto - test target
     * @param isp - ISP name
     * @param countryCode - country code; "??" is used if shorter than 2 chars or null.
     * @return the pre-filled in master data ready to add to the master file.
     */
    private MasterFileRecord createMasterFileRecord(
                    Database files, int master_index, String hostname,
                    String testto, String isp, String countryCode)
    {
        short nPluginId = (m_plugin == null ? 0 : m_plugin.getDatabaseMask());
        MasterFileRecord ret = new MasterFileRecord();
        MasterFile masterData = files.getMasterFile();

        ret.lHighIP = 0;
        ret.lLowIP = 0xffff00000000L | IPToRIR.ipToNum(m_ip) & 0xffffffffL;// IPv4-mapped form
        ret.lRecordId = m_lSaveRecordId;
        ret.nServerId = m_nSaveServerId;
        ret.lTestId = m_lSaveTestId;
        ret.lTime = m_lTime;
        ret.nHostName = masterData.getNodeNameKey(hostname);
        ret.nTestTo = masterData.getTestToKey(testto);
        ret.lIndex = master_index;
        ret.nIsp = masterData.getIspNameKey(isp);
        ret.nPluginId = nPluginId;
        ret.nSid = masterData.getSidKey(m_sid);
        ret.nTestSpecId = m_nTestSpecId;
        ret.cc = (countryCode == null || countryCode.length() < 2 ? "??".getBytes() : countryCode.getBytes());
        return ret;
    }
    
    
    /** used by save() */
    private Thread m_thread;
    private Database m_saveToDB;
    
    
    /** start the save thread */
    public void run()
    {
        doSaveToDatabase(null, null, null, null);
    }
    
    
    /**
     * <p>Method called by the Save thread.  This method exists outside of 
     * save() in order to provide access to the entire intermediate key/value
     * set created.
     * @param isp
     * @param hostname
     * @param testTo
     * @param cc
     */
    private void doSaveToDatabase(String isp, String hostname,
                String testTo, String cc)
    {
        //--- final save stuff
        Enumeration e = m_netKV.keys();
        String prefix = m_plugin.getName() + ".";
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        while(e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            String fieldName = mapOldFieldName(key);
            if(fieldName.startsWith(prefix))
            {
                fieldName = fieldName.substring(prefix.length());
                int fieldId =
                    m_plugin.getDatabaseFieldId(fieldName, true);
                if(!first)
                    buf.append('\t');
                buf.append(fieldId + "=" + m_netKV.get(key));
                first = false;
            }
        }
        PluginFile pFile = m_saveToDB.getPluginFileFor(m_plugin.getName());
        if(pFile != null)
        {
            String finalLine = "t=" + m_lTime + '\t' + "r=" +
                m_lSaveRecordId + '\t' + "s=" + m_nSaveServerId + '\t' + buf;
            int masterIndex = pFile.addLine(m_lTime, finalLine);
            if(masterIndex >= 0)
            {
                hostname = (hostname != null ? hostname : IPToName.getName(m_ip));
                testTo = (testTo != null ? testTo : m_testto);
                testTo = (testTo == null ? "[Server]" : testTo);
                isp = (isp != null ? isp : Boot.getISP(m_ip));
                if(cc == null)
                {
                    cc = "--";
                    int i = IPToRIR.getRIR(m_ip);
                    if(i != 0)
                    {
                        cc = Boot.getCC(m_ip);
                    }                    
                }
                cc = ((cc == null || cc.length() <= 2) ? cc : cc.substring(0, 2));
                MasterFileRecord master =
                    createMasterFileRecord(m_saveToDB, masterIndex, 
                        hostname, testTo, isp, cc);
                m_saveToDB.getMasterFile().addLine(master);
                m_saveToDB.getTestIdFile().addTestToTestId(m_lSaveTestId, master.lTime);
                m_saveToDB.getVersionFile().addVersionChange(m_lSaveRecordId, m_nSaveServerId, master.lTime);
                SharedConfigPoke.addDatabase();

                //for consolidator
                if(INI.isConsolidatorRunning())
                {
                    m_saveToDB.addToConsolidatorCache(m_nTestSpecId, this);
                    if(m_nTestSpecId != 0)//add to "all tests" as well
                        m_saveToDB.addToConsolidatorCache(0, this);
                    if(m_nTestSpecId >= 0 &&
                            m_plugin != null)
                    {
                        int nXIP = m_plugin.getDatabaseMask();
                        m_saveToDB.addToConsolidatorCache(-nXIP, this);
                    }
                }
                
                //keep current stuff up to date
                m_source = m_saveToDB;
                m_lRecordId = master.lRecordId;
                m_nServerId = master.nServerId;
                m_master = master;
                m_fileLine = finalLine;
                
                String dbFwd = Boot.getGlobalSettings(false).getDatabaseForwardServer();
                if(dbFwd != null && dbFwd.length() > 0 && 
                             m_netRawData != null && m_netKV != null && 
                             m_nServerId <= 0)
                {
                    String enc = "";
                    if(m_netKV.get("testto") == null)
                        enc += "&testto=" + testTo;
                    if(m_ip != null)
                    {
                        if(m_netRawData.indexOf("&ip=") >= 0 ||
                                                m_netRawData.startsWith("ip="))
                            m_netRawData = changeVal(m_netRawData, "ip", m_ip);
                        else
                            enc += "&ip=" + m_ip;
                    }
                    if(m_sid != null)
                        m_netRawData = changeVal(m_netRawData, "sid", URLEncoder.encode(m_sid));
                    enc += "&isp=" + (isp == null ? "-" : 
                                         URLEncoder.encode(isp));
                    enc += "&hostname=" + 
                                         (hostname == null ? "-" : 
                                         URLEncoder.encode(hostname));
                    enc += "&cc=" + 
                                         (cc == null ? "--" : cc);
                    enc += "&recordid=" + m_lRecordId;
                    enc += "&serverserial=" + INI.getServerSerialNumber();
                    DatabaseForwardResults.addResults("", m_netRawData + enc);
                }
                
                //trigger if needed.
                if(m_bRunTriggers)
                {
                    AgentInstance ai = (m_instanceId == null ? null :
                        Boot.getAgentInstances(false).getInstance(m_instanceId));
                    Boot.getSQLConfigs(false).runAuto(m_source, master, this);
                    Boot.getAlerts(false).trigger(ai, m_source, master, this);
                }
            }
        }
        else
            Boot.appLog("Error: cannot find plugin file for plugin " +
                m_plugin.getName());
    }
    
    
    /**
     * <p>
     * Change the value of the given field in rawData.
     * @param rawData
     * @param name
     * @param newVal
     * @return the new string.
     */
    private static String changeVal(String rawData, String name, String newVal)
    {
        int i = -1;
        {
            int nForward = 2;
            if(rawData.startsWith(name + "="))
            {
                i = 0;
                nForward = 1;
            }
            else
                i = rawData.indexOf("&" + name + "=");
            if(i >= 0)
            {
                int j = rawData.indexOf('&', i + 1);
                rawData = rawData.substring(0, i + nForward + name.length()) +
                          newVal + (j <= 0 ? "" : rawData.substring(j));
            }
        }
        return rawData;
    }
    
    
    /**
     * <p>
     * Maps legacy short field names to plugin-qualified field names.
     * </p>
     * @param old
     * @return the real name.
     */
    public String mapOldFieldName(String old)
    {
        if(old.equals("d"))
            return "speed.dspeed";
        else if(old.equals("u"))
            return "speed.uspeed";
        else if(old.equals("q"))
            return "speed.qos";
        else if(old.equals("rtt"))
            return "speed.rtt";
        else if(old.equals("maxpause"))
            return "speed.maxpause";
        else if(old.equals("jitter"))
            return "voip.ujitter";
        else if(old.equals("loss"))
            return "voip.uloss";
        else if(old.equals("m"))
            return "voip.mos";
        else
            return old;
    }
    
    
    /**
     * <p>
     * Saves the test from the local plugin net data version back to 
     * the given database.  This method is asynchronous.
     * </p>
     * @param files - to save to (likely the main database, not a cached database
     * @param recordId - to use, or 0 if none
     * @param serverId - serverId
     * @return the recordId and testId ( [0, 1] )
     */
    public long[] save(Database files, long recordId, int serverId)
    {
        return save(files, recordId, serverId, null, null, null, null);
    }
    
    
    /**
     * <p>
     * Saves the test from the local plugin net data version back to 
     * the given database.  This method is normally asynchronous, but is
     * synchronous if isp, testTo and cc are all not null.
     * </p>
     * @param files - to save to (likely the main database, not a cached database
     * @param recordId - to use, or 0 if none
     * @param serverId - serverId
     * @param isp - may be null, in which case it is looked up.
     * @param hostName - may be null, in which case it is looked up.
     * @param testTo - may be null, in which case it is looked up.
     * @param cc - may be null, in which case it is will be looked up.
     * @return the recordId and testId ( [0, 1] )
     */
    public long[] save(Database files, long recordId, int serverId,
                        String isp, String hostName, String testTo, String cc)
    {
        m_saveToDB = files;
        m_lSaveRecordId = (recordId == 0 ? files.getMasterFile().getNextRecordId(true) : recordId);
        m_nSaveServerId = (serverId < 0 ? 0 : serverId);
        m_lSaveTestId = (m_netKV == null ? 0 : Util.parseLong(m_netKV.get("testid"), 0));
        m_lSaveTestId = (m_lSaveTestId > 0 ? m_lSaveTestId : files.getTestIdFile().getNextTestId());
        if(isp == null || testTo == null || cc == null)
        {
            m_thread = new Thread(this, "MSS-SaveTestToDisk");
            m_thread.start();
        }
        else
        {
            doSaveToDatabase(isp, hostName, testTo, cc);
        }
        return new long[]{m_lSaveRecordId, m_lSaveTestId};
    }
    
    
    public Database getSourceDatabase()
    {
        return m_source;
    }
    
    
    /** @return the string from the file we read */
    public String getFileLine()
    {
        return m_fileLine;
    }
    
    
    /**
     * <p>
     * Used in the possibly corrupt line to find the value of the desired 
     * fieldid.  Eg, fieldid "3" would find the string "\t3=" and then look for
     * the next \t.  If found, it returns the string between.
     * @param fieldId
     * @return the value as described above.
     */
    private String getFieldFromId(String fieldId)
    {
        fieldId = "\t" + fieldId + "=";
        int sta = (m_fileLine == null ? -1 : m_fileLine.indexOf(fieldId));
        int end = (sta < 0 ? -1 : ("" + m_fileLine + "\t").indexOf('\t', sta + 1));
        return (sta < 0 || end <= sta ? null : 
                        m_fileLine.substring(sta + fieldId.length(), end));
    }


    //--- plugin that provided this test
    private IPlugin  m_plugin;
}

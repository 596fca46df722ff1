package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 *  Utility class for the maintenance of agent-instances on disk and synchronization of
 *  file in memory.
 */

public class AgentInstances extends ISharedConfig {

    private static final File INSTANCESFILE =
        new File(Boot.storageDir(), "instances.db");

    private Hashtable m_instances =     // agent instances, keyed by their unique ids
        new Hashtable();


    protected String getFileName() {
        return INSTANCESFILE.toString();
    }

    public void init() {
        Boot.getSharedConfig().addHook(INSTANCESFILE, this,
                                       (byte) 1
                                       );
    }


    /**
     *  Initializes the instances database at application startup.
     *  Loads the agent instances managed by this server.
     */
    public AgentInstances() {
        load();
    }

    public boolean updateConfig() {
        HashMap m = new HashMap();
        try {
            Enumeration e = m_instances == null ? null : m_instances.elements();
            while (e != null && e.hasMoreElements()) {
                AgentInstance i = (AgentInstance)e.nextElement();
                m.put(i.getInstanceId(), i.getLastConnectionTime());
            }
        }
        catch (Exception e) {
            Boot.appLog("Unable to save last-connect times for instances: " +
                        e);
        }
        load();
        try {
            for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry me = (Map.Entry)it.next();
                AgentInstance i = getInstance((String)me.getKey());
                if (i != null)
                    i.setLastConnectionTime( (Long)me.getValue() );
            }
            return true;
        }
        catch (Exception e) {
            Boot.appLog("Unable to restore last-connect times for instances: " +
                        e);
        }
        return true;
    }


    /**
     *  Creates a new agent instance and registers it in memory.
     *  @param ra the agent
     *  @param instanceName name of new instance
     */
    public AgentInstance createInstance(Agent ra, String instanceName, short type, String optId) {
        if (ra == null || instanceName == null)
            return null;

        String sTemp;
        AgentInstance inst = null;

        synchronized (INSTANCESFILE) {
            sTemp = optId == null ? Util.makeNewId() : optId;
            inst = new AgentInstance(sTemp, ra.getAgentId(), instanceName, type);
            m_instances.put(sTemp, inst);
        }

        return inst;
    }


    public boolean deleteInstance(String instanceId) {
        AgentInstance i = (AgentInstance)m_instances.remove(instanceId);
        return i == null? false : true;
    }

    /**
     *  @param s an agentId to match
     *  @return true if any instances were deleted
     */
    public boolean deleteInstancesOf(String s) {

        // record any instances of agents to prune
        AgentInstance[] ins;
        ins = getInstancesOf(s);
        for (int recId = 0; ins != null && recId < ins.length; recId++) {
            m_instances.remove(ins[recId].getInstanceId());
        }
        return ins != null && ins.length > 0? true : false;
    }


    /**
     * Recalculate the number of nodes connected based on the last contact
     * time of each node.<br>
     * <b>lastContactTime + 5*60*1000</b> is the time when each node will be declared
     * as dead. <br>
     * The number of connected nodes is set accordingly.<br>
     * @return The number of connected nodes.
     */
    public int updateConnectedInstances() {
        int countActive = 0;
        final long m5 = 5*60*1000; // 5 minutes
        long t = System.currentTimeMillis();
        PriraVik s = Boot.getServer();
        long lUptime = s == null? 0 : s.getUptime();
        boolean doSave = false;
        boolean mirrorActive = INI.isMirrorActive();
        for (Enumeration e = m_instances.elements();
                e.hasMoreElements(); ) {
            AgentInstance inst = (AgentInstance)e.nextElement();
            long lActive = inst.getLastConnectionTime();
            if (lActive > 0 && t > lActive + m5           // timed out
                && (lUptime > m5                     // server has been up long enough
                    || t > lActive + 10*m5           // or well past the timeout
                    )) {
                if (!isWritable()
                    && mirrorActive
                    ) {
                    return Boot.getAgentInstances(true).updateConnectedInstances(); // get the writeable one
                }
                inst.disconnected(true);
                doSave |= mirrorActive;
                continue;
            }
            if (lActive > 0)
                ++countActive;
        }
        if (doSave)
            Boot.getAgentInstances(true).save(null, null, null, 30000);
        return countActive;
    }

    /**
     * Gets the instance identified by the specified id.<br>
     * @param instanceId   The instance id.
     * @return The AgentInstance.
     */
    public AgentInstance getInstance(String instanceId) {
        return m_instances == null ? null : (AgentInstance)m_instances.get(instanceId);
    }


    /**
     * Gets the instances of the specified agent.<br>
     * @param agentId  The agent id.
     * @return an array of AgentInstance objects.
     */
    public AgentInstance[] getInstancesOf(String agentId) {
        Vector vInstances = new Vector();
        for (Enumeration e = m_instances == null ? null : m_instances.elements(); e != null && e.hasMoreElements(); ) {
            AgentInstance inst = (AgentInstance)e.nextElement();
            if (agentId != null && !agentId.equals(inst.getRTAId()))
                continue;
            vInstances.addElement(inst);
        }
        return (AgentInstance[])Util.renderVector(vInstances, AgentInstance.class);
    }

    /**
     * Gets all the instances.<br>
     * @return an array of AgentInstance objects.
     */
    public AgentInstance[] getAgentInstances() {
        return getInstancesOf(null);
    }

    /**
     *  Computes the number of agent instances that are connected, updating timed-out ones.
     */
    public int getNumConnectedInstances() {
        return updateConnectedInstances();
    }


    /**
     * Gets the number of connected instances of the specified agent.<br>
     * The connected instances are based on the last update time.
     *          instance is "connected" if:<br>
     *              System.currentTimeMillis() &lt; lastContactTime + 5*60*1000<br>
     * @param agentId  The agent id.
     * @return the number of connected instances .
     */
    public int getNumConnectedInstancesOf(String agentId) {
        int countActive = 0;
        long timedout = System.currentTimeMillis() - 5 * 60 * 1000;
        for (Enumeration e = m_instances == null ? null : m_instances.elements();
                e != null && e.hasMoreElements(); ) {
            AgentInstance inst = (AgentInstance)e.nextElement();
            if (agentId.equals(inst.getRTAId())) {
                long lActive = inst.getLastConnectionTime();
                if (lActive > timedout)
                    ++countActive;
            }
        }
        return countActive;
    }

    /**
     *  Loads the agent instances file into the in-memory instance table.
     */
    private void load() {
        Hashtable instances = new Hashtable();

        BufferedReader br = null;
        String s;
        synchronized (INSTANCESFILE) {
            try {
                if (!INSTANCESFILE.exists()) {
                    Boot.appLog("AgentInstances.load() " +
                                INSTANCESFILE.getName() + " not present");
                    m_instances = instances;
                    return;
                }

                br = new BufferedReader(new FileReader(INSTANCESFILE));
                while ( (s = br.readLine()) != null) {
                    if (s.startsWith("#"))
                        continue;
                    AgentInstance inst = AgentInstance.fromString(s);
                    if (inst != null) {
                        instances.put(inst.getInstanceId(), inst);
                    }
                }
            }
            catch (Exception e) {
                s = "AgentInstances.load error reading file " +
                    INSTANCESFILE + ": " + e.getMessage();
                Boot.appLog(s);
            }
            finally {
                try {
                    br.close();
                }
                catch (Exception e2) {}
            }
            m_instances = instances;
        }
    }

    protected String doSave() {
        FileWriter fw = null;
        try {
            StringBuffer sb = new StringBuffer();
            synchronized (INSTANCESFILE) {

                // serialise instances
                for (Enumeration e = m_instances.elements();
                        e.hasMoreElements(); ) {
                    sb.append( ( (AgentInstance)e.nextElement()).toString()).
                        append("\n");
                }


                // save to disk

                String s1 = sb.toString();
                String s3 = Boot.getSharedConfig().postUpdate(
                    INSTANCESFILE, s1, FileChangeSpec.TYPE_ASCII);
                if (s3 == null) {
                    fw = new FileWriter(INSTANCESFILE);
                    fw.write(s1);
                    try {
                        fw.close();
                        fw = null;
                    }
                    catch (Exception e) {}
                }
                return s3;
            }
        }
        catch (Exception e) {
            Boot.appLog("AgentInstances.doSave exception:" + e.getMessage()
                        );
            return "error:" + e;
        }
        finally {
            try {
                fw.close();
            }
            catch (Exception e) {}
        }
    }
}

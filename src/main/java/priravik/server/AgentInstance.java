package priravik.server;

import com.pelvetro.crypt.SHA;
import com.pelvetro.util.vsign;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  <p>
 *  An agent instance represents a running agent (a particular installation of an agent).
 *  This performs one or more tests on its agent; there is a one-to-many relationship
 *  between agents and instances: one agent can have any number of instances;
 *  each instance belongs to a single agent.
 *  </p>
 */
public class AgentInstance {

    public final static short TYPE_RA = 0;

    public final static short TYPE_ACCESSCT = 1;

    public final static short TYPE_LOCALSERVER = 2;

    private String m_instanceId,   // id of this instance
        m_rtaId,                   // id of the agent of which this is an instance
        m_friendlyName,
        m_connectionAddress;       // updated when instance connects
    private long m_lCreationTime,
        m_lLastConnect = 0;
    private boolean m_bUninstall;
    private short m_nType;
    private Vector m_onDemandTests; // AgentTest's that this instance must perform just once
    private String m_machineName;           // last known name of machine on which this instance is running.


    /**
     *  Returns an instance parsed from its comma-separated disk representation,
     *  or null if the line cannot be parsed.
     */
    public static AgentInstance fromString(String s) {
        try {
            AgentInstance i = new AgentInstance();
            StringTokenizer st = new StringTokenizer(s, ",", true);
            i.m_lCreationTime = System.currentTimeMillis();
            i.m_instanceId = nextToken(st);
            i.m_rtaId = nextToken(st);
            i.m_friendlyName = Util.dec(nextToken(st));
            i.m_bUninstall = "y".equals(nextToken(st));
            String tmp = st.hasMoreTokens()? nextToken(st) : "";
            short type = 0;
            try {
                type = "y".equals(tmp) ? TYPE_ACCESSCT : Short.parseShort(tmp);
            }
            catch (Exception ignoreField) {}
            i.m_nType = type;
            String tempTable = st.hasMoreTokens()
                               ? Util.dec(nextToken(st)) : "";

            i.m_onDemandTests = new Vector();
            StringTokenizer tst = new StringTokenizer(
                tempTable == null ? "" : tempTable, ",");
            while (tst.hasMoreElements()) { // on-demand tests (if any)
                AgentTest t = AgentTest.fromString(null, tst.nextToken());
                if (t != null)
                    i.m_onDemandTests.add(t);
            }
            if (st.hasMoreTokens()) {
                i.m_lLastConnect = Util.parseLong(nextToken(st), 0);
            }
            if (st.hasMoreTokens()) {
                tempTable = nextToken(st);
                i.m_machineName = tempTable == null ||  tempTable.equals("") || tempTable.equals("-") ? null : Util.dec(tempTable);
            }
            if (st.hasMoreTokens()) {
                tempTable = nextToken(st);
                i.m_connectionAddress = tempTable == null ||  tempTable.equals("") || tempTable.equals("-") ? null : tempTable;
            }
            if (st.hasMoreTokens()) {   // instance creation time; optional field
                i.m_lCreationTime = Util.parseLong(nextToken(st), System.currentTimeMillis());
            }
            return i;
        }
        catch (Exception e) {}
        return null;
    }

    private static String nextToken(StringTokenizer st) {
        String s = st.nextToken();
        if (s.equals(","))
            return "";
        else {
            if (st.hasMoreTokens())
                st.nextToken(); // get the comma
            return s;
        }
    }


    private AgentInstance() {}

    /**
     *  Creates a new agent instance for an agent.
     */
    public AgentInstance(String instanceId, String rtaId, String friendlyName, short type) {
        m_onDemandTests = new Vector();
        m_instanceId = instanceId;
        m_rtaId = rtaId;
        m_friendlyName = friendlyName;
        m_nType = type;
        m_bUninstall = false;
    }

    /** The friendly name, or the machine name if tagged with the special **machinename value. */
    public String getFriendlyName() {
        if ("**machinename".equals(m_friendlyName)) {
            String s = getMachineName();
            return s == null || s.trim().equals("") ? "[Unknown computer]" : s;
        }
        return m_friendlyName;
    }

    public void setFriendlyName(String f) {
        m_friendlyName = f;
    }

    public short getType() {
        return m_nType;
    }

    public String getRTAId() {
        return m_rtaId;
    }

    public String getInstanceId() {
        return m_instanceId;
    }

    public String getEncodedInstanceId() {
        String s = SHA.compute(m_instanceId);
        if (s != null && s.length() > 10) {
            return s.substring(0, 10);
        } else {
            return s;
        }
    }

    /**
     *  Marks an instance as having just connected to the server.
     *  <p>
     *  If this instance is marked for uninstall and doUninstall is set, it is deleted.
     *
     */
    public void connected(String address, boolean doUninstall) {
        m_lLastConnect = System.currentTimeMillis();
        if (address != null)
            m_connectionAddress = address;

        Alerts a = Boot.getAlerts(false); // if any..
        if (a != null) {
            a.removeTimedOutAgentInstance(m_instanceId);
        }

        if (m_bUninstall && doUninstall) {
            AgentInstances ins = Boot.getAgentInstances(true);
            ins.deleteInstance(m_instanceId);    // instance is uninstalled on connect for the first time
            ins.save(null, null, null, 1);
        }
    }

    synchronized public boolean disconnected(boolean abrupt) {
        Alerts a = Boot.getAlerts(false); // if any..
        if (a != null) {
            if (abrupt) {

                // register a timeout of this agent instance

                a.addTimedOutAgentInstance(m_instanceId, m_lLastConnect);
            }
            else {
                a.removeTimedOutAgentInstance(m_instanceId);
            }
        }
        boolean b = m_lLastConnect == 0;
        m_lLastConnect = 0;
        return b;
    }

    public String getMachineName() {
        return m_machineName;
    }

    public void setMachineName(String s) {
        m_machineName = s;
    }

    /**
     *  Gets creation-time in millis.
     */
    public long getCreationTime() {
        return m_lCreationTime;
    }

    /**
     *  Gets last connection time in millis, 0 if never connected.
     */
    public long getLastConnectionTime() {
        return m_lLastConnect;
    }

    public void setLastConnectionTime(long t) {
        m_lLastConnect = t;
    }


    /**
     *  Gets address last available when this instance contacted server.
     */
    public String getConnectionAddress() {
        return m_connectionAddress;
    }

    public boolean isUninstall() {
        return m_bUninstall;
    }

    public void setUninstall(boolean b) {
        m_bUninstall = b;
    }

    /**
     *  Registers an on-demand test for this agent instance
     */
    public void addOnDemandTest(AgentTest t) {
        if (t != null)
            m_onDemandTests.addElement(t);
    }

    /**
     *  Removes an on-demand test (if any...) that's part of this agent instance.
     */
    public void removeOnDemandTest(AgentTest t) {
        Enumeration e = m_onDemandTests == null? null : m_onDemandTests.elements();
        while (e != null && e.hasMoreElements()) {
            AgentTest tst = (AgentTest)e.nextElement();
            if (tst.getTestId().equals(t.getTestId()))
                m_onDemandTests.removeElement(tst);
        }
    }

    /**
     *  Marks an on-demand test as having completed. If the test is not registered
     *  as on-demand with this agent instance, this will have no effect.
     */
    public boolean setTestCompleted(String aTestId) {
        for (int i = 0; m_onDemandTests != null && i < m_onDemandTests.size(); i++) {
            AgentTest tst = (AgentTest)m_onDemandTests.elementAt(i);
            if (tst != null && tst.getTestId().equals(aTestId)) {
                for (int j = i; j >= 0; j--)
                    m_onDemandTests.removeElementAt(j); // remove this test and those before it
                return true;
            }
        }
        return false;
    }

    /**
     *  Retrieves the vector of pending on-demand tests for this agent instance.
     *  @return Vector where each element is of type AgentTest
     */
    public Vector getOnDemandTests() {
        return m_onDemandTests;
    }

    /**
     *  produces a list of all built-in tests + the on-demand tests that this instance will perform.
     */
    public AgentTest[] getAllTests() {
        Vector vTests = new Vector();
        Agents va = Boot.getAgents(false);
        Agent a = va == null ? null : va.getAgent(m_rtaId);
        AgentTest[] tes = a == null ? null : a.getTests();
        for (int i = 0; tes != null && i < tes.length; i++) {
            vTests.addElement(tes[i]);
        }
        if (m_onDemandTests != null)
            vTests.addAll(m_onDemandTests);
        return (AgentTest[])Util.renderVector(vTests, AgentTest.class);
    }

    /**
     *  The URL of this instance's Access History database table, computed from
     *  the database URL of the first test of its agent.
     *  Hence <URLofTargetServer>/myspeed/db/runtemplate?sid=<RTA-name>/<instance-name>
     *
     */
    public String getDatabaseReportUrl() {
        Agent a = Boot.getAgents(false).getAgent(m_rtaId);
        AgentTest[] tes = a == null? null : a.getTests();
        AgentTest t = tes == null || tes.length == 0? null : tes[0];
        String url = t == null? null : t.getDBURL();
        if ("**testserver".equals(url)) {    // configured to use test server
            url = t.getURL();                // ^^ the access URL is used for this
            if (url != null && url.startsWith("ss:"))
                url = null;             // resort to getting db from this server.
        } else if ("**thisserver".equals(url)) {
            url = null;
        }
        String s1 = url == null? "" : "http://" + url;
        return s1 + "/myspeed/db/runtemplate?sid=" + URLEncoder.encode((a == null? "*" : a.getFriendlyName()) + "/" + getFriendlyName());
    }

    /**
     *  Returns a copy of the agent executable +  this instance's
     *  unique identity signature.
     */
    public byte[] getSignedExe(String serverUrl) {
        return
            vsign.set(Agents.RTABINARYFILE.toString(), new String[] {getExeSignature(serverUrl)});
    }

    public String getExeSignature(String serverUrl) {
        Agent a = m_rtaId == null? null : Boot.getAgents(false).getAgent(m_rtaId);
        return new String(
            new StringBuilder().append("serveraddress=").append(serverUrl).append("\r\n").
            append("rtaid=").append(m_rtaId).append("\r\n").
            append("instanceid=").append(m_instanceId).append("\r\n").
            append("friendlyname=").append(m_friendlyName).append("\r\n").
            append("gui=").append(a != null && a.isShowGui() && m_nType != TYPE_LOCALSERVER? "y" : "n").append("\r\n").
            append("service=").append(a != null && a.isInstallService() || m_nType == TYPE_LOCALSERVER? "y" : "n").append("\r\n").
            append("connectinterval=").append(a == null? 300 : a.getConnectInterval()).append("\r\n").
            append("onlocalserver=").append(m_nType == TYPE_LOCALSERVER? "y" : "n").append("\r\n")).
            toString();
    }


    public String toString() {
        StringBuffer sbTable = new StringBuffer();

        // record any on-demand tests this instance performs
        Enumeration e = m_onDemandTests == null? null : m_onDemandTests.elements();
        while (e != null && e.hasMoreElements()) {
            AgentTest atest = (AgentTest)e.nextElement();
            if (atest != null) {
                if (sbTable.length() > 0)
                    sbTable.append(",");
                sbTable.append(atest.toDiskString());
            }
        }
        return new StringBuffer().append(m_instanceId).append(",").append(m_rtaId).append(",").
            append(Util.enc(m_friendlyName)).append(",").append(m_bUninstall? "y" : "n").append(",").
            append(m_nType).append(",").
            append(Util.enc(sbTable.toString())).append(",").append(m_lLastConnect).
            append(",").append(m_machineName == null? "-" : Util.enc(m_machineName)).
            append(",").append(m_connectionAddress == null? "-" : m_connectionAddress).
            append(",").append(m_lCreationTime).toString();
    }
}

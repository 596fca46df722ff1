package priravik.server;

import com.pelvetro.dns.RDNSLookup;
import com.pelvetro.io.IParse;
import com.pelvetro.io.Parse;
import priravik.rta.IP;
import com.pelvetro.util.Lock;
import com.pelvetro.util.MyVector;

import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * List of Monitor Test Entities
 */
public class MonitorTestList implements IParse {
    private MyVector m_list;

    private long m_created = 0;
    private long m_prevtime = 0;

    // Ensures unique access to the underlying Vector
    private Lock m_lock = new Lock();

    /**
     * Construct an empty list
     */
    public MonitorTestList() {
        m_list = new MyVector();
        m_created = System.currentTimeMillis();
    }

    /**
     * Get the list of MonitorTests as an HTML display string
     */
    public String getList() {
        MyVector sclon = (MyVector) m_list.clone();  //clone entity map
        StringBuffer sb = new StringBuffer();
        MonitorTest en;
        for (int e = 0; e < sclon.size(); ) {
            en = (MonitorTest) m_list.elementAt(e++);
            sb.append ("<option>" + en.getIp() + "/" + HTML.xsssafe(en.getName(), "txt") + "<br>");
        }
        return (sb.toString());
    }

    /**
     * Adds a monitor test entity to the list.
     *
     * *User must deal with any exceptions which may occur
     */
    public final void addEntity(MonitorTest me) {
        if (this.m_list == null) {
           this.m_list = new MyVector();
        }

        if(me.getPosition() == 0 || me.getPosition() >= this.m_list.size()) {
           this.m_list.addElement(me);
        } else if (me.getPosition() < this.m_list.size()) {
           this.m_list.insertElementAt(me, me.getPosition());
        }
    }

    /**
     * An IP range in the form "low-high" may be passed for a host name in the MonitorTest.
     * For each IP host in the range (at most 256) a MonitorTest structure is created.
     * This call fills out the rest of the MonitorTest structure for initial creation.
     *
     * Also works with a single IP address or host name.
     */
    public static MonitorTest[] addHostsToMonitorEntityList(MonitorTest mt) throws UnknownHostException {
        MonitorTest[] entities = null;
        String hostname = mt.getName();
        String ip = null;
        IP ips[] = null;
        long dash = 0;
        String separ = "-";
        String name = hostname;
        long longtime = 0;

        Boot.appLog("MonitorEntityList.addHostsToMonitorEntityList name=" + name, false);

        // Check for a range of ips instead of a single ip
        if ((dash = name.indexOf(separ)) > 0) {
            if (!IP.isNum(name.substring(0, (int) dash).trim())) {
                // hostname that contains a dash
                ips = IP.getAllByName(name); // which may have more than 1 ip
                entities = new MonitorTest[ips.length]; // allot slots
                for (int i = 0; i < ips.length; i++) {
                    entities[i] = (MonitorTest) mt.clone();
                    entities[i].setIp(ips[i].toIP());
                }
            } else { // we have a range of ips
                long lowip = IP.toNum(name.substring(0, (int) dash).trim());
                long highip = IP.toNum(name.substring(
                    (int) dash + separ.length()).trim());
                // Check for null ip's
                if (lowip != 0 && highip != 0) {
                    // Setup a lookup loop to fill in the hostnames
                    long step = Math.min(lowip + 255, highip) - lowip;
                    entities = new MonitorTest[(int) step + 1];
                    long h = lowip; // starting point
                    for (long jl = 0; jl <= step; jl++) {
                        entities[(int) jl] = (MonitorTest) mt.clone();
                        ip = IP.toIP(h);
                        longtime = System.currentTimeMillis();
                        String rname;
                        try
                        {
                            String r = RDNSLookup.rdnsLookup(ip, 750);
                            KeyValueLine kvl = new KeyValueLine(r);
                            rname = kvl.get("result");
                        }
                        catch (Exception e)
                        {
                            rname = null;
                            Boot.appLog("MonitorEntityList.addHostsToMonitorEntityList unknown host for " + ip + " adding as ip, continuing", false);
                        }
                        Boot.appLog("MonitorEntityList.addHostsToMonitorEntityList ip=" + ip + " RDNS=" + (System.currentTimeMillis() - longtime) + "ms", false);
                        entities[(int) jl].setIp(ip);
                        entities[(int) jl].setName((rname==null) ? ip : rname);
                        h++; // very important!
                    }
                }
            }

        } else { // we are dealing with a single ip as hostname or ip

            if (!IP.isNum(name)) { // a single hostname
                longtime = System.currentTimeMillis();
                ips = IP.getAllByName(name); // which may have more than 1 ip
                Boot.appLog("MonitorEntityList.addHostsToMonitorEntityList name=" + name + " getAllByName=" + (System.currentTimeMillis() - longtime) + "ms", false);
                entities = new MonitorTest[ips.length]; // allot slots
                for (int i = 0; i < ips.length; i++) {
                    entities[i] = (MonitorTest) mt.clone();
                    entities[i].setIp(ips[i].toIP());
                }
            } else {
                // single ip
                String rname;
                entities = new MonitorTest[1];
                entities[0] = (MonitorTest) mt.clone();
                longtime = System.currentTimeMillis();
                try
                {
                    String result = RDNSLookup.rdnsLookup(name, 750);
                    KeyValueLine kvl = new KeyValueLine(result);
                    rname = kvl.get("result");
                }
                catch (Exception e)
                {
                    rname = null;
                    Boot.appLog("MonitorEntityList.addHostsToMonitorEntityList unknown host for " + name + " adding as ip, continuing", false);
                }
                Boot.appLog("MonitorEntityList.addHostsToMonitorEntityList ip=" + name + " RDNS=" + (System.currentTimeMillis() - longtime) + "ms", false);
                entities[0].setIp(name);
                entities[0].setName((rname==null) ? name : rname);

            }
        }

        Boot.appLog("MonitorEntityList.addHostsToMonitorEntityList complete for " + name, false);
        return (entities);
    }

    /**
     * Returns an enumeration of the Entities. Use the Enumeration
     * methods on the returned object to process this list. We hide the whole
     * Vector concept from the class user. The order in which the
     * elements are returned is not specified.
     *
     * *User must deal with any exceptions which may occur
     */
    public final Enumeration entities() {
        return (new MonitorTestEnumeration(this.m_list));
    }

    /**
     * Locates a scheduled entity from the list given an "ip/name" string,
     * otherwise looks it up by name
     *
     * *User must deal with any exceptions which may occur
     */
    public final MonitorTest findByIpandName(String ip) {
        int slash = ip.indexOf("/");
        if (slash > -1) {
            String justip = ip.substring(0 , slash);
            int lparen = ip.indexOf("(");
            String justname = ip;
            if(justname.endsWith("-Suspended-")){
                 justname = justname.substring(0,justname.indexOf("-Suspended-"));
            }
            justname = justname.substring(slash+1, ((lparen>-1) ? lparen : justname.length()));
            return(findByIpandName(justip, justname));
        } else {
            return(findByName(ip));
        }
    }

    /**
     * Locates a scheduled entity from the list given the specified ip/name values
     * Will ignore name if null, useful with import
     *
     * *User must deal with any exceptions which may occur
     */
    public final MonitorTest findByIpandName(String ip, String name) {
        int firstSlashPos = 0;

        MonitorTest mt = null;
        if(m_list == null) {
           return (mt);
        }

        if ((firstSlashPos = ip.indexOf("/")) > -1) {
           ip = ip.substring(0, firstSlashPos);
        }

        int e = 0;
        for (; e < this.m_list.size(); ) {
            mt = (MonitorTest) this.m_list.elementAt(e++);
            if (mt.getIp().equalsIgnoreCase(ip) ) {
                if (name == null || (name != null && mt.getName().equalsIgnoreCase(name))) {
                    mt.setPosition(e);
                    return (mt);
                }
            }
        }
        return (null);
    }

    /**
     * Locates a scheduled entity from the list given the specified ip only
     *
     * *User must deal with any exceptions which may occur
     */
    public final MonitorTest findByIpOnly(String ip) {
        MonitorTest sc = null;
        if(m_list == null) {
           return (sc);
        }

        int e = 0;
        for (; e < this.m_list.size(); ) {
            sc = (MonitorTest) this.m_list.elementAt(e++);
            if (sc.getIp().equalsIgnoreCase(ip)) {
                return (sc);
            }
        }
        return (null);
    }

    /**
     * Locates a scheduled entity from the list given the specified target as a
     * single IP, an IP range, or hostname
     *
     * *User must deal with any exceptions which may occur
     */
    public final MonitorTest findByName(String target) {
        MonitorTest sc = null;
        if(m_list == null) {
           return (sc);
        }

        String name = target;
        long dash = 0;
        String separ = "-";
        IP ips[] = null;
        // a range of ips is matched by ip instead of by name
        if ((dash = target.indexOf(separ)) > 0 && IP.isNum(target.substring(0, (int) dash).trim())) {
            long lowip = IP.toNum(target.substring(0, (int) dash).trim());
            long highip = IP.toNum(target.substring(
                    (int) dash + separ.length()).trim());
            // Check for null ip's
            if (lowip != 0 && highip != 0) {
                long step = Math.min(lowip + 256, highip) - lowip;
                ips  = new IP[(int)step + 1];
                long h = lowip; // starting point
                for (long jl = 0; jl <= step; jl++) {
                  ips[(int)jl] = new IP(h);
                  h++; // important!
                }
            }
        }

        int e = 0;
        for (; e < this.m_list.size(); ) {
            sc = (MonitorTest) this.m_list.elementAt(e++);
            if(ips != null) {
                for (int t = 0; t < ips.length; t++) {
                    if (sc.getIp().equals(ips[t].toIP())) {
                        return (sc);
                    }
                }
                continue;
            } else if (sc.getName().equalsIgnoreCase(name)) {
                return (sc);
            }
        }
        return (null);
    }

    /**
     * Returns the item at the specified index
     * User must deal with exceptions
     */
    public final MonitorTest getEntityAt(int p) {
        if (this.m_list == null || p >= this.m_list.size()) { //There is no more data
           throw (new IndexOutOfBoundsException());
        }
        return ((MonitorTest) this.m_list.elementAt(p));
    }

    public long getPrevTime() {
        return (this.m_prevtime);
    }

    /**
     * Returns the time the EntityList was created or modified
     * @return a long time
     */
    public long getTime() {
        return (this.m_created);
    }

    public void parSave(Parse p) {
        long t = System.currentTimeMillis();
        p.write("Entity", VectorUtilities.toIParseArray(this.m_list));
        Boot.appLog("MonitorEntityList.parSave() taken " +
                        (System.currentTimeMillis() - t) +"ms ",
                        false);
    }

    public final void removeAll() {
        this.m_list.removeAllElements();
    }

    /**
     * Removes the specified element from the set and reclaims the free space
     *
     * *User must deal with any exceptions which may occur
     */
    public final void removeEntity(MonitorTest s) {
        MonitorTest sc = null;
        for (int i = 0; i < this.m_list.size(); ) {
            sc = (MonitorTest) this.m_list.elementAt(i);
            if (sc.getIp().compareTo(s.getIp()) == 0 &&
                sc.getName().equalsIgnoreCase(s.getName())) {
                this.m_list.removeElementAt(i);
                return;
            }
            i++;
        }
    }

    public void setPrevTime(long prevtime) {
        this.m_prevtime = prevtime;
    }

    /**
     *  Sets the internal timestamp.
     */
    public void setTime() {
        this.m_created = System.currentTimeMillis();
    }

    public int size() {
        synchronized(m_lock) {
            return (this.m_list.size());
        }
    }

    public final void update(MonitorTest me, int p) {
        if(this.m_list == null || p > this.m_list.size()) { //There is no more data
           return;
        }
        this.m_list.setElementAt(me, p);
    }

    /**
     * Updates the specified element in the set.
     * *User must deal with any exceptions which may occur
     */
    public final void updateByIpandNameandAlias(MonitorTest s) {
        MonitorTest sc = null;
        for (int i = 0; i < this.m_list.size(); ) {
            sc = (MonitorTest) this.m_list.elementAt(i);
            if (sc.getIp().compareTo(s.getIp()) == 0 &&
                sc.getName().compareTo(s.getName()) == 0) {
                this.m_list.setElementAt(s, i);
            }
            i++;
        }
    }
}

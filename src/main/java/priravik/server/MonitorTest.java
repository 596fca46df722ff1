/*
 * Holds the settings of one monitored target: its address, agent, port, web page with login, DNS
 * server and name, SNMP and router communities, and the timeout and last-run time of each test.
 * Values come in through typed setters and through string setters that parse text. parSave()
 * writes the settings as named keys through the IParse interface. Two tests count as equal when
 * their names match, and clone() gives a field-by-field copy.
 */
package priravik.server;

import com.pelvetro.io.IParse;
import com.pelvetro.io.Parse;
import priravik.rta.IP;

/**
 * The string setters trim their argument, so they need a non-null string. Getters for address,
 * agent, name, web and DNS fields return "" in place of null. The community getters can return
 * null.
 */
public class MonitorTest implements IParse, Cloneable
{
    private String sAgent;
    private String sName;
    private String sIp;
    private int Port;
    private String sWeb;
    private boolean bWantingPing;
    private String sSnmpCommunity;
    private String sRouterCommunity;
    private String sWebUsercode;
    private String sWebPassword;
    private String sDnsserver;
    private String sDnsname;
    private boolean bSnmp;
    private boolean bRouter;
    private long lPingTime;
    private long lPortTime;
    private long lWebTime;
    private long lSnmpTime;
    private long lRouterTime;
    private int PingPort;
    private int PingProtocol;
    private int PingSize;
    private int PingTimeOut;
    private int PortTimeOut;
    private int WebTimeOut;
    private int DnsTimeOut;
    private int SnmpTimeOut;
    private int RouterTimeOut;
    private int Position;


    public MonitorTest()
    {
    }

    /**
     * Object.clone copies each field, so the strings are shared with the original. The Cloneable
     * clause keeps the catch from running, although it would return null if it did.
     */
    public Object clone()
    {
        Object objClone = null;
        try
        {
            objClone = super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
        }
        return objClone;
    }

    public void doPing()
    {
    }

    public void doPort()
    {
    }

    public void doRouter()
    {
    }

    public void doSnmp()
    {
    }

    public void doWeb()
    {
    }

    /**
     * Compares names case-sensitively and ignores all other fields. An unset name counts as "".
     */
    public boolean equals(Object obj)
    {
        if(obj instanceof MonitorTest)
        {
            if(((MonitorTest)obj).getName().compareTo(this.getName()) == 0)
            {
               return true;
            }
        }
        return false;
    }

    public String getIp()
    {
        return sIp != null ? sIp : "";
    }

    public String getAgent()
    {
        return sAgent != null ? sAgent : "";
    }

    public String getName()
    {
        return sName != null ? sName : "";
    }

    public int getPingPort()
    {
        return PingPort;
    }

    public int getPingProtocol()
    {
        return PingProtocol;
    }

    public int getPingSize()
    {
        return PingSize;
    }

    public boolean getPingTest()
    {
        return bWantingPing;
    }

    public long getPingTime()
    {
        return lPingTime;
    }

    public int getPingTimeOut()
    {
        return PingTimeOut;
    }

    public int getPort()
    {
        return Port;
    }

    public long getPortTime()
    {
        return lPortTime;
    }

    public int getPortTimeOut()
    {
        return PortTimeOut;
    }

    public int getPosition()
    {
        return Position;
    }

    public boolean getRouter()
    {
        return bRouter;
    }

    public String getRouterCommunity()
    {
        return sRouterCommunity;
    }

    public long getRouterTime()
    {
        return lRouterTime;
    }

    public int getRouterTimeOut()
    {
        return RouterTimeOut;
    }

    public boolean getSnmp()
    {
        return bSnmp;
    }

    public String getSnmpCommunity()
    {
        return sSnmpCommunity;
    }

    public long getSnmpTime()
    {
        return lSnmpTime;
    }

    public int getSnmpTimeOut()
    {
        return SnmpTimeOut;
    }

    public String getDnsname()
    {
        return sDnsname != null ? sDnsname : "";
    }

    public String getDnsserver()
    {
        return sDnsserver != null ? sDnsserver : "";
    }

    public int getDnsTimeOut()
    {
        return DnsTimeOut;
    }

    public String getWeb()
    {
        return sWeb != null ? sWeb : "";
    }

    public String getWebUsercode()
    {
        return sWebUsercode != null ? sWebUsercode : "";
    }

    public String getWebPassword()
    {
        return sWebPassword != null ? sWebPassword : "";
    }

    public long getWebTime()
    {
        return lWebTime;
    }

    public int getWebTimeOut()
    {
        return WebTimeOut;
    }

    public void gotPingDespatch(long lSeq)
    {
    }

    /**
     * The result depends only on IP.isNum applied to the stored address, which may be null.
     */
    public boolean isOK()
    {
        return IP.isNum(sIp);
    }

    public boolean isWantingPortTest()
    {
        // The port test is wanted only for a port above 0, so a port of 0 or below turns it off.
        if(getPort() > 0)
            return true;
        return false;
    }

    public boolean isWantingWebTest()
    {
        // The web and DNS tests are wanted whenever their field is non-empty after trimming.
        return !getWeb().equals("");
    }

    public boolean isWantingDnsTest()
    {
        return !getDnsname().equals("");
    }

    public void parSave(Parse p) 
    {
        // Keys carry a type prefix (n for int, b for boolean), except for the string fields. The
        // ping, port, web and SNMP last-run times and Position are not written.
        p.write("Name", getName());
        p.write("Ip", getIp());
        p.write("Agent", getAgent());
        p.write("nPort", getPort());
        p.write("nPingProtocol", getPingProtocol());
        p.write("nPingPort", getPingPort());
        p.write("nPingTimeOut", getPingTimeOut());
        p.write("nPingSize", getPingSize());
        p.write("nPortTimeOut", getPortTimeOut());
        p.write("nWebTimeOut", getWebTimeOut());
        p.write("nSnmpTimeOut", getSnmpTimeOut());
        p.write("Web", getWeb());
        p.write("WebUsercode", getWebUsercode());
        p.write("WebPassword", getWebPassword());
        p.write("SnmpCommunity", getSnmpCommunity());
        p.write("Dnsname", getDnsname());
        p.write("Dnsserver", getDnsserver());
        p.write("nDnsTimeOut", getDnsTimeOut());
        p.write("bSnmp", getSnmp());
        p.write("bRouter", getRouter());
        p.write("bWantingPing", getPingTest());
        // The router timeout, time and community are written only when router testing is on, so a
        // reader must treat them as optional.
        if(getRouter())
        {
            p.write("nRouterTimeOut", getRouterTimeOut());
            p.write("lRouterTime", getRouterTime());
            p.write("RouterCommunity", getRouterCommunity());
        }
    }

    public void setEmailMin(String sEmailMin)
    {
    }

    public void setSuppressAppletDisplay(String sSuppressAppletDisplay)
    {
    }

    public void setLastEmailTime0(String sLastEmailTime0)
    {
    }

    public void setLastEmailTime1(String sLastEmailTime1)
    {
    }

    public void setLastEmailTime2(String sLastEmailTime2)
    {
    }

    public void setThreshold0(String sThreshold0)
    {
    }

    public void setThreshold1(String sThreshold1)
    {
    }

    public void setThreshold2(String sThreshold2)
    {
    }

    public void setThreshold3(String sThreshold3)
    {
    }

    public void setThreshold4(String sThreshold4)
    {
    }

    public void setThreshold5(String sThreshold5)
    {
    }

    public void setRDTime(String sRDTime)
    {
    }

    public void setRDSeq(String sRDSeq)
    {
    }

    public void setRDMs(String sRDMs)
    {
    }

    public void setRDType(String sRDType)
    {
    }

    public void setRDLastSeq(int nRDLastSeq)
    {
    }

    public void setRDRouter0(String sRouter0)
    {
    }

    public void setRDRouter1(String sRouter1)
    {
    }

    public void setRDRouter2(String sRouter2)
    {
    }

    public void setRDRouter3(String sRouter3)
    {
    }

    public void setRDRouter4(String sRouter4)
    {
    }

    public void setRDRouter5(String sRouter5)
    {
    }

    public void setRDRouter6(String sRouter6)
    {
    }

    public void setRDRouterPortIn(String sPortIn)
    {
    }

    public void setRDRouterPortOut(String sPortOut)
    {
    }

    public void setIp(String sIp)
    {
        this.sIp = sIp.trim();
    }

    public void setName(String sName)
    {
        this.sName = sName.trim();
    }

    public void setAgent(String sAgent)
    {
        this.sAgent = sAgent.trim();
    }

    public void setPingPort(int nPingPort)
    {
        PingPort = nPingPort;
    }

    public void setPingProtocol(int nPingProtocol)
    {
        PingProtocol = nPingProtocol;
    }

    public void setPingSize(int nPingSize)
    {
        PingSize = nPingSize;
    }

    public void setPingTime(long lPingTime)
    {
        this.lPingTime = lPingTime;
    }

    public void setPingTime(String sPingTime)
    {
        try
        {
            // Text that is not a number, or null, leaves the previous time as it was. The other
            // parse setters work the same way.
            lPingTime = Long.parseLong(sPingTime.trim());
        }
        catch(Exception ex)
        { 
        }
    }

    public void setPingTimeOut(int nPingTimeOut)
    {
        PingTimeOut = nPingTimeOut;
    }

    public void setDnsTimeOut(int nDnsTimeOut)
    {
        DnsTimeOut = nDnsTimeOut;
    }

    public void setDnsname(String sDnsname)
    {
        this.sDnsname = sDnsname.trim();
    }

    public void setDnsserver(String sDnsserver)
    {
        this.sDnsserver = sDnsserver.trim();
    }

    public void setPort(int nPort)
    {
        Port = nPort;
    }

    public void setPort(String sPort)
    {
        try
        {
            // For example, " 8080 " sets port 8080, while "abc" keeps the old port.
            Port = Integer.parseInt(sPort.trim());
        }
        catch(Exception ex)
        {        }
    }

    public void setPortTime(long lPortTime)
    {
        this.lPortTime = lPortTime;
    }

    public void setPortTime(String sPortTime)
    {
        try
        {
            lPortTime = Long.parseLong(sPortTime.trim());
        }
        catch(Exception ex)
        { 
        }
    }

    public void setPortTimeOut(int nPortTimeOut)
    {
        PortTimeOut = nPortTimeOut;
    }


    public void setPosition(int nPosition)
    {
        Position = nPosition;
    }

    public void setRouter(boolean bRouter)
    {
        this.bRouter = bRouter;
    }

    public void setRouterCommunity(String sRouterCommunity)
    {
        this.sRouterCommunity = sRouterCommunity.trim();
    }

    public void setRouterTime(long lRouterTime)
    {
        this.lRouterTime = lRouterTime;
    }

    public void setRouterTime(String sRouterTime)
    {
        try
        {
            lRouterTime = Long.parseLong(sRouterTime.trim());
        }
        catch(Exception ex)
        { 
        }
    }

    public void setRouterTimeOut(int nRouterTimeOut)
    {
        RouterTimeOut = nRouterTimeOut;
    }

    public void setSnmp(boolean bSnmp)
    {
        this.bSnmp = bSnmp;
    }

    public void setSnmpCommunity(String sSnmpCommunity)
    {
        this.sSnmpCommunity = sSnmpCommunity.trim();
    }

    public void setSnmpTime(long lSnmpTime)
    {
        this.lSnmpTime = lSnmpTime;
    }

    public void setSnmpTime(String sSnmpTime)
    {
        try
        {
            lSnmpTime = Long.parseLong(sSnmpTime.trim());
        }
        catch(Exception ex)
        { 
        }
    }

    public void setSnmpTimeOut(int nSnmpTimeOut)
    {
        SnmpTimeOut = nSnmpTimeOut;
    }

    public void setWantingPing(boolean bWantingPing)
    {
        this.bWantingPing = bWantingPing;
    }

    public void setWeb(String sWeb)
    {
        this.sWeb = sWeb.trim();
    }

    public void setWebUsercode(String sWebUsercode)
    {
        this.sWebUsercode = sWebUsercode.trim();
    }

    public void setWebPassword(String sWebPassword)
    {
        this.sWebPassword = sWebPassword.trim();
    }

    public void setWebTime(long lWebTime)
    {
        this.lWebTime = lWebTime;
    }

    public void setWebTime(String sWebTime)
    {
        try
        {
            lWebTime = Long.parseLong(sWebTime.trim());
        }
        catch(Exception ex)
        { 
        }
    }

    public void setWebTimeOut(int nWebTimeOut)
    {
        WebTimeOut = nWebTimeOut;
    }
}

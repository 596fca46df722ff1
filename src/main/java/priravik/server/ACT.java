package priravik.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

// Settings of a single ACT, persisted as a comma separated key=value line in act-<id>.db
public class ACT extends ISharedConfig {
	
	public static final int STATUS_UNREGISTERED = -1;
	public static final int STATUS_REJECTED = 0;
	public static final int STATUS_PERMITTED = 1;
	public static final int STATUS_REJECTEDFOREVER = 2;

	private String m_id;
	private String m_iname;
	private String m_fname;
	private int m_nStatus;
	private String m_agentId;
	private String m_instanceId;
	private int m_nTXWindow;
	private int m_nRXWindow;
	private int m_nMTU;
	private boolean m_bNegotiateMTU;
	private int m_nTestDelay;
	private int m_nMaxTestDelay;
	private boolean m_bNetMonitor;
	private String m_ip;
	private long  m_lLastConnect;
	private boolean m_bNQC;
	private int m_nCurrentFirmware;
	private int m_nTargetFirmware;
	private String m_group;
	private String m_hbssConfig;
	private boolean m_bServer;
	private int m_ServerLevel; // 0 false, 1 satellite, 2 full server
	private boolean m_bResetWorkOrder;
	private boolean m_bResetDevice;
	private boolean m_bAgentsAssigned;
	private Hashtable m_serverOptions; // string:string only

	
	public ACT(SharedConfigCloneParams props) {
		this.m_id = (String) props.params[0];
		setCloneParams(props);
		load();
	}

	public ACT(String actId) {
		m_id = actId;
		m_nStatus = STATUS_UNREGISTERED;
		m_nTXWindow = 65535;
		m_nRXWindow = 65535;
		m_nMTU = 1492;
		m_nTestDelay = 8;
		m_nMaxTestDelay = 300;
		m_nCurrentFirmware = -1;
		m_nTargetFirmware = 0;
		m_bNegotiateMTU = true;
		m_bNetMonitor = true;
		m_bResetWorkOrder = false;
		m_bResetDevice = false;
		m_bAgentsAssigned = false;
		m_ServerLevel = 0;
		m_serverOptions = new Hashtable();
		load();
		init(); // register with the shared config
	}
	
	protected File getFile() {
		return new File(ACTs.ACTS_DIR, "act-" + m_id + ".db");
	}
	
	protected String getFileName() {
		return new File(ACTs.ACTS_DIR, "act-" + m_id + ".db").toString();
	}
	
	public void init() {
		SharedConfigCloneParams props = new SharedConfigCloneParams();
		props.params = new Object[] { m_id };
		setCloneParams(props);
		Boot.getSharedConfig().addHook(getFile(), this, (byte) 1);
	}
	
	private boolean load() {
		String buffer = null;
		IPlugin[] plugins = null;
		try {
			File aFile = getFile();
			if(!aFile.exists()) return false;
			plugins = Boot.getPlugins().getPlugins();
			buffer = new String(Util.readFile(getFile().toString()));
			StringTokenizer b = new StringTokenizer(buffer, ",");
			Hashtable serverOptions = new Hashtable();
			while(b.hasMoreTokens()) {
				String line = b.nextToken();
				int idx = line.indexOf('=');
				if(idx > 0) {
					String key = line.substring(0, idx);
					String value = line.substring(idx + 1);
					if (key.equals("id")) {
						m_id = value;
					}else if (key.equals("friendlyname") || key.equals("fname")) {
						m_fname = ((value == null || "-".equals(value)) ? null : Util.dec(value));
					}else if (key.equals("iname")) {
						m_iname = ((value == null || "-".equals(value)) ? null : Util.dec(value));
					} else if (key.equals("group")) {
						m_group = ((value == null || "-".equals(value)) ? null : Util.dec(value));
					} else if(key.equals("ip")) {
						m_ip = ((value == null || "-".equals(value)) ? null : value);
					} else if (key.equals("status")) {
						m_nStatus = Integer.parseInt(value);
					} else if (key.equals("rtaid")) {
						m_agentId = ((value == null || "-".equals(value)) ? null : value);
					} else if (key.equals("instanceid")) {
					  m_instanceId = ((value == null || "-".equals(value)) ? null : value);
					} else if(key.equals("txwin")) {
						m_nTXWindow = Integer.parseInt(value);
					} else if(key.equals("rxwin")) {
						m_nRXWindow = Integer.parseInt(value);
					} else if (key.equals("mtu")) {
						m_nMTU = Integer.parseInt(value);
					} else if (key.equals("negotiatemtu")) {
						m_bNegotiateMTU = "y".equals(value)? true : false;
					} else if (key.equals("resetworkorder")) {
						m_bResetWorkOrder = "y".equals(value)? true : false;
					} else if (key.equals("resetdevice")) {
						m_bResetDevice = "y".equals(value)? true : false;
					} else if (key.equals("agents")) {
						m_bAgentsAssigned = "y".equals(value)? true : false;
					} else if (key.equals("testdelay")) {
						m_nTestDelay = Integer.parseInt(value);
					} else if (key.equals("maxtestdelay")) {
						m_nMaxTestDelay = Integer.parseInt(value);
					} else if (key.equals("netmonitor")) {
						m_bNetMonitor = "y".equals(value)? true : false;
					} else if(key.equals("nqc")) {
						m_bNQC = "y".equals(value)? true : false;
					} else if(key.equals("curfirmware")) {
						m_nCurrentFirmware = Integer.parseInt(value);
					} else if (key.equals("tgtfirmware")) {
						m_nTargetFirmware = Integer.parseInt(value);
					} else if (key.equals("lastconnect")) {
						m_lLastConnect = Long.parseLong(value);
					}else if (key.equals("hbsscfg")) {
					  m_hbssConfig = ((value == null || "-".equals(value)) ? null : Util.dec(value));
					}else if (key.equals("server")) {
					  m_ServerLevel = "y".equals(value) ? 2 : "a".equals(value) ? 1 : 0;
					}
					for(int i = 0; i < plugins.length; i++) {
						if(plugins[i] == null) continue;
						if(key.startsWith(plugins[i].getName() + ".")) {
							serverOptions.put(key, value);
						}
					}
				}
			}
			m_serverOptions = serverOptions;
			if(m_id != null) return true;
			else return false;
		} catch (Exception e) {
			Boot.appLog("ACT.load cannot update ACT from line: " + ((buffer == null) ? "blank" : buffer) + " e:" + e.getMessage());
			return false;
		}
	}

	public String getId() {
		return m_id;
	}
	
	public String getName() {
		return m_fname;
	}

	public void setName(String name) {
		m_fname = name;
	}

	public boolean setInternalName(String name) {
		boolean bUpdated = ((m_iname == null) ? name != null : !m_iname.equals(name));
		m_iname = name;
		return bUpdated;
	}

	public boolean isServerCapable() {
	  // firmware type is the top byte of the release
	  int fwtype = (getCurrentFirmwareRelease() >> 24) & 0xff;
	  if(fwtype == 3 || fwtype == 5 || fwtype == 6) return true;
	  if (isNetQCheck()) return true;
	  return false;
	}
	
	public String getInternalName() {
		return m_iname;
	}
	
	public String getIP() {
		return m_ip;
	}
	
	public boolean setIP(String ip) {
		boolean bUpdated = ((m_ip == null) ? ip != null : !m_ip.equals(ip));
		m_ip = ip;
		return bUpdated;
	}
	
	public String getGroup() {
		return m_group;
	}

	public void setGroup(String s) {
		m_group = s;
	}

	public void setCurrentFirmwareRelease(int rel) {
		m_nCurrentFirmware = rel;
	}
	
	public int getCurrentFirmwareRelease() {
		return m_nCurrentFirmware;
	}

	public void setTargetFirmwareRelease(int rel) {
		m_nTargetFirmware = rel;
	}

	public int getTargetFirmwareRelease() {
		return m_nTargetFirmware;
	}

	public int getStatus() {
		return m_nStatus;
	}
	
	public void setStatus(int n) {
		m_nStatus = n;
	}
	
	public boolean isNetQCheck() {
		return m_bNQC;
	}
	
	public void setNetQCheck(boolean b) {
		m_bNQC = b;
	}
	
	public void setResetWorkorder(boolean b) {
	  m_bResetWorkOrder = b;
	}
	
	public void setResetDevice(boolean b) {
	  m_bResetDevice = b;
	}

	public void setAgentsAssigned(boolean b) {
	  m_bAgentsAssigned = b;
	}
	
	public String getAgentId() {
		return m_agentId;
	}

	public void setAgentId(String id) {
		m_agentId = id;
	}

	public String getInstanceId() {
		return m_instanceId;
	}

	public void setInstanceId(String id) {
		m_instanceId = id;
	}

	public int getMTU() {
		return m_nMTU;
	}
	
	public void setMTU(int n) {
		m_nMTU = n;
	}
	
	public boolean isNegotiateMTU() {
		return m_bNegotiateMTU;
	}
	
	public void setNegotiateMTU(boolean b) {
		m_bNegotiateMTU = b;
	}
	
	public int getTestDelay() {
		return m_nTestDelay;
	}
	
	public void setTestDelay(int n) {
		m_nTestDelay = n;
	}
	
	public int getMaxTestDelay() {
	  return m_nMaxTestDelay;
	}
	
	public void setMaxTestDelay(int n) {
	  m_nMaxTestDelay = n;
	}
	
	public boolean isResetWorkerOrder() {
	  return  m_bResetWorkOrder;
	}
	
	public boolean isResetDevice() {
	  return m_bResetDevice;
	}
	
	public boolean isAgentsAssigned() {
	  return m_bAgentsAssigned;
	}

	public boolean isMonitorNet() {
		return m_bNetMonitor;
	}
	
	public void setMonitorNet(boolean b) {
		m_bNetMonitor = b;
	}
	
	public int getRXWindow() {
		return m_nRXWindow;
	}
	
	public void setRXWindow(int n) {
		m_nRXWindow = n;
	}
	
	public int getTXWindow() {
		return m_nTXWindow;
	}
	
	public void setTXWindow(int n) {
		m_nTXWindow = n;
	}

	public String getHBSSConfigName() {
	  return m_hbssConfig;
	}
	
	public void setHBSSConfigName(String s) {
	  m_hbssConfig = s;
	}
	
	public int getServerlevel() {
	  return m_ServerLevel;
	}

	public String getServerLevelAsString() {
	  switch(m_ServerLevel) {
	    case 0:
	      return "Disabled";
	    case 1:
	      return "Satellite";
	    case 2:
	      return "Server";
	  }
	  return "Disabled";
	}
	
  public boolean isServerEnabled() {
    if(m_ServerLevel == 2) {
      return true;
    }
    return false;
  }

  public void setServerLevel(int l) {
    m_ServerLevel = l;
  }
	
	public String getServerOption(String name) {
		return (m_serverOptions == null)? null : (String) m_serverOptions.get(name);
	}
	
  public Hashtable getServerOptions(boolean bIncludePluginsOrDC, boolean bIncludeLicense) {
	  if(!bIncludePluginsOrDC) {
	    return m_serverOptions;
	  }
	  Hashtable tbl = new Hashtable();
	  IPlugin[] plugins = null;
	  try {
	    plugins = Boot.getPlugins().getPlugins();
	  }catch(Exception e) { }
	  for(int i = 0; plugins != null && i < plugins.length; i++) {
	    Object[][] pop = plugins[i].getMSSOptions();
	    String pn = plugins[i].getName();

      for(int j = 0; pop != null && j < pop[0].length; j++) {
        if(pop[0][j] == null || pop[1][j] == null) continue;
        String optionname = (String) pop[0][j];
        // prefix with the plugin name unless already fully qualified
        if(!optionname.startsWith(pn + ".")) optionname = pn + "." + optionname;
        tbl.put(optionname, pop[1][j].toString());
      }
	  }
	  for(Enumeration e = m_serverOptions.keys(); e.hasMoreElements(); ) {
	    String key = (String) e.nextElement();
	    tbl.put(key, (String) m_serverOptions.get(key));
	  }
	  if(bIncludeLicense) {
      tbl.put("license=", (Boot.isTrial() || Boot.getLH() == null) ? "trial" : Boot.getLH().getRawLicense());
      tbl.put("license2=", (Boot.isTrial2() || Boot.getLH2() == null) ? "trial" : Boot.getLH2().getRawLicense());
	  }
	  return tbl;
	}
	
	public void setServerOption(String name, String value) {
		m_serverOptions.put(name, value);
	}
	
	public long getLastConnect() {
	  // reset lastconnect to 0 if it is older than 10 minutes
	  if(System.currentTimeMillis() - m_lLastConnect > 10*60*1000l) {
	    m_lLastConnect = 0l;
	  }
    return m_lLastConnect;
	}
	public void connected() {
    m_lLastConnect = System.currentTimeMillis();
	}
	public void setLastConnectMin(long l) {
	  m_lLastConnect = Math.max(l, m_lLastConnect);
	}
	
	/*
	 * For NQC instances true only if the id is permitted by the NetQCheck licenses,
	 * otherwise always true
	 */
	public boolean haveServerLicense() {
	  if(m_bNQC) {
	    return Boot.getNetQCheckLicenses().isIDPermitted(true, m_id);
	  }
	  return true;
	}
	
	public String toString() {
		StringBuffer line = new StringBuffer();
		line.append("id=").append(m_id).append(",");
		line.append("fname=").append((m_fname == null ? "-" : Util.enc(m_fname))).append(",");
		line.append("group=").append((m_group == null ? "-" : Util.enc(m_group))).append(",");
		line.append("ip=").append((m_ip == null ? "-" : m_ip)).append(",");
		line.append("status=").append(m_nStatus).append(",");
		line.append("rtaid=").append((m_agentId == null ? "-" : m_agentId)).append(",");
		line.append("instanceid=").append((m_instanceId == null ? "-" : m_instanceId)).append(",");
		line.append("txwin=").append(m_nTXWindow).append(",");
		line.append("rxwin=").append(m_nRXWindow).append(",");
		line.append("mtu=").append(m_nMTU).append(",");
		line.append("negotiatemtu=").append(m_bNegotiateMTU? "y" : "n").append(",");
		line.append("resetworkorder=").append(m_bResetWorkOrder? "y" : "n").append(",");
		line.append("resetdevice=").append(m_bResetDevice? "y" : "n").append(",");
		line.append("agents=").append(m_bAgentsAssigned? "y" : "n").append(",");
		line.append("testdelay=").append(m_nTestDelay).append(",");
		line.append("maxtestdelay=").append(m_nMaxTestDelay).append(",");
		line.append("netmonitor=").append(m_bNetMonitor? "y" : "n").append(",");
		line.append("nqc=").append(m_bNQC? "y" : "n").append(",");
		line.append("curfirmware=").append(m_nCurrentFirmware).append(",");
		line.append("tgtfirmware=").append(m_nTargetFirmware).append(",");
		line.append("lastconnect=").append(m_lLastConnect).append(",");
		line.append("iname=").append((m_iname == null ? "-" : Util.enc(m_iname))).append(",");
    line.append("hbsscfg=").append((m_hbssConfig == null ? "-" : Util.enc(m_hbssConfig))).append(",");
    // y = server, a = satellite, n = disabled
    line.append("server=").append( m_ServerLevel == 2 ? "y" : m_ServerLevel == 1 ? "a" : "n").append(",");
		line.append(Util.hashTableToString(m_serverOptions, ",", "="));
		return line.toString();
	}

	public boolean updateConfig() {
		return load();
	}
	
	protected String doSave() {
		try {
			String rv = toString();
			String status = Boot.getSharedConfig().postUpdate(getFile(), rv, FileChangeSpec.TYPE_ASCII);
			if(status == null) writeFile(rv);
			return status;
		} catch (Exception e) {
			Boot.appLog("ACT.doSave exception:" + e.getMessage());
			return "error:" + e;
	    }
	}

	protected void writeFile(String line) throws IOException{
		FileWriter fw = null;
		try {
      getFile().getParentFile().mkdirs();
			fw = new FileWriter(getFile());
			fw.write(((line == null) ? toString() : line));
		} finally {
			try {fw.close();}catch(Exception e){}
		}
	}
	
	public static ACT fromOldFormatString(String buffer) {
		try {
			IPlugin[] plugins = Boot.getPlugins().getPlugins();
			ACT a = new ACT();
			StringTokenizer b = new StringTokenizer(buffer, ",");
			while(b.hasMoreTokens()) {
				String line = b.nextToken();
				int idx = line.indexOf('=');
				if(idx > 0) {
					String key = line.substring(0, idx);
					String value = line.substring(idx + 1);
					if (key.equals("id")) {
						a.m_id = value;
					}else if (key.equals("friendlyname") || key.equals("fname")) {
						a.m_fname = ((value == null || "-".equals(value)) ? null : Util.dec(value));
					}else if (key.equals("iname")) {
					  a.m_iname = ((value == null || "-".equals(value)) ? null : Util.dec(value));
					} else if (key.equals("group")) {
						a.m_group = ((value == null || "-".equals(value)) ? null : Util.dec(value));
					} else if(key.equals("ip")) {
						a.m_ip = ((value == null || "-".equals(value)) ? null : value);
					} else if (key.equals("status")) {
						a.m_nStatus = Integer.parseInt(value);
					} else if (key.equals("rtaid")) {
						a.m_agentId = ((value == null || "-".equals(value)) ? null : value);
					} else if (key.equals("instanceid")) {
					  a.m_instanceId = ((value == null || "-".equals(value)) ? null : value);
					} else if(key.equals("txwin")) {
						a.m_nTXWindow = Integer.parseInt(value);
					} else if(key.equals("rxwin")) {
						a.m_nRXWindow = Integer.parseInt(value);
					} else if (key.equals("mtu")) {
						a.m_nMTU = Integer.parseInt(value);
					} else if (key.equals("negotiatemtu")) {
						a.m_bNegotiateMTU = "y".equals(value)? true : false;
					} else if (key.equals("testdelay")) {
						a.m_nTestDelay = Integer.parseInt(value);
					} else if (key.equals("maxtestdelay")) {
						a.m_nMaxTestDelay = Integer.parseInt(value);
					} else if (key.equals("netmonitor")) {
						a.m_bNetMonitor = "y".equals(value)? true : false;
					} else if(key.equals("nqc")) {
						a.m_bNQC = "y".equals(value)? true : false;
					} else if(key.equals("curfirmware")) {
						a.m_nCurrentFirmware = Integer.parseInt(value);
					} else if (key.equals("tgtfirmware")) {
						a.m_nTargetFirmware = Integer.parseInt(value);
					} else if (key.equals("lastconnect")) {
						a.m_lLastConnect = Long.parseLong(value);
					}else if (key.equals("hbsscfg")) {
					  a.m_hbssConfig = ((value == null || "-".equals(value)) ? null : Util.dec(value));
					}else if (key.equals("server")) {
					  a.m_ServerLevel = "y".equals(value) ? 2 : "a".equals(value) ? 1 : 0;
					}
					for(int i = 0; i < plugins.length; i++) {
						if(plugins[i] == null) continue;
						if(key.startsWith(plugins[i].getName() + ".")) {
							a.m_serverOptions.put(key, value);
						}
					}
				}
			}
			if(a.m_id != null) return a;
			else return null;
		} catch (Exception e) {
			Boot.appLog("ACL.fromOldFormatString cannot create ACT from line " + ((buffer == null) ? "blank" : buffer) + " e:" + e.getMessage());
			return null;
		}
	}
	
	private ACT() {
		m_serverOptions = new Hashtable();
	}
}

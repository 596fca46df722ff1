package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.io.Parse;

import java.io.File;
import java.util.Hashtable;

public class MonitorManager implements Runnable {

	/* Monitor types */
	public static final int TYPEPING = 0;
	public static final int TYPEPORT = 1;
	public static final int TYPEHTTP = 2;
	public static final int TYPEDNS = 3;
	public static final int TYPESNMP = 4;
	public static final int TYPEROUTER = 5;
	public static final int TYPEFTP = 6;
	public static final int TYPESIP = 7;
	public static final int TYPEPOP3 = 8;
	public static final int TYPESMTP = 9;
	public static final int TYPENNTP = 10;
	public static final int TYPEDHCP = 11;
	public static final int NUMTYPES = 12;

	
	private static MonitorTestList m_mtlist;
	private static MonitorRealtimeDataList m_mrdlist = null;
	private Thread m_thread;

	public MonitorManager() {
		m_thread = new Thread(this, "MSS-MonitorManager");
		m_thread.start();
	}

	private static boolean bStringPresent(String sList[], String sName) {
		for (int i = 0; i < sList.length; i++) {
			if (sList[i] != null) {
				if (sList[i].equals(sName)) {
					return (true);
				}
			}
		}
		return (false);
	}

	public int[] getMonitorCountersArray() {
		int iSummary[] = new int[4];
		long nTimeStart = System.currentTimeMillis() - (INI.getValue("nArchiveMin", 5) * 60 * 1000);
		long nTimeEnd = System.currentTimeMillis();
		int iUsers = 0;
		int iGlobalDown = 0;
		int iGlobalCrit = 0;
		int iGlobalWarn = 0;
		int iMonitors = (m_mrdlist == null ? 0 : m_mrdlist.size());
		int iGlobalWarnEntry = 0;

		iGlobalDown = 0;
		iGlobalCrit = 0;
		iGlobalWarn = 0;
		MonitorRealtimeData mrd = new MonitorRealtimeData();
		TestSpecs tss = null;
		TestSpec ts = null;
		IPlugin ip = null;
		String sPointTitles[] = null;

		for (int iMon = 0; iMon < iMonitors; iMon++) {
			int iEntryDown = 0;
			int iEntryCrit = 0;
			int iEntryWarn = 0;
			mrd = m_mrdlist.getEntityAt(iMon);

			float sPluginTotals[] = mrd == null ? null : mrd.getTotals(nTimeStart, nTimeEnd);
			String sPluginName = null;
			tss = null;
			ts = mrd == null ? null : Boot.getTestSpecs(false).getTestSpec(mrd.getTestspec());

			sPluginName = ts == null ? null : ts.getPluginNames()[0];
			ip = sPluginName == null ? null : Boot.getPlugins().getPlugin(sPluginName);

			DatabaseField dbf[] = ip == null ? null : ip.getAllDatabaseFields();
			String sCriticalName = null;
			String sWarnName = null;
			int iCritical = 0;
			int iWarn = 0;

			/* no totals, or a value of 100 at offset 1, counts as down */
			if (sPluginTotals == null || sPluginTotals == null || sPluginTotals[1] == 100) {
				iEntryDown++;
			} else {
				for (int iSum = 0; (dbf != null && iSum < dbf.length); iSum++) {
					sCriticalName = ip.getName() + "." + dbf[iSum].iname + ".critical";
					sWarnName = ip.getName() + "." + dbf[iSum].iname + ".warning";

					iCritical = (INI.getValue(sCriticalName, 0) != 0 ? INI.getValue(sCriticalName, 0)
							: dbf[iSum].defaultCriticalValue);
					iWarn = (INI.getValue(sWarnName, 0) != 0 ? INI.getValue(sWarnName, 0) : dbf[iSum].defaultWarnValue);

					if (iCritical > 0 && sPluginTotals[iSum] > iCritical) {
						iEntryCrit++;
					} else if (iWarn > 0 && sPluginTotals[iSum] > iWarn) {
						iEntryWarn++;
					}
				}
			}

			if (iEntryDown != 0) {
				iSummary[3]++;
			} else if (iEntryCrit != 0) {
				iSummary[2]++;
			} else if (iEntryWarn != 0) {
				iSummary[1]++;
			}
			Boot.appLog("getMonitorCountersArray name=" + mrd.getName() + " gettestspec " + "iGlobalDown="
					+ iSummary[3] + " iGlobalCrit=" + iSummary[2] + " iGlobalWarn=" + iSummary[1]);
		}

		iSummary[0] = iMonitors - (iSummary[3] + iSummary[2] + iSummary[1]);
		return iSummary;
	}

	public static MonitorRealtimeDataList getMonitorRealtimeDataList() {
		return (m_mrdlist);
	}

	public static MonitorTestList getMonitorTestList() {
		return (m_mtlist);
	}

	private static void hostsFileLoad(boolean bAddToMSS) {
		long nStart = 0;
		long nLoaded = 0;
		MonitorTestList mlist = null;

		try {

			if (new File(hostsFileName()).exists()) {
				nStart = System.currentTimeMillis();
				mlist = (MonitorTestList) Parse.load(new File(hostsFileName()));

				if (mlist != null) {
					nLoaded = System.currentTimeMillis();

					if (mlist != null && mlist.size() > 0) {
						m_mtlist = mlist;
					}

				}
			} else {
				m_mtlist = new MonitorTestList();
			}

			Boot.appLog("MonitorManager.hostsFileLoad() read=" + m_mtlist.size() + " load in " + (nLoaded - nStart)
					+ " ms", false);

		} catch (Exception e) {
			Boot.appLog("MonitorManager.hostsFileLoad() exception: " + e.getMessage(), false);
		}
	}

	public static String hostsFileName() {
		return ("hosts.txt");
	}

	public static void hostsFileSave() {
		try {

			if (m_mtlist != null) {
				m_mtlist.setTime();
				StringBuffer sBuf = Parse.save(m_mtlist);

				if (sBuf != null) {
					if (!Parse.save(new File(hostsFileName()), sBuf)) {
						Boot.appLog("MonitorManager.hostsFileSave() failure", false);
					}
				}

			}

		} catch (Exception e) {
			Boot.appLog("MonitorManager.hostsFileSave() exception: " + e.getMessage(), false);
		}
	}

	private static void hostsMonitorEntityListLoad() {
		try {
			hostsFileSave();
			hostsFileLoad(true);

			/* going to nix duplicates */
			String sNames[] = new String[m_mtlist.size()];
			MonitorTest nem = new MonitorTest();

			for (int iPass = 0; iPass < m_mtlist.size(); iPass++) {
				nem = m_mtlist.getEntityAt(iPass);

				/* create key out of ip and name */
				String sKeyBase = nem.getIp() + "/" + nem.getName();

				if (bStringPresent(sNames, sKeyBase)) {
					int iNewNum = iPass;

					for (;;) {
						iNewNum++;
						String sNewKey = nem.getName() + "-" + iNewNum;

						if (m_mtlist.findByIpandName(nem.getIp(), sNewKey) == null) {
							sKeyBase = nem.getIp() + "/" + nem.getName() + "(" + sNewKey + ")";
							nem.setName(sNewKey);
							Boot.appLog("MonitorManager.hostListLoad renaming duplicate " + sKeyBase + " at " + iPass
									+ " in list", false);
							m_mtlist.update(nem, iPass);
							break;
						}
					}
				}

				/* remember we've been here */
				sNames[iPass] = sKeyBase;

			}

		} catch (Exception e) {
			Boot.appLog("MonitorManager.hostListLoad exception:" + e.getMessage(), false);
		}
	}

	private void hostsFileModify() {
		try {

			if (new File(hostsFileName()).exists()) {
				String sData[] = IO.readFileLines(hostsFileName());
				int iLines = (sData == null ? 0 : sData.length);
				int iModified = 0;

				for (int i = 0; i < iLines; i++) {
					String line = sData[i];

					if (line.indexOf("Start.NetworkEntityList = {") > -1) {
						iModified++;
						sData[i] = "Start.priravik.server.MonitorTestList = {";
					} else if (line.indexOf(" Entity.NetworkEntity = {") > -1) {
						iModified++;
						sData[i] = " Entity.priravik.server.MonitorTest = {";
					}
				}

				if (iLines > 0) {
					IO.writeFileLines(hostsFileName(), sData);
					Boot.appLog("MonitorManager.hostsFileModify() " + iLines + " lines, " + iModified + " modified");
				}

			} else {
				Boot.appLog("MonitorManager.hostsFileModify() file " + hostsFileName() + " not found");
			}

		} catch (Exception e) {
			Boot.appLog("MonitorManager.hostsFileModify() exception: " + e.getMessage(), false);
		}
	}

	public static void kill() {
		Boot.appLog("MonitorManager.kill cleanup MonitorEntitylist...", false);
	}

	public static void newSettings() {
	}

	public void run() {
		try {
			m_mrdlist = new MonitorRealtimeDataList();
			hostsMonitorEntityListLoad();

			if (new File(VisualPulseINI.makeFilename()).exists()) {
				VisualPulseINI.load();
				INI.setValue("ping.interval", VisualPulseINI.get("nPingMS", 5000));
				INI.setValue("ping.timeout", VisualPulseINI.get("nPingTimeout", 8000));
				INI.setValue("ping.size", VisualPulseINI.get("nPingSize", 105));
				INI.setValue("ping.port", VisualPulseINI.get("nPingPort", 80));

				INI.setValue("port.interval", VisualPulseINI.get("nPortMS", 1) * VisualPulseINI.get("nPingMS", 5000));
				INI.setValue("port.port", VisualPulseINI.get("nPingPort", 80));
				INI.setValue("port.timeout", VisualPulseINI.get("nPortTimeout", 5000));

				INI.setValue("web.interval", VisualPulseINI.get("nWebMS", 2) * VisualPulseINI.get("nPingMS", 5000));
				INI.setValue("web.timeout", VisualPulseINI.get("nWebTimeout", 10000));

				INI.setValue("snmp.interval", VisualPulseINI.get("nSnmpMS", 4) * VisualPulseINI.get("nPingMS", 5000));
				INI.setValue("snmp.timeout", VisualPulseINI.get("nSnmpTimeout", 10000));

				INI.setValue("router.interval",
						VisualPulseINI.get("nRouterMS", 4) * VisualPulseINI.get("nPingMS", 5000));
				INI.setValue("router.timeout", VisualPulseINI.get("nRouterTimeout", 20000));

				INI.setValue("nDisplayEntries", VisualPulseINI.get("nDisplayEntries", 1000));
				INI.setValue("nArchiveMin", VisualPulseINI.get("nArchiveMin", 5));

				/* loss and latency thresholds */
				INI.setValue("ping.loss.critical", VisualPulseINI.get("nPingCriticalLoss", 6));
				INI.setValue("ping.loss.warning", VisualPulseINI.get("nPingWarningLoss", 3));

				INI.setValue("ping.latency.critical", VisualPulseINI.get("nPingCriticalMs", 1000));
				INI.setValue("ping.latency.warning", VisualPulseINI.get("nPingWarningMs", 250));

				INI.setValue("port.loss.critical", VisualPulseINI.get("nPortCriticalLoss", 6));
				INI.setValue("port.loss.warning", VisualPulseINI.get("nPortWarningLoss", 3));

				INI.setValue("port.latency.critical", VisualPulseINI.get("nPortCriticalMs", 1000));
				INI.setValue("port.latency.warning", VisualPulseINI.get("nPortWarningMs", 250));

				INI.setValue("web.loss.critical", VisualPulseINI.get("nWebCriticalLoss", 3));
				INI.setValue("web.loss.warning", VisualPulseINI.get("nWebWarningLoss", 1));

				INI.setValue("web.latency.critical", VisualPulseINI.get("nWebCriticalMs", 1500));
				INI.setValue("web.latency.warning", VisualPulseINI.get("nWebWarningMs", 1000));

				INI.setValue("snmp.loss.critical", VisualPulseINI.get("nSnmpCriticalLoss", 3));
				INI.setValue("snmp.loss.warning", VisualPulseINI.get("nSnmpWarningLoss", 1));

				INI.setValue("snmp.latency.critical", VisualPulseINI.get("nSnmpCriticalMs", 8000));
				INI.setValue("snmp.latency.warning", VisualPulseINI.get("nSnmpWarningMs", 4000));

				INI.setValue("router.loss.critical", VisualPulseINI.get("nRouterCriticalLoss", 3));
				INI.setValue("router.loss.warning", VisualPulseINI.get("nRouterWarningLoss", 1));

				INI.setValue("router.latency.critical", VisualPulseINI.get("nRouterCriticalMs", 15000));
				INI.setValue("router.latency.warning", VisualPulseINI.get("nRouterWarningMs", 5000));

				INI.setValue("router.ipios.critical", VisualPulseINI.get("nRouterCriticalIp", 30));
				INI.setValue("router.ipios.warning", VisualPulseINI.get("nRouterWarningIp", 10));

				INI.setValue("router.icmpios.critical", VisualPulseINI.get("nRouterCriticalIcmp", 30));
				INI.setValue("router.icmpios.warning", VisualPulseINI.get("nRouterWarningIcmp", 10));

				INI.setValue("router.tcpios.critical", VisualPulseINI.get("nRouterCriticalTcp", 30));
				INI.setValue("router.tcpios.warning", VisualPulseINI.get("nRouterWarningTcp", 10));

				INI.setValue("router.udpios.critical", VisualPulseINI.get("nRouterCriticalUdp", 10));
				INI.setValue("router.udpios.warning", VisualPulseINI.get("nRouterWarningUdp", 3));

				INI.setValue("router.snmpios.critical", VisualPulseINI.get("nRouterCriticalSnmp", 2));
				INI.setValue("router.snmpios.warning", VisualPulseINI.get("nRouterWarningSnmp", 1));

				INI.setValue("router.totalios.critical", VisualPulseINI.get("nRouterCriticalTotal", 15));
				INI.setValue("router.totalios.warning", VisualPulseINI.get("nRouterWarningTotal", 30));

				/* all done */
				IO.delete(VisualPulseINI.makeFilename());
			}

			if (new File(hostsFileName()).exists()) {
				hostsFileModify();
				hostsFileLoad(false);

				/* add tests to the local agent */
				Agents ags = Boot.getAgents(true);
				Agent agl = ags.getLocalAgent(true);
				TestSpecs tss = Boot.getTestSpecs(true);
				// convert MonitorNetworkEntities into Tests.
				if (agl != null) {
					MonitorTest nem = new MonitorTest();
					int iEntities = m_mtlist.size();

					for (int iNes = 0; iNes < iEntities; iNes++) {
						nem = m_mtlist.getEntityAt(iNes);
						/* ping ************************************************************* */
						if (nem.getPingTest()) {
							TestSpec ts = new TestSpec(agl.getFriendlyName() + "-Ping-" + nem.getName(), false,
									false);
							ts.setPluginNames(new String[] { "ping" });
							ts.setOption("ping", "host", nem.getName());
							ts.setOption("ping", "protocol", "" + nem.getPingProtocol());
							ts.setOption("ping", "port",
									"" + (nem.getPingPort() == 0 ? VisualPulseINI.get("nPingPort", 80)
											: nem.getPingPort()));
							ts.setOption("ping", "timeout",
									"" + (nem.getPingTimeOut() == 0 ? VisualPulseINI.get("nPingTimeout", 8000)
											: nem.getPingTimeOut()));
							ts.setOption("ping", "size", "" + (nem.getPingSize() == 0
									? VisualPulseINI.get("nPingSize", 105) : nem.getPingSize()));
							ts.setOption("ping", "interval", "" + (VisualPulseINI.get("nPingMS", 5000) * iEntities));

							Hashtable cores = ts.getOptionsFor("ping");
							Boot.appLog("ping " + cores.toString());

							tss.addEntry(ts);

							agl.createTest(AgentTest.TEST_TYPE_INFINITE_TEST, 0, VisualPulseINI.get("nArchiveMin", 5) * 60 * 1000)
									.setTestSpecId(ts.getTestSpecId());
						}

						/* port ************************************************************* */
						if (nem.isWantingPortTest()) {
							TestSpec ts = new TestSpec(agl.getFriendlyName() + "-Port-" + nem.getName(), false,
									false);
							ts.setPluginNames(new String[] { "port" });
							ts.setOption("port", "host", nem.getName());
							ts.setOption("port", "port",
									"" + (nem.getPort() == 0 ? VisualPulseINI.get("nPingPort", 80) : nem.getPort()));
							ts.setOption("port", "timeout", "" + (nem.getPortTimeOut() == 0
									? VisualPulseINI.get("nPortTimeout", 5000) : nem.getPortTimeOut()));
							ts.setOption("port", "interval",
									"" + (VisualPulseINI.get("nPortMS", 1) * VisualPulseINI.get("nPingMS", 5000)
											* iEntities));

							Hashtable cores = ts.getOptionsFor("port");
							Boot.appLog("port " + cores.toString());

							tss.addEntry(ts);

							agl.createTest(AgentTest.TEST_TYPE_INFINITE_TEST, 0, VisualPulseINI.get("nArchiveMin", 5) * 60 * 1000)
									.setTestSpecId(ts.getTestSpecId());
						}

						/* web ************************************************************* */
						if (nem.isWantingWebTest()) {
							TestSpec ts = new TestSpec(agl.getFriendlyName() + "-Web-" + nem.getName(), false,
									false);
							ts.setPluginNames(new String[] { "web" });
							ts.setOption("web", "host", nem.getName());
							ts.setOption("web", "url", nem.getWeb());
							ts.setOption("web", "timeout", "" + (nem.getWebTimeOut() == 0
									? VisualPulseINI.get("nWebTimeout", 10000) : nem.getWebTimeOut()));
							ts.setOption("web", "usercode", nem.getWebUsercode());
							ts.setOption("web", "password", nem.getWebPassword());
							ts.setOption("web", "interval",
									"" + (VisualPulseINI.get("nWebMS", 2) * VisualPulseINI.get("nPingMS", 5000)
											* iEntities));

							/* log a copy without the password */
							Hashtable cores = (Hashtable) ts.getOptionsFor("web").clone();
							cores.remove("password");
							Boot.appLog("web " + cores.toString());

							tss.addEntry(ts);

							agl.createTest(AgentTest.TEST_TYPE_INFINITE_TEST, 0, VisualPulseINI.get("nArchiveMin", 5) * 60 * 1000)
									.setTestSpecId(ts.getTestSpecId());
						}

						/* snmp ************************************************************* */
						if (nem.getSnmp()) {
							TestSpec ts = new TestSpec(agl.getFriendlyName() + "-Snmp-" + nem.getName(), false,
									false);
							ts.setPluginNames(new String[] { "snmp" });
							ts.setOption("snmp", "host", nem.getName());
							ts.setOption("snmp", "community", nem.getSnmpCommunity());
							ts.setOption("snmp", "timeout", "" + (nem.getSnmpTimeOut() == 0
									? VisualPulseINI.get("nSnmpTimeout", 10000) : nem.getSnmpTimeOut()));
							ts.setOption("snmp", "interval",
									"" + (VisualPulseINI.get("nSnmpMS", 4) * VisualPulseINI.get("nPingMS", 5000)
											* iEntities));

							tss.addEntry(ts);

							agl.createTest(AgentTest.TEST_TYPE_INFINITE_TEST, 0, VisualPulseINI.get("nArchiveMin", 5) * 60 * 1000)
									.setTestSpecId(ts.getTestSpecId());
						}

						/* router ************************************************************* */
						if (nem.getRouter()) {
							TestSpec ts = new TestSpec(agl.getFriendlyName() + "-Router-" + nem.getName(), false,
									false);
							ts.setPluginNames(new String[] { "router" });
							ts.setOption("router", "host", nem.getName());
							ts.setOption("router", "community", nem.getRouterCommunity());
							ts.setOption("router", "timeout", "" + (nem.getRouterTimeOut() == 0
									? VisualPulseINI.get("nRouterTimeout", 20000) : nem.getRouterTimeOut()));
							ts.setOption("router", "interval",
									"" + (VisualPulseINI.get("nRouterMS", 4) * VisualPulseINI.get("nPingMS", 5000)
											* iEntities));

							tss.addEntry(ts);

							agl.createTest(AgentTest.TEST_TYPE_INFINITE_TEST, 0, VisualPulseINI.get("nArchiveMin", 5) * 60 * 1000)
									.setTestSpecId(ts.getTestSpecId());
						}
					}

				}

				ags.save(null, null, null, 0);
				tss.save(null, null, null, 0);
				IO.delete(hostsFileName());
			}

		} catch (Exception e) {
			Boot.appLog("MonitorManager.run exception:" + e.getMessage());
		}
	}

}

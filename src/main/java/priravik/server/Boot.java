package priravik.server;

import com.pelvetro.io.IO;
import priravik.rta.IP;
import com.pelvetro.ip.IP2CC;
import com.pelvetro.lm.K2;
import com.pelvetro.lm.KeyActivator;
import com.pelvetro.lm.LHelp;
import com.pelvetro.lm.LiveUpdate;
import com.pelvetro.util.ED;
import com.pelvetro.util.OS;
import com.pelvetro.util.ProcessMonitor;
import com.pelvetro.util.U;

import comx.pelvetro.win32.Win32;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.Security;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import priravik.install.Install;
import priravik.nt.NT;
import priravik.satellite.SatelliteServerOptions;
import priravik.satellite.SatelliteServerThread;

/** Server startup, license key interpretation and access to the singleton objects. */
public class Boot
{
	// Reduce positive and negative DNS caching to 5 seconds.
	static
	{
		Security.setProperty("networkaddress.cache.ttl", "5");
		Security.setProperty("networkaddress.cache.negative.ttl", "5");
	}

	public static String wFAQ, wSupplierHome, wLicenseUpgrade, wProductHome, wSupportRequest, wUnix, wHelpBase;

	public static final String COPYRIGHTYEAR = "2016";

	private static final int EDITION_STANDARD = 0x01;
	private static final int EDITION_PROFESSIONAL = 0x02;
	private static final int EDITION_BUSINESSCENTER = 0x03;
	private static final int EDITION_NETWORKCENTER = 0x04;
	private static final int EDITION_PREMIUM = 0x05;
	private static final int EDITION_MOBILITY = 0x06;
	private static final int EDITION_DEVELOPMENT = 0x07;

	// Cached build number
	private static int g_nBuild = -1;

	// The primary server, handling the port listens and file serving.
	private static PriraVik g_server;

	// Log of memory used. For support and debugging.
	private static MemoryLogger g_memoryLogger;

	// The thread pool that the client sockets live inside.
	private static ThreadPoolExecutor g_threadPool;

	private static Plugins g_plugins;

	// The application window, only for non-headless running
	private static AppFrame g_appFrame;

	private static UDB g_udb = new UDB();

	private static Database g_database;

	private static TestSpecs g_tests;

	private static ReportTemplates g_reportTemplates;

	private static AppletResultTickets g_arTickets;

	private static CATLicenses g_catLicenses;
	private static NetQCheckLicenses g_nqcLicenses;

	private static SharedConfig g_sharedConfig;
	private static SharedDatabase g_sharedDatabase;

	private static Agents g_agents;
	private static AgentInstances g_agentInstances;

	private static Machines g_machines;

	private static SatelliteServers g_satelliteServers;

	private static SQLConfigs g_sqlConfigs;

	private static Alerts g_alerts;

	private static IPAliases g_ipaliases;

	private static GlobalSettings g_globalSettings;

	private static IP2CC g_ip2cc;

	private static IPToISP g_ipToISP;

	private static LHelp g_lh, g_lh2;

	private static LiveUpdate g_liveupdate;

	private static PublishedConfigs g_publishedConfigs;
	private static PublishTemplates g_publishTemplates;
	private static Publications g_publications;

	private static ACTs g_acts;
	private static ACTGroups g_actGroups;
	private static ACL g_acl;
	private static Users g_users;

	private static boolean g_bHeadless, g_bService, g_bFirstBoot, g_bSatellite;

	// satellite server thread
	private static SatelliteServerThread g_satThread;

	// satellite server options
	private static SatelliteServerOptions g_satOptions;

	private static LiveUpdateComponent g_luComponent;

	private static ConsoleLogger g_consoleLog;

	private static ShutdownManager g_shutdown;

	private static MonitorManager g_monitormanager;
	private static LogsFileManager g_logsfilemanager;

	public static String appName()
	{
		return "MyConnection Server" + (g_bSatellite ? " Satellite Server" : "");
	}

	public static String appFamily()
	{
		return "MyConnection";
	}

	public static String appletNameVer()
	{
		return "MyConnection Server (tm) " + appVer();
	}

	public static String appNameEdition()
	{
		return appName() + " " + editionText();
	}

	public static String appNameVer()
	{
		return appNameEdition() + " " + appVer();
	}

	public static String appNameVerBuild()
	{
		return appNameEdition() + " " + appVer() + " build " + build();
	}

	public static String editionText()
	{
		switch (getEdition())
		{
			case EDITION_STANDARD:
				return "Standard Edition";
			case EDITION_PROFESSIONAL:
				return "Professional Edition";
			case EDITION_BUSINESSCENTER:
				return "BusinessCenter";
			case EDITION_NETWORKCENTER:
				return "NetworkCenter";
			case EDITION_PREMIUM:
				return "Premium Edition";
			case EDITION_MOBILITY:
				return "Mobility Edition";
			case EDITION_DEVELOPMENT:
				return "Development Edition";
			default:
				return "Standard Edition";
		}
	}

	public static String editionImageName()
	{
		String s = "enone.gif";
		switch (getEdition())
		{
			case EDITION_STANDARD:
				s = "estandard.gif";
				break;
			case EDITION_PROFESSIONAL:
				s = "epro.gif";
				break;
			case EDITION_BUSINESSCENTER:
				s = "ebc.gif";
				break;
			case EDITION_NETWORKCENTER:
				s = "enc.gif";
				break;
			case EDITION_PREMIUM:
				s = "epremium.gif";
				break;
			case EDITION_MOBILITY:
				s = "emobility.gif";
				break;
			case EDITION_DEVELOPMENT:
				s = "edevelopment.gif";
				break;
			default:
				break;
		}
		return s;
	}

	public static String copyrightText()
	{
		return "Copyright (c) 2002-" + COPYRIGHTYEAR + " Examplesoft, Inc. All Rights Reserved.";
	}

	public static String appSupplier()
	{
		return "Examplesoft";
	}

	/**
	* Returns a string version of the app version as major.minor plus a letter. Example:
	*   90912 = 9.9m
	*/
	// ensure this method looks ok after update to app version
	public static String appVer()
	{
		int version = version();
		return "" + (version / 10000) +
			"." + (((version / 100) % 100)) +
			(char)('a' + (version % 100));
	}

	public static int appMajorVer()
	{
		return version() / 10000;
	}

	/** runs a process that is watched by a ProcessMonitor */
	public static Process exec(String[] args) throws IOException
	{
		Process p = Runtime.getRuntime().exec(args);
		new ProcessMonitor(p);
		return p;
	}

	// ensure this method looks ok after update to app version
	public static int version()
	{
		return 90912;
	}
	public static int build()
	{
		if (g_nBuild < 0)
		{
			int nBuild = -1;
			if (nBuild < 0)
				try
				{
					nBuild = Integer.parseInt(System.getProperty("jexepack.build"));
				}
				catch (Exception e)
				{
				}
			if (nBuild < 0)
			{
				DataInputStream dis = null;
				try
				{
					dis = new DataInputStream(new FileInputStream(new File(Boot.storageDir(), "build.dat")));
					nBuild = dis.readInt();
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						dis.close();
					}
					catch (Exception e)
					{
					}
				}
			}
			if (nBuild < 0)
				nBuild = 1;
			g_nBuild = nBuild;
		}
		return g_nBuild;
	}

	public static File actFirmwareDir()
	{
		return new File(dataDir(), "actfirmware");
	}

	public static File dataDir()
	{
		return new File(exeDir(), "data");
	}

	public static File dbDir()
	{
		return new File(storageDir(), "db");
	}

	public static File emailsDir()
	{
		return new File(exeDir(), "emails");
	}

	public static File extDir()
	{
		return new File(exeDir(), "ext");
	}

	public static File logsDir()
	{
		return new File(storageDir(), "logs");
	}

	public static File versionDir()
	{
		return new File(storageDir(), "version");
	}

	public static File VisualPulseDbDir()
	{
		return new File(exeDir(), "vip");
	}

	public static File alertLogDir()
	{
		return new File(storageDir(), "alertlog");
	}

	public static File netWhoisDir()
	{
		return new File(exeDir(), "netwhoiscache");
	}

	public static File wwwDir()
	{
		return new File(exeDir(), "www");
	}

	public static File hbssWWWDir()
	{
		return new File(wwwDir(), "hbss");
	}

	public static File nqcWWWDir()
	{
		return new File(wwwDir(), "nqc");
	}

	public static File templatesDir()
	{
		return new File(wwwDir(), "templates");
	}

	public static File exampleTemplatesDir()
	{
		return new File(wwwDir(), "example_templates");
	}

	public static File publishDir()
	{
		return new File(wwwDir(), "publish");
	}

	public static File publishTemplatesDir()
	{
		return new File(storageDir(), "publishtemplates");
	}

	public static File imagesDir()
	{
		return new File(exeDir(), "images");
	}

	public static File pluginsDir()
	{
		return new File(exeDir(), "plugins");
	}

	public static File storageDir()
	{
		return exeDir();
	}

	public static File protectedStorageDir()
	{
		return new File(System.getProperty("user.home"), "vw");
	}

	public static File exeDir()
	{
		String sExeDir = System.getProperty("jexepack.exe");
		return sExeDir != null ? new File(new File(sExeDir).getParent()) : new java.io.File(".");
	}

	public static File resDir()
	{
		String sResDir = System.getProperty("jexepack.resdir");
		return sResDir != null ? new File(sResDir) : new java.io.File(".");
	}

	public static boolean isService()
	{
		return g_bService;
	}

	public static boolean isHeadless()
	{
		return g_bHeadless;
	}

	public static boolean isSatellite()
	{
		return g_bSatellite;
	}

	/** true if boot.txt was present at startup, i.e. the first run after install */
	public static boolean isFirstBoot()
	{
		return g_bFirstBoot;
	}

	public static boolean isTrial()
	{
		return !Boot.isSatellite() && getLH().days() >= 0;
	}

	public static boolean isTrial2()
	{
		return !Boot.isSatellite() && getLH2().days() >= 0;
	}

	public static boolean isExpired()
	{
		if (!Boot.isSatellite())
		{
			boolean bTrial = isTrial(); 
			if (
				(bTrial && Boot.getLH().days() >= Boot.getLH().maxdays()) ||
				(!bTrial && Boot.getLH().validDays() < 0))
				return true;
		}
		return false;
	}

	/** true if modified&saved, false if cancelled or failed */
	public static boolean doEditLicenseKey()
	{
		if (Boot.getLH() != null && Boot.getLH().doEditLicenseKey(g_appFrame))
		{
			updateLicense();
			return true;
		}
		return false;
	}

	/** combines a value of the primary key with that of a valid non-trial secondary key; -1 if unavailable */
	private static int getTwoLicenseValues(char ch)
	{
		if (Boot.isSatellite() || Boot.getLH() == null || isExpired())
			return -1;
		int nPrimary = Boot.getLH().get(ch);
		int nSecondary = -1;
		if (Boot.getLH2() != null && Boot.getLH2().days() < 0 && Boot.getLH2().validDays() >= 0) // not trial
			nSecondary = Boot.getLH2().get(ch);
		if (nSecondary <= 0)
			nSecondary = -1;
		if (nSecondary > 0)
			if (nPrimary > 0)
				nPrimary += nSecondary;
			else
			{
				if (nPrimary == 0)
					return nSecondary;
				else
					return -1;
			}
		return nPrimary;
	}

	public static int getLicenseFeatures()
	{
		int nPrimary = Boot.getLH() == null ? 0 : getLH().get('F');
		int nSecondary = Boot.getLH2() == null ? 0 : getLH2().get('F');
		if (nPrimary < 0)
			nPrimary = 0;
		if (nSecondary < 0)
			nSecondary = 0;
		if (isTrial())
			return Integer.MAX_VALUE;
		return nPrimary | nSecondary;
	}

	public static MonitorManager getMonitorManager()
	{
		return g_monitormanager;
	}

	public static LogsFileManager getLogsFileManager()
	{
		return g_logsfilemanager;
	}

	/** return true if licensed feature */
	private static boolean isLicenseFeature(int featureCode)
	{
		if (0 < (getLicenseFeatures() & featureCode))
			return true;
		return false;
	}

	/** free at all licenses levels, so req no flag */
	public static boolean isLicenseWhois()
	{
		return true;
	}

	public static boolean isLicenseDatabase()
	{
		return !Boot.isSatellite() && (isLicenseFeature(1) || isLicenseFeature(2));
	}

	public static boolean isLicenseAlerting()
	{
		return !Boot.isSatellite() && isLicenseFeature(2);
	}

	public static boolean isLicenseSQL()
	{
		return !Boot.isSatellite() && isLicenseFeature(8);
	}

	public static boolean isLicenseMonitoring()
	{
		// -99 stands for the monitor plugins
		int[] anLicensed = getLicenseEnabledPlugins(false);
		for (int i = 0; i < anLicensed.length; i++)
			if (anLicensed[i] == -99)
				return true;
		return false;
	}

	public static boolean isLicenseRemoteAgents()
	{
		return !Boot.isSatellite() && Boot.getLicenseNumRATests() > 0;
	}

	/** true if the professional applet is licensed */
	public static boolean isLicenseProfessionalApplet()
	{
		return !Boot.isSatellite() && (isLicenseFeature(1) || isLicenseFeature(2));
	}

	public static int getLicenseNumRATests()
	{
		return Boot.isTrial() ? 10 : Boot.getTwoLicenseValues('R');
	}

	public static int getLicenseNumSites()
	{
		int nSites = Boot.getTwoLicenseValues('S');
		if (nSites <= 0)
			nSites = 1;
		return nSites;
	}

	public static int getLicenseNumNQCs()
	{
		if (Boot.isExpired())
			return 0;

		int nNQCs = Boot.isTrial() ? (1000 + 6) : Boot.getTwoLicenseValues('N');

		// mantissa & exponent
		int nMantissa = (nNQCs / 100) % 100;
		int nExponent = nNQCs % 100;

		if (nNQCs <= 0)
			return 0;
		
		return (int)(nMantissa * Math.pow(10, nExponent) / 10);
	}

	public static int getLicenseNumNQCServers()
	{
		if (Boot.isExpired())
			return 0;

		int nNQCs = Boot.isTrial() ? (1000 + 6) : Boot.getTwoLicenseValues('Q');

		// mantissa & exponent
		int nMantissa = (nNQCs / 100) % 100;
		int nExponent = nNQCs % 100;

		if (nNQCs <= 0)
			return 0;
		
		return (int)(nMantissa * Math.pow(10, nExponent) / 10);
	}

	/** true if developer NQC scripts can be run/updated/deleted/created */
	public static boolean isLicenseAllowDeveloperNQCs()
	{
		return Boot.isSatellite() || Boot.isTrial() || isLicenseFeature(16);
	}

	/** true if ACTs may be updated automatically, i.e. they are not locked by the license */
	public static boolean isLicenseAllowACTAutoUpdate()
	{
		return !Boot.isSatellite() && !isExpired() &&
			(isTrial() || !isLicenseFeature(32));
	}

	public static int getLicenseNumServers()
	{
		int nServers = g_lh == null ? 0 : g_lh.get('C');
		if (nServers <= 0)
			nServers = 1;
		return nServers;
	}
	
	public static int getLicenseNumPlugins()
	{
		int nPlugins = Boot.getTwoLicenseValues('P');
		if (isTrial() || nPlugins == 0 || Boot.isSatellite())
			nPlugins = 9999;
		return nPlugins;
	}

	public static int getLicenseFixedPlugin()
	{
		int nFixedPlugin = g_lh == null ? 0 : g_lh.get('L');
		if (nFixedPlugin <= 0)
			nFixedPlugin = -1;
		return nFixedPlugin;
	}

	public static int getLicenseNumFreeChoicePlugins()
	{
		int nFixedPlugin = getLicenseFixedPlugin();
		return Math.max(0, getLicenseNumPlugins() - (nFixedPlugin > 0 ? 1 : 0));
	}

	public static int[] getAllLicensablePlugins()
	{
		return getAllLicensablePlugins(true);
	}

	public static int[] getAllLicensablePlugins(boolean nowIncludeMonitors)
	{
		String sResult = "";
		IPlugin[] iPlugins = getPlugins().getPlugins();
		for (int i = 0; iPlugins != null && i < iPlugins.length; i++)
			if (iPlugins[i].isPNumberRequired() && (nowIncludeMonitors || !(iPlugins[i] instanceof IMonitorPlugin)))
				sResult += "," + iPlugins[i].getDatabaseMask();
		if (!nowIncludeMonitors)
			sResult += ",-99";
		return Util.toIntArray(sResult, ",");
	}

	public static int[] getLicenseEnabledPlugins()
	{
		return getLicenseEnabledPlugins(true);
	}

	/**
	* This builds up a list of enabled built-in plugins that incorporates those enabled by the license,
	* and optionally the monitors, followed by those that are not part of the license
	* since they can be run any amount of times.
	*/
	public static int[] getLicenseEnabledPlugins(boolean nowIncludeMonitors)
	{
		int nLicensed = getLicenseNumPlugins();
		int nLicensablePlugins = getAllLicensablePlugins(false).length;
		int[] anResult;
		if (nLicensed <= 0)
			anResult = new int[0];
		else if (nLicensed < nLicensablePlugins && nLicensed < 9999)
		{
			int nFixedPlugin = getLicenseFixedPlugin();
			boolean bEnabledIncludesFixed = false;

			anResult = new int[nLicensed];
			int[] anEnabled = getGlobalSettings(false).getEnabledPlugins();
			for (int i = 0; anEnabled != null && i < anEnabled.length && i < anResult.length; i++)
			{
				anResult[i] = anEnabled[i];
				if (!bEnabledIncludesFixed)
					bEnabledIncludesFixed = anEnabled[i] == nFixedPlugin;
			}
			// make sure the fixed plugin of the license is included
			if (!bEnabledIncludesFixed && nFixedPlugin > 0)
			{
				int nFilled = (anEnabled == null ? 0 : anEnabled.length);
				anResult[Math.min(anResult.length - 1, nFilled)] = nFixedPlugin;
			}
			IPlugin[] iPlugins = getPlugins().getPlugins();
			// replace the monitor marker (-99) by the masks of all monitor plugins
			int nTotal = anResult.length;
			for (int i = 0; nowIncludeMonitors && i < nTotal; i++)
				if (anResult[i] == -99)
				{
					int[] anResultClone = new int[anResult.length - 1];
					for (int j = 0, k = 0; j < anResult.length; j++)
						if (anResult[j] != -99)
							anResultClone[k++] = anResult[j];
					anResult = anResultClone;
					for (int j = 0; j < iPlugins.length; j++)
						if (iPlugins[j] instanceof IMonitorPlugin)
						{
							anResultClone = new int[anResult.length + 1];
							System.arraycopy(anResult, 0, anResultClone, 0, anResult.length);
							anResultClone[anResult.length] = iPlugins[j].getDatabaseMask();
							anResult = anResultClone;
						}
				}
			// plugins that need no license are always enabled
			for (int i = 0; i < iPlugins.length; i++)
				if (!iPlugins[i].isPNumberRequired())
				{
					boolean bGot = false;
					for (int j = 0; j < anResult.length; j++)
						if (anResult[j] == iPlugins[i].getDatabaseMask())
						{
							bGot = true;
							break;
						}
					if (!bGot)
					{
						int[] anResultClone = new int[anResult.length + 1];
						System.arraycopy(anResult, 0, anResultClone, 0, anResult.length);
						anResultClone[anResult.length] = iPlugins[i].getDatabaseMask();
						anResult = anResultClone;
					}
				}
		}
		else // all plugins
		{
			IPlugin[] iPlugins = getPlugins().getPlugins();
			Vector vResult = new Vector();
			int nTotal = iPlugins == null ? 0 : iPlugins.length;
			for (int i = 0; i < nTotal; i++)
				if (nowIncludeMonitors || !(iPlugins[i] instanceof IMonitorPlugin))
					vResult.add(new Integer(iPlugins[i].getDatabaseMask()));
			if (!nowIncludeMonitors)
				vResult.add(new Integer(-99));
			anResult = new int[vResult.size()];
			for (int i = 0, nTot = vResult.size(); i < nTot; i++)
				anResult[i] = ((Integer)vResult.get(i)).intValue();
		}
		return anResult;
	}

	// returns remaining days of the primary license if this is a trial, 99 if not a trial.
	public static int getTrialDays()
	{
		int nObtained = getLH() == null ? 0 : getLH().days();
		return nObtained >= 0 ? getLH().maxdays() - nObtained : 99;
	}

	/** returns satellite options if ss installed; null else */
	public static SatelliteServerOptions getSatelliteOptions()
	{
		return g_satOptions;
	}

	public static AppFrame getAppFrame()
	{
		return g_appFrame;
	}

	/** thread pool for client connections */
	public static ThreadPoolExecutor getThreadPool()
	{
		return g_threadPool;
	}

	public static SharedConfig getSharedConfig()
	{
		return g_sharedConfig;
	}

	public static SharedDatabase getSharedDatabase()
	{
		return g_sharedDatabase;
	}

	public static PriraVik getServer()
	{
		return g_server;
	}

	public static Agents getAgents(boolean clone)
	{
		return clone ? (Agents)g_agents.doClone() : g_agents;
	}

	public static AgentInstances getAgentInstances(boolean clone)
	{
		return clone ? (AgentInstances)g_agentInstances.doClone() : g_agentInstances;
	}

	public static UDB getUDB()
	{
		return g_udb;
	}

	public static Database getDatabase()
	{
		return g_database;
	}

	public static TestSpecs getTestSpecs(boolean bClone)
	{
		return bClone ? (TestSpecs)g_tests.doClone() : g_tests;
	}

	public static ReportTemplates getReportTemplates(boolean bClone)
	{
		return bClone ? (ReportTemplates)g_reportTemplates.doClone() : g_reportTemplates;
	}

	public static Plugins getPlugins()
	{
		return g_plugins;
	}

	public static SatelliteServers getSatelliteServers(boolean bClone)
	{
		return bClone ? (SatelliteServers)g_satelliteServers.doClone() : g_satelliteServers;
	}

	public static Machines getMachines()
	{
		return g_machines;
	}

	public static SQLConfigs getSQLConfigs(boolean bClone)
	{
		return bClone ? (SQLConfigs)g_sqlConfigs.doClone() : g_sqlConfigs;
	}

	public static GlobalSettings getGlobalSettings(boolean bClone)
	{
		return (bClone && Boot.getSharedConfig() != null) ? (GlobalSettings)g_globalSettings.doClone() : g_globalSettings;
	}

	public static IPAliases getIPALIASes(boolean bClone)
	{
		return bClone ? (IPAliases)g_ipaliases.doClone() : g_ipaliases;
	}

	public static Alerts getAlerts(boolean bClone)
	{
		return bClone ? (Alerts)g_alerts.doClone() : g_alerts;
	}

	public static PublishedConfigs getPublishedConfigs(boolean bClone)
	{
		return bClone ? (PublishedConfigs)g_publishedConfigs.doClone() : g_publishedConfigs;
	}

	public static PublishTemplates getPublishTemplates()
	{
		return g_publishTemplates;
	}

	public static ACL getACL(boolean bClone)
	{
		return bClone ? (ACL)g_acl.doClone() : g_acl;
	}

	public static ACTs getACTs()
	{
		return g_acts;
	}

	public static ACTGroups getACTGroups(boolean bClone)
	{
		return bClone ? (ACTGroups)g_actGroups.doClone() : g_actGroups;
	}

	public static CATLicenses getCatLicenses()
	{
		return g_catLicenses;
	}

	public static NetQCheckLicenses getNetQCheckLicenses()
	{
		return g_nqcLicenses;
	}

	public static Users getUsers(boolean bClone)
	{
		return bClone ? (Users)g_users.doClone() : g_users;
	}

	public static Publications getPublications(boolean bClone)
	{
		return bClone ? (Publications)g_publications.doClone() : g_publications;
	}

	public static AppletResultTickets getAppletResultTickets()
	{
		return g_arTickets;
	}

	/** two-letter country code of an IP address, null if unknown */
	public static String getCC(String sIP)
	{
		String sCC = null;
		try
		{
			sCC = new StringTokenizer(g_ip2cc.find(IP.toNum(sIP)), "+").nextToken();
		}
		catch (Exception e)
		{
		}
		return sCC != null && sCC.length() != 2 ? null : sCC;
	}

	public static String getISP(String sIP)
	{
		return g_ipToISP.getISP(sIP);
	}

	public static void updateServerStatus()
	{
		if (Boot.g_appFrame != null)
			Boot.g_appFrame.updateServerStatus();
	}

	public static void networkActivity()
	{
		if (Boot.g_luComponent != null)
			Boot.g_luComponent.networkActivity();
	}

	/** refreshes plugin data after the plugins were updated */
	public static void updatedPlugins()
	{
		if (g_database != null)
		{
			g_database.refreshPlugins();
			g_reportTemplates.rebootPluginTemplates();
		}
	}

	public static void goWebPage(String s)
	{
		if (OS.isWindows())
			Win32.ShellOpen(s);
		else if (OS.isMac())
		{
            try
            {
    			Runtime.getRuntime().exec(new String[] { "open", s });
            }
            catch (Exception e)
            {
            	appLog("Boot.goWebPage exception:" + e.getMessage());
            }
		}
		else
		{
	        try
	        {
	        	String[] s2 = new String[] { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
	        	String sCaller = null;
	        	for (int i = 0; i < s2.length; i++)
	        	{
		        	if (Runtime.getRuntime().exec(new String[] { "which", s2[i] }).waitFor() == 0)
		        	{
		        		sCaller = s2[i];
		        		break;
		            }
	        	}
	        	if (sCaller != null)
	        		Runtime.getRuntime().exec(new String[] { sCaller, s });
	        }
	        catch (Exception e)
	        {
            	appLog("Boot.goWebPage exception:" + e.getMessage());
	        }
		}
	}

	public static Image getAppImage(String sFilename)
	{
		if (Boot.getAppFrame() == null)
			return null;
		Image image = Boot.getAppFrame().getToolkit().getImage(new File(imagesDir(), sFilename).toString());
		MediaTracker tracker = new MediaTracker(Boot.getAppFrame());
		tracker.addImage(image, 1);
		try
		{
			tracker.waitForAll();
		}
		catch (Exception e)
		{
		}
		return image;
	}

	/** sets SO_RCVBUF if the size is larger than the current one */
	public static void setReceiveBufferSize(Socket s, int nSize)
	{
		if (nSize > getReceiveBufferSize(s))
			try
			{
				s.getClass().getMethod("setReceiveBufferSize",
					new Class[] {
						Integer.TYPE
					}).invoke(s, new Object[] {
						new Integer(nSize)
					});
			}
			catch (Throwable t)
			{
			}
	}

	public static int getReceiveBufferSize(Socket s)
	{
		try
		{
			Method method = s.getClass().getMethod("getReceiveBufferSize", null);
			return ((Integer)method.invoke(s, null)).intValue();
		}
		catch (Throwable t)
		{
			return 0;
		}
	}

	/** sets SO_SNDBUF if the size is larger than the current one */
	public static void setSendBufferSize(Socket s, int nSize)
	{
		if (nSize > getSendBufferSize(s))
			try
			{
				s.getClass().getMethod("setSendBufferSize",
					new Class[] {
						Integer.TYPE
					}).invoke(s, new Object[] {
						new Integer(nSize)
					});
			}
			catch (Throwable t)
			{
			}
	}

	public static int getSendBufferSize(Socket s)
	{
		try
		{
			Method method = s.getClass().getMethod("getSendBufferSize", null);
			return ((Integer)method.invoke(s, null)).intValue();
		}
		catch (Throwable t)
		{
			return 0;
		}
	}

	public static LHelp getLH()
	{
		return g_lh;
	}
	public static LHelp getLH2()
	{
		return g_lh2;
	}

	// returns an error message, or null on success. No dialogs.
	private static synchronized String activateLicense(String sKey, LHelp lhelp)
	{
		K2 tk = new K2(sKey);

		int nVersion = version() / 10000;

		int nType = tk.get('V');

		if (!tk.isOK() || nType <= 0)
		{
			String sPrefix = lhelp.pname();
			return "Invalid key syntax: License keys are of the form " + sPrefix + "-V" + (version() / 10000) + "XXXXX-YYYYYYYYYYYYYYYYY";
		}

		if (nVersion != nType)
		{
			String sPrefix = lhelp.pname();
			return "The license key you entered is for a different version or a different product. Please enter a license key which starts " + sPrefix + "-V" + (version() / 10000);
		}

		
		String sStatus = new KeyActivator().go(lhelp, sKey);
		if (sStatus == null)
		{
			lhelp.set(sKey);
			updateLicense();
			return null;
		}
		else
			return sStatus;
	}
	
	/** returns null if successful */
	public static synchronized String activateLicense1(String sKey)
	{
		return getLH() == null ? "This copy of " + appFamily() + " does not require a license key" : activateLicense(sKey, getLH());
	}

	/** returns null if successful */
	public static synchronized String activateLicense2(String sKey)
	{
		return getLH2() == null ? "This copy of " + appFamily() + " does not require a license key" : activateLicense(sKey, getLH2());
	}

	public static int getValidDays()
	{
		return g_lh == null ? 0 : g_lh.validDays();
	}
	public static int getValidDays2()
	{
		return g_lh2 == null ? 0 : g_lh2.validDays();
	}

	/** returns true if there is a non-trial secondary license */
	public static boolean hasLicense2()
	{
		if (getLH2() != null && getLH2().days() < 0)
			return true;
		return false;
	}

	/** NetworkCenter for trial or satellite, else E from the secondary or the primary license */
	public static int getEdition()
	{
		if (Boot.isTrial() || Boot.isSatellite() || g_lh == null)
			return EDITION_NETWORKCENTER;
		int nEditions2 = g_lh2.get('E');
		if (nEditions2 <= 0)
			nEditions2 = g_lh.get('E');
		if (nEditions2 <= 0)
			nEditions2 = 1;
		return nEditions2;
	}

	private static void readVerInfo()
	{
		setupWeblinks();
	}

	// sets up the product web links
	private static void setupWeblinks()
	{
		int nVersion = version() / 10000;
		String sRoot = "http://www.product.example";
		wFAQ = sRoot + "/support/faq.html";
		wSupplierHome = "http://www.vendor.example";
		wLicenseUpgrade = sRoot + "/purchase/index.html";
		wProductHome = sRoot + "/";
		wUnix = sRoot + "/support/" + "v" + nVersion + "/manual.html#unix";
		wHelpBase = sRoot + "/support/v" + nVersion + "/chm/";
		wSupportRequest = "http://www.vendor.example/support/supportrequest.html";
	}

	public static void updateLicense()
	{
		if (Boot.g_appFrame != null)
			Boot.g_appFrame.updateLicense();
		Plugins plugins = getPlugins();
		if (plugins != null)
			plugins.reloadPlugins(true);
	}

	/** enters the keys from license.txt and license2.txt; true if either was accepted */
	public static boolean doLicenseEntryFromFile()
	{
		return 
			doLicenseEntryFromFile(true, new File(exeDir(), "license.txt")) |
			doLicenseEntryFromFile(false, new File(exeDir(), "license2.txt"));
	}

	public static boolean doLicenseEntryFromFile(boolean primary, File fLicenseText)
	{
		byte[] buf = Util.readFile(fLicenseText.toString());
		String sLicenseText = buf == null ? null : new String(buf);

		if (sLicenseText != null)
		{
			appLog((primary ? "Primary" : "Secondary") + " license key entry from file " + fLicenseText);
			String result = null;
			if (primary)
				result = Boot.activateLicense1(sLicenseText);
			else
				result = Boot.activateLicense2(sLicenseText);
			appLog("License key result: " + (result == null ? "OK" : result));
			if (result == null)
			{
				int i = 0;
				File fArchived = new File(fLicenseText.getParentFile(), fLicenseText.getName() + ".entered");
				while (fArchived.exists())
		    		fArchived = new File(fLicenseText.getParentFile(), fLicenseText.getName() + ".entered." + (++i));
				fLicenseText.renameTo(fArchived);
				return true;
			}
		}
		else
			appLog((primary ? "Primary" : "Secondary") + " license key entry file " + fLicenseText + " not found");
		return false;
	}

	public static LiveUpdate getLiveUpdate()
	{
		return g_liveupdate;
	}

	public static void setLiveUpdate(LiveUpdate liveupdate)
	{
		g_liveupdate = liveupdate;
	}

	public static boolean isApplicable(LiveUpdate liveupdate)
	{
		int nUpdateBuild = -1;
		try
		{
			nUpdateBuild = Integer.parseInt(liveupdate.get("build", "-1"));
		}
		catch (Exception e)
		{
		}
		return nUpdateBuild > Boot.build();
	}

	public static void stop()
	{
    	appLog(appName() + " shutdown requested");

    	// Kill the UI.
		if (Boot.g_appFrame != null)
		{
			Boot.g_appFrame.hide();
			Boot.g_appFrame.dispose();
		}

		// Kill server handlers.
		appLog(appName() + " shutdown: stopping servers");
		if (Boot.g_server != null)	
		    Boot.g_server.stop();

		// Kill alerts.
		if (Boot.g_alerts != null)
		{
			appLog(appName() + " shutdown: killing alerts");
		    Boot.g_alerts.kill();
		}

	    appLog(appName() + " shutdown: killing net whois");
		NetWhois.stop();

        appLog(appName() + " shutdown: killing CAT license maintenance");
        if (Boot.g_catLicenses != null)
            Boot.g_catLicenses.shutdown();

		appLog(appName() + " shutdown: complete, exiting...");
    	LockFile.releaseLock();
	}

	public static void start(boolean bService)
	{
		g_bService = bService;

		// create the log and version directories
		IO.mkdirs(new File(Boot.logsDir(), "aaa"));
		IO.mkdirs(new File(Boot.versionDir(), "aaa"));
		g_consoleLog = new ConsoleLogger();
		g_consoleLog.setLoggingDirectory(Boot.logsDir().getPath());
		g_consoleLog.setLoggingType(ConsoleLogger.LOG_DAILY);
		g_consoleLog.setMaximumLogSize(50 * 1024 * 1024);
		g_consoleLog.setMaximumNumberOfLogs(21);
		g_consoleLog.startLogging();

		if (INI.getServerSerialNumber() == 0L)
			INI.setServerSerialNumber(new Random().nextLong());

		g_logsfilemanager = new LogsFileManager();
		g_logsfilemanager.start();

		Boot.doLicenseEntryFromFile();

	   	appLog("start stage1");

		// Pool for client threads.
		g_threadPool = new ThreadPoolExecutor(20, INI.getServerMaxClientThreads(), 60L, TimeUnit.SECONDS, new ArrayBlockingQueue(20));

		if (!Boot.isSatellite())
		{
			g_sharedDatabase = new SharedDatabase();
			g_machines = new Machines();
			g_sharedConfig = new SharedConfig();
		}
		g_globalSettings = new GlobalSettings();
		g_globalSettings.init();

		if (!Boot.isSatellite())
		{
			g_ip2cc = new IP2CC(ED.dec(IO.readFile(new File(Boot.dataDir(), "ip2cc.db").toString())));
			g_ipToISP = new IPToISP();
			IPToRIR.init();
			VDB.reboot();
			CountryCodes.reboot();
			Places.reboot();
			DomWhois.reboot();
			DNSToLoc.reboot();

			g_acl = new ACL();
			g_acl.init();
			g_publishedConfigs = new PublishedConfigs();
			g_publishedConfigs.init();

			g_tests = new TestSpecs();
			g_tests.init();

			g_agents = new Agents();
			g_agents.init();
			g_agentInstances = new AgentInstances();
			g_agentInstances.init();

			g_sqlConfigs = new SQLConfigs();
			g_sqlConfigs.init();

			g_satelliteServers = new SatelliteServers();
			g_satelliteServers.init();
		}

	   	appLog("start stage2");

		g_plugins = new Plugins();
		g_plugins.init();
		
		if (!Boot.isSatellite())
		{
			g_publishTemplates = new PublishTemplates();
			g_alerts = new Alerts();
			g_alerts.init();
			g_ipaliases = new IPAliases();
			g_ipaliases.init();
			g_reportTemplates = new ReportTemplates();
			g_reportTemplates.init();
			g_arTickets = new AppletResultTickets();
			g_nqcLicenses = new NetQCheckLicenses();
			g_catLicenses = new CATLicenses();
			g_actGroups = new ACTGroups();
			g_actGroups.init();
			g_acts = new ACTs();
			g_publications = new Publications();
			g_publications.init();
			g_database = new Database();
			
			// if no database exists, upgrade from the older format
			if (!g_database.exists())
			{
				new V7DatabaseUpgrade().doUpgrade();
			}

			g_monitormanager = new MonitorManager();
			
	    	if(new File(VisualPulseDbDir().toString()).isDirectory())
	    	{
	    		IO.mkdirs(new File(Boot.dbDir(), "aaa"));
	    		new VisualPulseV6DatabaseUpgrade();  			
	    	}
	    	
			AppletConfig.init();
			g_users = new Users();
			g_users.init();
		}

	   	appLog("start stage3");

		g_server = new PriraVik();

		if (Boot.isSatellite())
		{
			g_satThread = new SatelliteServerThread();
			g_satThread.start();
		}
		else
		{
			// Start the web server.
			g_server.start();

			g_sharedConfig.startUpdateThread();

			IO.mkdirs(new File(Boot.dbDir(), "aaa"));
			IO.mkdirs(new File(Boot.alertLogDir(), "aaa"));
			IO.mkdirs(new File(Boot.extDir(), "aaa"));

			doUpgrade();
			
			// GUI window unless headless.
			if (!g_bHeadless)
			{
				g_appFrame = new AppFrame();
				g_appFrame.init();
			}
			restartLocalRA();
		}

	   	appLog("start stage4");
		startMemoryLogger();
	}

	private static void startMemoryLogger()
	{
		boolean ok = true;
		try { Class.forName("java.lang.management.RuntimeMXBean"); } catch (Exception e) { ok = false; appLog("MemoryLogger code in JVM not present, not starting"); }
		appLog("Boot.startMemoryLogger " + (ok ? "true" : "false"));
		if (ok)
		{
			g_memoryLogger = new MemoryLogger();
			g_memoryLogger.start();
		}
	}

	public static boolean restartLocalRA()
	{
		Agents agents = Boot.getAgents(false);
		AgentInstances agentInstances = Boot.getAgentInstances(false);
		if (agents != null)
		{
			if (priravik.rta.Boot.isRunning())
				priravik.rta.Boot.stop();
			Agent aLocal = agents.getLocalAgent(true);
			PriraVik serverToUse = Boot.getServer();
			if (aLocal != null && serverToUse != null)
			{
				String sID = Boot.getGlobalSettings(false).getLocalAgentInstanceId();
				AgentInstance aiLocal = sID == null ? null : agentInstances.getInstance(sID);
				if (aiLocal == null || agents.getAgent(aiLocal.getRTAId()) == null)
				{
					// create the local server agent instance and store its ID in the global settings
					agentInstances = Boot.getAgentInstances(true);
					GlobalSettings globalSettings = Boot.getGlobalSettings(true);
					aiLocal = agentInstances.createInstance(aLocal, "Local Server", (short) 2, null);
					if (aiLocal != null)
					{
						globalSettings.setLocalAgentInstanceId(aiLocal.getInstanceId());
						if (ISharedConfig.save(new ISharedConfig[] { agentInstances, globalSettings }, null, null, null).status != ISharedConfig.SaveStatus.STATUS_COMPLETE_OK)
							return false;
					}
				}
				String sExeURLSignature = aiLocal.getExeSignature(serverToUse.getBindAddress() + ":" + serverToUse.getBindPort());
				appLog("restartLocalRA calling agent start id=" + aLocal.getAgentId());
				priravik.rta.Boot.setSignedInfo(sExeURLSignature);
				priravik.rta.Boot.start(true);
				return true;
			}
		}
		return false;
	}

	// Converts the URLs of old agents into publications, then deletes the URLs from the agents.
	private static void doUpgrade()
	{
		Publications publications = Boot.getPublications(false);
		Agents agents = Boot.getAgents(true);
		Agent[] as = agents == null ? null : agents.getAgents();
		for (int i = 0; as != null && i < as.length; i++)
		{
			Hashtable ht = as[i].getURLs();
			Enumeration enumChecks = ht == null ? null : ht.keys();
			while (enumChecks != null && enumChecks.hasMoreElements())
			{
				String url = (String)enumChecks.nextElement();
				String sentry = (String)ht.get(url);
				Publication publication = publications.createPublication("/publish" + (url.startsWith("/") ? "" : "/") + url, as[i].getFriendlyName(), 1);
				publication.setRAAgentId(as[i].getAgentId());
				try
				{
					publication.setTestSpecId(as[i].getTests()[0].getTestSpecId());
				}
				catch (Exception e)
				{
				}
				boolean bUseDefaultQ = "#".equals(sentry);
				publication.setRASIDPrompt(bUseDefaultQ, bUseDefaultQ ? "Please enter your name" : sentry);
				publication.createPage(publication.getUrl() != null, null);
				publications.save(null, null, null);
			}
			as[i].deleteURLs();
			agents.save(null, null, null, 0L);
		}
	}

	public static void shutdown()
	{
		Boot.stop();
		System.exit(0);
	}

	public static synchronized void debuglog(String s)
	{
		File f = new File(Boot.storageDir(), "debug.log.txt");
		if (f.exists())
			IO.append(f.toString(), s);
	}

	public static void appLog(String s)
	{
		appLog(s, null);
	}

	public static void appLog(String s, boolean bPrintToScreen)
	{
		appLog(s, null, bPrintToScreen);
	}

	public static void appLog(String s, String s2)
	{
		appLog(s, s2, false);
	}

	public static synchronized void appLog(String s, String s2, boolean bPrintToScreen)
	{
		if (bPrintToScreen && g_consoleLog != null)
			g_consoleLog.printToScreen(s);
		if (s2 == null)
			System.out.println(new Date().toGMTString() + " - " + s);
		else
		{
			UTCDate now = new UTCDate();
			IO.append(new File(logsDir(), s2 + (now.getYear() + 1900) + U.zfill(now.getMonth() + 1, 2) + ".log.txt").toString(), s);
		}
	}

	/** as above, but if bLogOnlyIfExists the log file is written only if it already exists */
	public static synchronized void appLog(String s, String s2, boolean bPrintToScreen, boolean bLogOnlyIfExists)
	{
		if (bPrintToScreen && g_consoleLog != null)
			g_consoleLog.printToScreen(s);
		if (s2 == null)
			System.out.println(new Date().toGMTString() + " - " + s);
		else
		{
			UTCDate now = new UTCDate();
			File f = new File(logsDir(), s2 + (now.getYear() + 1900) + U.zfill(now.getMonth() + 1, 2) + ".log.txt");
			if (!bLogOnlyIfExists || f.exists())
				IO.append(f.toString(), s);
		}
	}

	public static void main(String[] asArgs)
	{
		g_bSatellite = new File(exeDir(), "satellite.id").exists();

		IO.mkdirs(new File(storageDir(), "aaa"));
		appLog("main() satellite " + (g_bSatellite ? "true" : "false"));

		if (g_bSatellite)
		{
			// Satellite server: exit if its options cannot be read.
			g_satOptions = new SatelliteServerOptions();
			if (!g_satOptions.isOK())
			{
				if (OS.isWindows())
					appLog("The file satellite.ini could not be found or is corrupt. Please try reinstalling this package.", true);
				else
					appLog("The file satellite.ini could not be found (or is corrupt). Please ensure that the satellite.ini file downloaded from MyConnection Server is present in the satellite server's installation directory. If it is already present, please check that this process is permitted to read from it. If you continue to get problems, please try re-downloading the satellite.ini file and trying again.", true);
				System.exit(-1);
			}
		}

		File fExampleIni = new File(storageDir(), "example_myspeed.ini");
		File fMyspeedIni = new File(storageDir(), "myspeed.ini");
		if (!fMyspeedIni.exists() && fExampleIni.exists())
		{		
			fExampleIni.renameTo(fMyspeedIni);
		}

		g_bHeadless = false;
		
		boolean bNoJVMCheck = false;
		boolean bNoFileLock = false;

		for (int i = 0; asArgs != null && i < asArgs.length; i++)
			if ("-nogui".equals(asArgs[i]))
				g_bHeadless = true;
			else if (asArgs[i].startsWith("-nojvmcheck"))
				bNoJVMCheck = true;
			else if (asArgs[i].startsWith("-nofilelock"))
				bNoFileLock = true;

		readVerInfo();

		if (!bNoJVMCheck)
		{
			// on unix only JVMs from known vendors are accepted
			if (OS.isAnyUnix())
			{
				String sVendor = System.getProperty("java.vendor");
				if (sVendor == null || (sVendor.toLowerCase().indexOf("sun") < 0 && sVendor.toLowerCase().indexOf("ibm") < 0 && sVendor.toLowerCase().indexOf("oracle") < 0 && sVendor.toLowerCase().indexOf("apple") < 0))
				{
					appLog(appName() + " supports only the Sun Microsystems and IBM Java Virtual", true);
					appLog("Machines (JVMs). The JVM currently in use is supplied by '" + sVendor + "'. To", true);
					appLog("upgrade to the Sun Microsystems JVM, visit http://java.sun.com. If this is", true);
					appLog("already installed, then you are receiving this message because it is not", true);
					appLog("the default JVM. Please ensure that the install location of the Sun JVM", true);
					appLog("appears in your PATH environment variable before any other JVM.", true);
					appLog("You can check which JVM is run by default by typing 'which java'.", true);
					appLog("", true);
					appLog("To disable this JVM check [NOT RECOMMENDED], you can add '-nojvmcheck' to", true);
					appLog("the " + appName() + " command line.", true);
					System.exit(230);
				}
			}
		}

		if (!g_bSatellite)
		{
			Boot.g_lh = new LHelp(Boot.storageDir(), appName(), "MCS", (version() / 10000), build());
			Boot.g_lh2 = new LHelp(Boot.storageDir(), appName(), "MCSO", (version() / 10000), build());
			Boot.g_luComponent = new LiveUpdateComponent();
		}

		File fBoot = new File(Boot.storageDir(), "boot.txt");
		g_bFirstBoot = fBoot.exists();
		if (g_bFirstBoot)
			fBoot.delete(); // only use it once!

		// Only one instance may run: exit if the lock is already held, unless the lock test is overridden.
		if (bNoFileLock)
		{
			appLog("Lock test overriden, continuing");
		}
		else
		{
			if (!LockFile.getLock())
			{
				appLog("Fail to obtain lock, terminating, process already running");
				if (!g_bHeadless)
				{
					if (JOptionPane.showConfirmDialog(null, appName() + " is already running (possibly in the background as a service). Would you like to view the service web page?", appName(), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION)
					{
						if (!Install.showService(30000L))
							JOptionPane.showMessageDialog(null, appName() + " does not appear to be bound to a port, or is not responding. Please try stopping the service (using the 'Services' item in Control Panel / Administrative Tools), waiting 60 seconds, then running " + appName() + " from the Start Menu again.", appName(), JOptionPane.INFORMATION_MESSAGE);
					}
				}
				System.exit(234);
				return;
			}
			else
				appLog("Lock obtained successfully");
		}

		String sBootDate = new Date().toGMTString();
		if (g_bHeadless)
		{
			// Appearing on terminal, not in files.
			System.out.println(Boot.appNameVerBuild());
			System.out.println(Boot.copyrightText());
			System.out.println("Boot at " + sBootDate);
		}
		appLog("-------------------------------------------------------------");
		appLog(Boot.appNameVerBuild() + (g_bFirstBoot ? " (*)" : ""));
		appLog(Boot.copyrightText());
		appLog("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
		appLog("Boot at " + sBootDate);
		System.out.println(g_bHeadless ? "Running with no GUI" : "Running with GUI");

		if (OS.isWindows() && INI.isTryRunAsService())
		{
			String sServiceIName = Boot.getServiceIName();
			System.out.println("Attempting to run service: " + sServiceIName);
			if (NT.svcStatus(sServiceIName) != NT.UNKNOWN && NT.svcRun(sServiceIName))
			{
				NT.log("+ntsvc run");
				System.exit(0);
			}
		}

		start(false);

		if (OS.isAnyUnix() && Boot.isHeadless())
		{
			if (IO.exists(ShutdownManager.filename()))
			{
				appLog("MyConnectionServer shutdown file exists, removing");
				IO.delete(ShutdownManager.filename());
			}
			g_shutdown = new ShutdownManager();
			g_shutdown.init();
		}
	}

	/** returns the service name of the satellite server or of the server */
	public static String getServiceIName()
	{
		if (g_bSatellite && g_satOptions != null)
		{
			String sSRC = g_satOptions.getOption("ssid", "X");
			return "mcsss-" + sSRC;
		}
		else
			return Install.getIName();
	}
}

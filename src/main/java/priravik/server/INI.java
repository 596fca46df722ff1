package priravik.server;

import com.pelvetro.util.Base64VW;
import com.pelvetro.util.ED;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Setup INI file
 */
public class INI
{
	private static Properties m_localProps = new Properties();
	private static final File LOCAL_INI_FILE = new File(Boot.storageDir(), "local.ini");

	/**
	 * flags to detect if first call into class
	 */
	private static boolean m_bDoneInit = false;

	private static void setValue(Properties props, String key, String val)
	{
		if (!m_bDoneInit)
			load();

		props.put(key, val);
		save();
	}

	private static String getValue(Properties props, String key)
	{
		if (!m_bDoneInit)
			load();

		return props.getProperty(key);
	}

	protected static void setValue(String key, String val)
	{
		setValue(m_localProps, key, val);
	}

	protected static void setValue(String key, int val)
	{
		setValue(m_localProps, key, "" + val);
	}

	protected static void setValue(String key, long val)
	{
		setValue(m_localProps, key, "" + val);
	}

	protected static void setValue(String key, boolean val)
	{
		setValue(m_localProps, key, val ? "yes" : "no");
	}

	protected static int getValue(String key, int defaultVal)
	{
		return Util.parseInt(getValue(key, null), defaultVal);
	}

	protected static long getValue(String key, long defaultVal)
	{
		return Util.parseLong(getValue(key, null), defaultVal);
	}

	protected static boolean getValue(String key, boolean defaultVal)
	{
		String val = getValue(key, null);
		return val == null ? defaultVal : "yes".equals(val);
	}

	protected static String getValue(String key, String defaultVal)
	{
		// the local INI takes precedence over the global settings
		String val = getValue(m_localProps, key);

		if (val == null)
		{
			// Unable to find locally, load from the global settings
			GlobalSettings server = Boot.getGlobalSettings(false);
			if (server != null)
				val = server.getValueBackwardCompatibility(key);
		}

		return val == null ? defaultVal : val;
	}

	public static String getValue(String key)
	{
		return getValue(m_localProps, key);
	}

	protected static String encode(String val)
	{
		return val != null ? Base64VW.encode(ED.enc(val.getBytes())) : null;
	}

	protected static String decode(String val)
	{
		return val != null ? new String(ED.dec(Base64VW.decode(val))) : null;
	}

	/**
	 * Load the property values from this machine server folder
	 */
	private static synchronized void load()
	{
		load(LOCAL_INI_FILE, m_localProps);
		m_bDoneInit = true;
	}

	private static synchronized void load(File file, Properties props)
	{
		long startTime = System.currentTimeMillis();

		if (file.exists())
		{
			FileInputStream is = null;

			try
			{
				is = new FileInputStream(file);
				if (props == null)
					Boot.appLog("Error occurred INI file "+file+" properties null");
				else
				{
					props.load(is);
					if (props.isEmpty())
						Boot.appLog("Error occurred INI file "+file+" is empty");
					else
					{
						Boot.appLog(" INI file "+file+" records="+props.size()+" in "+(System.currentTimeMillis()-startTime)+" ms");
					}
				}
			}
			catch (Exception io)
			{
				Boot.appLog("INI.load file "+file+" exception:"+io.getMessage());
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			Boot.appLog("INI file "+file.toString()+" not present");
		}
	}

	public static synchronized void save()
	{
		save(m_localProps, LOCAL_INI_FILE);
	}

	public static synchronized void save(Properties props, File file)
	{
		FileOutputStream os = null;
		try
		{
			os = new FileOutputStream(file);
			props.save(os, file+" updated "+new Date().toLocaleString());
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				os.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static long getDatabaseMaxRecordIdAllowed()
	{
		return INI.getValue("DatabaseMaxRecordIdAllowed", 99999999L);
	}
	
	public static long getDatabaseStartRecordId()
	{
		long startRecordId = INI.getValue("DatabaseStartRecordId", -1L);
		if (startRecordId<1 || startRecordId > 9999999999L)
			startRecordId = 0;
		
		return startRecordId;
	}

	public static long getServerSerialNumber()
	{
		long ret = INI.getValue("ServerSerialManual", -1);
		if (ret > -1)
			return ret;
		else
			return INI.getValue("ServerSerial", 0L);
	}

	public static void setServerSerialNumberManual(long ss)
	{
		setValue("ServerSerialManual", ss);
	}

	public static long getServerSerialManual()
	{
		return INI.getValue("ServerSerialManual", -1);
	}

	public static void setServerSerialNumber(long ss)
	{
		setValue("ServerSerial", ss);
	}

	public static String getEnvOne1()
	{
		return getValue("EnvOne1", (String) null);
	}

	public static String getEnvOne2()
	{
		return getValue("EnvOne2", (String) null);
	}

	public static String getEnvTwo1()
	{
		return getValue("EnvTwo1", (String) null);
	}

	public static String getEnvTwo2()
	{
		return getValue("EnvTwo2", (String) null);
	}

	public static String getEnvThree1()
	{
		return getValue("EnvThree1", (String) null);
	}

	public static String getEnvThree2()
	{
		return getValue("EnvThree2", (String) null);
	}

	public static String getEnvFour1()
	{
		return getValue("EnvFour1", (String) null);
	}

	public static String getEnvFour2()
	{
		return getValue("EnvFour2", (String) null);
	}

	public static boolean isCloudRegister()
	{
		return INI.getValue("CloudRegister", false);
	}

	public static String instanceForceAdd()
	{
		return getValue("InstanceForceAdd", null);
	}

	public static String getMirrorPassword()
	{
		return decode( getValue("MirrorPassword", null) );
	}

	public static void setMirrorPassword(String password)
	{
		setValue("MirrorPassword", encode(password) );
	}

	public static boolean isMirrorActive()
	{
		return getValue("MirrorActive", false);
	}

	public static void setMirrorActive(boolean b)
	{
		setValue("MirrorActive", b);
	}

	public static boolean isMirrorCRCValidate()
	{
		return getValue("MirrorCRCValidate", true);
	}

	public static boolean isMirrorThisServerMaster()
	{
		return INI.getValue("MirrorThisServerIsMaster", false);
	}

	public static void setMirrorThisServerMaster(boolean master)
	{
		setValue("MirrorThisServerIsMaster", master);
	}

	public static int getMirrorType()
	{
		return INI.getValue("MirrorType", 0);
	}

	public static void setMirrorType(int type)
	{
		setValue("MirrorType", type);
	}

	public static int getNetWhoisCacheDays()
	{
		// This is the number of days that the ipwhois table is refreshed after
		return INI.getValue("NetWhoisCacheDays", 30);
	}

	public static String getCloudCommunicationAddress()
	{
		return getValue("CloudCommunicationAddress", getServerAddress());
	}

	public static void setCloudCommunicationAddress(String address)
	{
		setValue("CloudCommunicationAddress", address);
	}

	public static int getCloudCommunicationPort()
	{
		return getValue("CloudCommunicationPort", 80);
	}

	public static void setCloudCommunicationPort(int port)
	{
		port = Math.min(65535, Math.max(1, port));
		setValue("CloudCommunicationPort", port);
	}

	public static String getServerAddress()
	{
		return getValue("ServerAddress", null);
	}

	public static void setServerAddress(String address)
	{
		setValue("ServerAddress", address);
	}

	public static int getServerPort()
	{
		return getValue("ServerPort", 80);
	}

	public static void setServerPort(int port)
	{
		port = Math.min(65535, Math.max(1, port));
		setValue("ServerPort", port);
	}

	public static int getServerNetworkWait()
	{
		return getValue("ServerNetworkWait", 2 * 60 * 1000);
	}

	public static void setServerNetworkWait(int wait)
	{
		setValue("ServerNetworkWait", wait);
	}

	public static int getSessionsCleanMins()
	{
		return getValue("SessionsCleanMins", 5);
	}

	public static boolean isServerAutoPort()
	{
		return getValue("ServerAutoSearchPort", true);
	}

	public static void setServerAutoPort(boolean auto)
	{
		setValue("ServerAutoSearchPort", auto);
	}

	public static int getServerMaxClientThreads()
	{
		return getValue("ServerMaxClientThreads", 500);
	}

	public static void setServerMaxClientThreads(int val)
	{
		setValue("ServerMaxClientThreads", val);
	}

	public static String getRouteAgentName()
	{
		return getValue("RouteAgentName", "upgrade.exe");
	}

	public static void setRouteAgentName(String s)
	{
		setValue("RouteAgentName", s);
	}

	public static boolean isIPAlias()
	{
		return getValue("AdminIPAlias", true);
	}

	public static boolean isGRV()
	{
		return getValue("GRVEnabled", false);
	}

	public static boolean getGRVStandardReportLink()
	{
		return getValue("GRVStandardReportLink", false);
	}

	public static void setGRVStandardReportLink(String grvStandardReportLink)
	{
		setValue("GRVStandardReportLink", grvStandardReportLink);
	}

	public static int getGRVRowThreshold()
	{
		return getValue("GRVRowThreshold", 0);
	}

	public static void setGRVRowThreshold(int grvRowThreshold)
	{
		setValue("GRVRowThreshold", Math.max(0, grvRowThreshold));
	}

	public static String getGRVInitialView()
	{
		return getValue("GRVInitialView", "Hour");
	}

	public static void setGRVInitialView(String grvInitialView)
	{
		setValue("GRVInitialView", grvInitialView);
	}

	public static String getIPAliasGroup()
	{
		return getValue("IPAliasGroup", "None");
	}

	public static void setIPAliasGroup(String s)
	{
		setValue("IPAliasGroup", s);
	}

	public static String getIPAliasField1Name()
	{
		return getValue("IPAliasField1Name", "Region");
	}

	public static String getIPAliasField2Name()
	{
		return getValue("IPAliasField2Name", "Country");
	}

	public static String getIPAliasField3Name()
	{
		return getValue("IPAliasField3Name", "City");
	}

	public static String getIPAliasField4Name()
	{
		return getValue("IPAliasField4Name", "Building");
	}

	public static String getIPAliasField5Name()
	{
		return getValue("IPAliasField5Name", "Room");
	}

	public static String getIPAliasField6Name()
	{
		return getValue("IPAliasField6Name", "Device");
	}

	public static void setIPAliasField1Name(String newFieldName)
	{
		setValue("IPAliasField1Name", newFieldName);
	}

	public static void setIPAliasField2Name(String newFieldName)
	{
		setValue("IPAliasField2Name", newFieldName);
	}

	public static void setIPAliasField3Name(String newFieldName)
	{
		setValue("IPAliasField3Name", newFieldName);
	}

	public static void setIPAliasField4Name(String newFieldName)
	{
		setValue("IPAliasField4Name", newFieldName);
	}

	public static void setIPAliasField5Name(String newFieldName)
	{
		setValue("IPAliasField5Name", newFieldName);
	}

	public static void setIPAliasField6Name(String newFieldName)
	{
		setValue("IPAliasField6Name", newFieldName);
	}

	public static String getPluginsJarPlugins()
	{
		return getValue("PluginsJarPlugins", "");
	}

	public static void setPluginsJarPlugins(String plugins)
	{
		setValue("PluginsJarPlugins", plugins);
	}

	public static boolean isTryRunAsService()
	{
		return getValue("TryRunAsService", true);
	}

	public static long getPluginFileModTime(String name)
	{
		return getValue(name+"PluginModTime", 0L);
	}

	public static void setPluginFileModTime(String name, long l)
	{
		setValue(name+"PluginModTime", l);
	}

	public static boolean isAdminMonitorTabShowing()
	{
		return getValue("AdminMonitorTabShowing", true);
	}

	public static void setAdminMonitorTabShowing(boolean val)
	{
		setValue("AdminMonitorTabShowing", val);
	}

	public static boolean isPublicationPublished(String name)
	{
		return getValue(name+"Published", false);
	}

	public static void setPublicationPublished(String name, boolean bPublish)
	{
		setValue(name+"Published", bPublish);
	}

	public static boolean isSuspendHtmlUpgrade()
	{
		return getValue("SuspendHtmlUpgrade", true);
	}

	public static boolean isPublicationsUpgradedToSigned()
	{
		return getValue("PublishUpgradedToSigned97g", false);
	}

	public static void setPublicationsUpgradedToSigned(boolean val)
	{
		setValue("PublishUpgradedToSigned97g", val);
	}

	public static boolean isPublishNewPublications()
	{
		return getValue("PublishNewPublications", false);
	}

	public static void setPublishNewPublications(boolean val)
	{
		setValue("PublishNewPublications", val);
	}

	public static String getSSLCAKeystore()
	{
		return INI.getValue("SSLCAKeystore", "");
	}

	public static void setSSLCAKeystore(String val)
	{
		setValue("SSLCAKeystore", val);
	}

	public static String getSSLCAKeystorePass()
	{
		return INI.getValue("SSLCAKeystorePass", "");
	}

	public static void setSSLCAKeystorePass(String val)
	{
		setValue("SSLCAKeystorePass", val);
	}


	public static String getSSLClientKeystore()
	{
		return INI.getValue("SSLClientKeystore", "");
	}

	public static void setSSLClientKeystore(String val)
	{
		setValue("SSLClientKeystore", val);
	}

	public static String getSSLClientKeystorePass()
	{
		return INI.getValue("SSLClientKeystorePass", "");
	}

	public static void setSSLClientKeystorePass(String val)
	{
		setValue("SSLClientKeystorePass", val);
	}

	public static boolean isAbsentUIDUseIpAsLong()
	{
		return INI.getValue("AbsentUIDUseIpAsLong", true);
	}

	public static boolean isConsolidatorRunning()
	{
		return INI.getValue("ConsolidatorRunning", false);
	}

	public static boolean isConsolidatorDebug()
	{
		return INI.getValue("ConsolidatorDebug", false);
	}

	public static String getRARedirect()
	{
		return INI.getValue("RARedirect", null);
	}

	public static boolean isACTsUpgradedFormat()
	{
		return INI.getValue("ACTsUpgradedFormat", false);
	}

	public static void setACTsUpgradedFormat(boolean setting)
	{
		setValue("ACTsUpgradedFormat", setting);
	}
}

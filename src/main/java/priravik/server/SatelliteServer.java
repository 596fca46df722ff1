package priravik.server;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class SatelliteServer
{
	private String m_friendlyName;

	private String m_ssid;
	private String m_disabledPlugins;
	private Hashtable m_options;
	private Hashtable m_properties;

	private long m_lLastConnection = 0;
	private boolean m_bHasEverConnected = false;
	private boolean m_bDeleted = false;
	private String m_serverUrl;
	private String m_overrideUrl;

	public SatelliteServer(String ssid, String fn)
	{
		m_ssid = ssid;
		m_friendlyName = fn;
		m_options = new Hashtable();
		m_properties = new Hashtable();
		m_disabledPlugins = "";
	}

	public static SatelliteServer fromString(String strIn)
	{
		SatelliteServer ss = new SatelliteServer();
		for (StringTokenizer st = new StringTokenizer(strIn, ","); st.hasMoreTokens(); )
		{
			String token = st.nextToken();
			if (token.startsWith("id=")) ss.m_ssid = token.substring(3);
			else if (token.startsWith("fn=")) ss.m_friendlyName = Util.dec(token.substring(3));
			else if (token.startsWith("options=")) ss.m_options = Util.stringToHashTable(Util.dec(token.substring(8)), "\r\n", "=");
			else if (token.startsWith("properties=")) ss.m_properties = Util.stringToHashTable(Util.dec(token.substring(11)), "\r\n", "=");
			else if (token.startsWith("hasconnected=")) ss.m_bHasEverConnected = "yes".equals(token.substring(13));
			else if (token.startsWith("lastconnect=")) ss.m_lLastConnection = Util.parseLong(token.substring(12), 0);
			else if (token.startsWith("deleted=")) ss.m_bDeleted = "yes".equals(token.substring(8));
			else if (token.startsWith("disabledplugins=")) ss.m_disabledPlugins = Util.dec(token.substring(16));
			else if (token.startsWith("serverurl=")) { ss.m_serverUrl = Util.dec(token.substring(10)); ss.m_serverUrl = ("-".equals(ss.m_serverUrl) ? null : ss.m_serverUrl); }
			else if (token.startsWith("overrideurl=")) { ss.m_overrideUrl = Util.dec(token.substring(12)); ss.m_overrideUrl = ("-".equals(ss.m_overrideUrl) ? null : ss.m_overrideUrl); }
		}
		return (ss.m_friendlyName != null &&
			ss.m_ssid != null &&
			ss.m_options != null &&
			ss.m_disabledPlugins != null ? ss : null);
	}

	private SatelliteServer()
	{
		m_properties = new Hashtable();
	}

	public void checkIn()
	{
		m_lLastConnection = System.currentTimeMillis();
		m_bHasEverConnected = true;
	}

	public void disconnect()
	{
		m_lLastConnection = 0;
	}

	public boolean isConnected()
	{
		if (System.currentTimeMillis() - m_lLastConnection < 7 * 60 * 1000) return true;
		return false;
	}

	public boolean hasEverConnected()
	{
		return m_bHasEverConnected;
	}

	public void setServerURL(String serverUrl)
	{
		m_serverUrl = ("-".equals(serverUrl) || "".equals(serverUrl) ? null : serverUrl);
	}

	public String getServerURL()
	{
		return m_serverUrl;
	}

	public void setOverrideURL(String overrideUrl)
	{
		m_overrideUrl = overrideUrl;
	}

	public String getOverrideURL()
	{
		return m_overrideUrl;
	}

	public String getFriendlyName()
	{
		return m_friendlyName;
	}

	public void setFriendlyName(String fn)
	{
		m_friendlyName = fn;
	}

	public String getDisabledPlugins()
	{
		return m_disabledPlugins;
	}

	public void setDisabledPlugins(String dp)
	{
		m_disabledPlugins = dp;
	}

	public boolean isDeleted()
	{
		return m_bDeleted;
	}

	public void setOptions(KeyValueLine kvl)
	{
		Hashtable ht = (kvl == null ? null : kvl.table());
		if (ht != null) m_options = ht;
	}

	public Hashtable getOptions(boolean bWithCompatibility)
	{
		//
		// Returns all the options. When compatibility is requested, a copy is returned
		// in which each newer option name is filled from its older key if present,
		// otherwise from a default value.
		//
		if (!bWithCompatibility || m_options == null) return m_options;
		Hashtable ret = (Hashtable)m_options.clone();
		if (ret == null) return m_options;

		addBackwardCompatibleOption("capacity.udpport", "udpcapacityport", "8090", ret);
		addBackwardCompatibleOption("capacity.udpmaxbandwidth", "udpmaxbandwidth", "12500", ret);
		addBackwardCompatibleOption("capacity.udpmaxbytes", "udpmaxdata", "100", ret);
		addBackwardCompatibleOption("capacity.udpmaxpps", "udpmaxpps", "10000", ret);
		addBackwardCompatibleOption("iptv.port1", "iptvport1", "554", ret);
		addBackwardCompatibleOption("iptv.port2", "iptvport2", "555", ret);
		addBackwardCompatibleOption("iptv.port3", "iptvport3", "556", ret);
		addBackwardCompatibleOption("speed.uploadport", "sockdownloadport", "20001", ret);
		addBackwardCompatibleOption("speed.downloadport", "sockuploadport", "20000", ret);
		addBackwardCompatibleOption("video.rtspport", "videoport", "556", ret);
		addBackwardCompatibleOption("voip.upstreamport", "voipport", "20000", ret);
		addBackwardCompatibleOption("voip.downstreamport", "voipdownstreamport", "20001", ret);

		return ret;
	}

	private void addBackwardCompatibleOption(String strNewKey, String strOldKey, String strDefault, Hashtable ret)
	{
		String strOldValue = (String)m_options.get(strOldKey);
		if (strOldValue != null)
		{
			// Old value found: transfer to new location
			ret.put(strNewKey, strOldValue);
		}
		else
		{
			// No old value: just do any defaulting for new field.
			if (ret.get(strNewKey) == null) ret.put(strNewKey, strDefault);
		}
	}

	public void setOption(String key, String value)
	{
		m_options.put(key, value);
	}

	public String getOption(String key, String dflt)
	{
		String value = (String)m_options.get(key);
		return (value == null ? dflt : value);
	}

	public void setProperty(String key, String value)
	{
		m_properties.put(key, value);
	}

	public String getProperty(String key)
	{
		return (String)m_properties.get(key);
	}

	public Hashtable getProperties()
	{
		return m_properties;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("id=").append(m_ssid);
		sb.append(",fn=").append(Util.enc(m_friendlyName));
		sb.append(",options=").append(Util.enc(Util.hashTableToString(m_options, "\n", "=")));
		sb.append(",properties=").append(Util.enc(Util.hashTableToString(m_properties, "\n", "=")));
		sb.append(",hasconnected=").append(m_bHasEverConnected ? "yes" : "no");
		sb.append(",lastconnect=").append(m_lLastConnection);
		sb.append(",deleted=").append(m_bDeleted ? "yes" : "no");
		sb.append(",disabledplugins=").append(Util.enc(m_disabledPlugins));
		sb.append(",serverurl=").append(Util.enc(m_serverUrl == null ? "-" : m_serverUrl));
		sb.append(",overrideurl=").append(Util.enc(m_overrideUrl == null ? "-" : m_overrideUrl));

		return sb.toString();
	}

	public String toStringAsLengths()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("id=").append(m_ssid);
		sb.append(",fn=").append(Util.enc(m_friendlyName));
		sb.append(",options=").append(Util.hashTableToString(m_options, "\n", "=").length());
		sb.append(",properties=").append(Util.hashTableToString(m_properties, "\n", "=").length());
		sb.append(",hasconnected=").append(m_bHasEverConnected ? "yes" : "no");
		sb.append(",lastconnect=").append(m_lLastConnection);
		sb.append(",deleted=").append(m_bDeleted ? "yes" : "no");
		sb.append(",disabledplugins=").append(m_disabledPlugins);
		sb.append(",serverurl=").append(Util.enc(m_serverUrl == null ? "-" : m_serverUrl));
		sb.append(",overrideurl=").append(Util.enc(m_overrideUrl == null ? "-" : m_overrideUrl));

		return sb.toString();
	}

	public String getId()
	{
		return m_ssid;
	}
}

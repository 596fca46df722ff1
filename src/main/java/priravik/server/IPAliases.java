package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The IP aliases: one IPAlias line (ip and six fields) per address.
 */
public class IPAliases extends ISharedConfig
{
	private static final File	IPALIASESFILE	= new File(Boot.storageDir(), "ipaliases.db");

	private Hashtable		m_aliases;	// key is the ip, val is its IPAlias

	public IPAliases()
	{
		load();
	}

	protected String getFileName()
	{
		return(IPALIASESFILE.toString());
	}

	public boolean updateConfig()
	{
		load();
		return(true);
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(IPALIASESFILE, this, (byte) 1);
	}

	public String doSave()
	{
		FileWriter		w = null;
		StringBuffer	out = new StringBuffer();

		for (Enumeration e = m_aliases.elements(); e.hasMoreElements(); )
			out.append(e.nextElement().toString()).append("\n");

		try
		{
			String	strNewFileText = out.toString();
			String	strErr = Boot.getSharedConfig().postUpdate(IPALIASESFILE, strNewFileText, FileChangeSpec.TYPE_ASCII);
			if (strErr == null) {
				w = new FileWriter(IPALIASESFILE);
				w.write(strNewFileText);
			}
			return(strErr);
		}
		catch (Exception e) {
			Boot.appLog("IPAliases.doSave exception:" + e.getMessage());
			return("error:"+ e);
		}
		finally
		{
			try { w.close(); w = null; }
			catch (Exception e) {}
		}
	}

	private void load()
	{
		String			lines[] = IO.readFileLines(IPALIASESFILE.toString());
		Hashtable		h = new Hashtable();
		for (int i=0; lines != null && i < lines.length; i++) {
			IPAlias		a = IPAlias.fromString(lines[i]);
			if (a != null && a.getIp() != null)
				h.put(a.getIp(), a);
		}
		m_aliases = h;
	}

	/** the alias line (ip and fields, comma separated) of ip, dflt if it has none */
	public String getIpAliasRecord(String ip, String dflt)
	{
		IPAlias		a = ip == null ? null : (IPAlias)m_aliases.get(ip);
		return(a == null ? dflt : a.toString());
	}

	/** the aliases, one per address */
	public IPAlias[] getIPAliases()
	{
		return((IPAlias[])Util.renderVector(new Vector(m_aliases.values()), IPAlias.class));
	}

	/** adds the alias, replacing the one of the same ip */
	public void setIPAlias(IPAlias a)
	{
		m_aliases.put(a.getIp(), a);
	}

	/** removes the alias of ip; false if it had none */
	public boolean deleteIPAlias(String ip)
	{
		return(m_aliases.remove(ip) != null);
	}
}

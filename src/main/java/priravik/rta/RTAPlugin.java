/*
 * Base for plug-ins: subclasses supply a number, names and a test factory, while instance id and
 * friendly name are taken from Boot.
 */
package priravik.rta;

import java.util.Hashtable;

public abstract class RTAPlugin
{
	private String m_hash;
	
	abstract public RTAPluginTest createTest(Hashtable vTests, AgentTest at);
	abstract public String getName();
	abstract public short getNumber();
	abstract public String getTestName();
	
	public void shutdown()
	{
		// Default implementation is nop
	}
		
	public String getInstanceId()
	{
		return Boot.getInstanceId();
	}
	
	public String getFriendlyName()
	{
		return Boot.getFriendlyName();
	}
	
	public void setHash(String s)
	{
		m_hash = s;
	}
	
	public String getHash()
	{
		return m_hash;
	}
	
	public int makeErrorCode(int ec)
	{
		// Packs the plug-in number into the high 16 bits and ec into the low 16, e.g. number 3
		// with ec 5 gives 0x00030005.
		return ((int)getNumber() << 16) | (ec & 0xffff);
	}
}

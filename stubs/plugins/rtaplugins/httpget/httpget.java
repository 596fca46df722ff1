/*
 * STAND-IN, not a product plugin: no agent plugin ships with this code (the real ones are separate
 * products). "httpget" is one small agent plugin, the partner of the server stand-in
 * stubs/plugins/mssplugins/httpget: its test (httpgetTest) times an HTTP download of "bytes" bytes
 * (a test spec option) from the test's target server, /myspeed/plugin/httpget/data?bytes=N.
 * The build jars it as rta/httpget.jar inside plugins/httpget.mcsplugin; the agent downloads that jar
 * from /myspeed/rta/plugin?plugin=httpget and loads rtaplugins.httpget.httpget (RTAPlugins).
 */
package rtaplugins.httpget;

import java.util.Hashtable;

import priravik.rta.AgentTest;
import priravik.rta.RTAPlugin;
import priravik.rta.RTAPluginTest;

public class httpget extends RTAPlugin
{
	public RTAPluginTest createTest(Hashtable vTests, AgentTest at)
	{
		return new httpgetTest(vTests, at);
	}

	public String getName()
	{
		return "httpget";
	}

	// the server plugin's database mask
	public short getNumber()
	{
		return 61;
	}

	public String getTestName()
	{
		return "HTTP download";
	}
}

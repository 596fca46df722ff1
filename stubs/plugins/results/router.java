/*
 * STAND-IN for the vendor's result plugin "router", a separate product that does not ship: the fields of the router
 * records that VisualPulseV6DatabaseUpgrade converts, and a database mask of its own. ResultPlugin gives it the rest.
 */
package mssplugins.router;

public class router extends ResultPlugin
{
	public router()
	{
		super(107, new String[] { "latency", "loss", "ipios", "icmpios", "tcpios", "udpios", "snmpios", "totalios" });
	}
}

/*
 * STAND-IN for the vendor's result plugin "snmp", a separate product that does not ship: the fields of the snmp
 * records that VisualPulseV6DatabaseUpgrade converts, and a database mask of its own. ResultPlugin gives it the rest.
 */
package mssplugins.snmp;

public class snmp extends ResultPlugin
{
	public snmp()
	{
		super(106, new String[] { "latency", "loss" });
	}
}

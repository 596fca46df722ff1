/*
 * STAND-IN for the vendor's result plugin "port", a separate product that does not ship: the fields of the port
 * records that VisualPulseV6DatabaseUpgrade converts, and a database mask of its own. ResultPlugin gives it the rest.
 */
package mssplugins.port;

public class port extends ResultPlugin
{
	public port()
	{
		super(104, new String[] { "latency", "loss" });
	}
}

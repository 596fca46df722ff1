/*
 * STAND-IN for the vendor's result plugin "ping", a separate product that does not ship: the fields of the ping
 * records that VisualPulseV6DatabaseUpgrade converts, and a database mask of its own. ResultPlugin gives it the rest.
 */
package mssplugins.ping;

public class ping extends ResultPlugin
{
	public ping()
	{
		super(103, new String[] { "latency", "loss" });
	}
}

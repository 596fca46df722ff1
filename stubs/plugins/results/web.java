/*
 * STAND-IN for the vendor's result plugin "web", a separate product that does not ship: the fields of the web
 * records that VisualPulseV6DatabaseUpgrade converts, and a database mask of its own. ResultPlugin gives it the rest.
 */
package mssplugins.web;

public class web extends ResultPlugin
{
	public web()
	{
		super(105, new String[] { "latency", "loss" });
	}
}

/*
 * STAND-IN for the vendor's result plugin "speed", a separate product that does not ship: the fields of the speed
 * records that V7DatabaseRecord converts, and a database mask of its own. ResultPlugin gives it the rest.
 */
package mssplugins.speed;

public class speed extends ResultPlugin
{
	public speed()
	{
		super(101, new String[] { "dspeed", "uspeed", "qos", "rtt", "maxpause", "dtesttype", "utesttype" });
	}
}

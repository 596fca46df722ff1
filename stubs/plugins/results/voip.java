/*
 * STAND-IN for the vendor's result plugin "voip", a separate product that does not ship: the fields of the voip
 * records that V7DatabaseRecord converts, and a database mask of its own. ResultPlugin gives it the rest.
 */
package mssplugins.voip;

public class voip extends ResultPlugin
{
	public voip()
	{
		super(102, new String[] { "jitter", "loss", "mos", "order", "discards" });
	}
}

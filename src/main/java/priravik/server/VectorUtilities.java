/*
 * Copies a Vector's elements in order into a new array, either as plain Objects or cast to IParse,
 * where any other element type throws ClassCastException.
 */
package priravik.server;

import com.pelvetro.io.IParse;

import java.util.Vector;

public class VectorUtilities
{
	public static final Object[] toArray(Vector v)	
	{
		Object[] result = new Object[v.size()];
		for (int i=0; i < v.size(); i++) {
			result[i] = v.elementAt(i);
		}
		return result;
	}
	
	public static final IParse[] toIParseArray(Vector v)
	{
		IParse[] result = new IParse[v.size()];
		for (int i=0; i < v.size(); i++) {
			result[i] = (IParse)v.elementAt(i);
		}
		return result;
	}
}

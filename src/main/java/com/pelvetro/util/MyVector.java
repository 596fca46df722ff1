package com.pelvetro.util;

import java.lang.reflect.Array;
import java.util.Vector;

public class MyVector extends Vector
{

public MyVector()                                    {}
public MyVector(Object[] o_init)        { add(o_init); }

public final synchronized void      add(Object[] o)
{
       for (int n = 0; n < o.length; n++) addElement(o[n]);
}

public final synchronized void      addIf(boolean b, Object o)
{
	if (b)                                       add(o);
}

/**
 * Inserts specified Object in alphabetical position in this vector.
 *
 * @return position of inserted Object.
**/
public final synchronized int       insertSorted(Object o)
{
	int n,
	length = size();
	String s = o.toString();

	for (n       = 0;        n < length
	    && s.compareTo(elementAt(n).toString()) > 0; n++);
	insertElementAt(o, n);

	return n;
}

/**
 * Moves the element at fromPos by offset positions (ie -1 is move back one,
 * 1 is move forward one), clamped to the bounds of the vector.
 *
 * @return new position of the element, or fromPos if fromPos is out of range.
**/
public final synchronized int       moveElement(int fromPos, int offset)
{
	int toPos = fromPos;
	int length = size();

	if (fromPos >= 0 && fromPos < length && length > 0)
	{
		toPos = Math.min(length - 1, Math.max(0, fromPos + offset));
		Object o = elementAt(fromPos);
		removeElementAt(fromPos);
		insertElementAt(o, toPos);
	}

	return toPos;
}

/**
 * Removes last element from the vector.
 * @return new size of the vector
**/
public final synchronized int       pop()
{
	setSize(Math.max(0, size() - 1));
	return size();
}

/**
 * Renders the Vector to an array of type Object.
**/
public final synchronized Object[]  render(Object[] o_ret)
{
	for (int n = 0, length = size(); n < length; n++)
	{
		o_ret[n] = elementAt(n);
	}
	return o_ret;
}
public final synchronized Object[]  render(Class class_element)
{
	return render((Object[])Array.newInstance(class_element, size()));
}

public final synchronized void      safeSetElementAt(Object o, int n_index)
{
	if (n_index >= size()) setSize(n_index + 1);
	setElementAt(o, n_index);
}

/**
 * Transfers the elements in this Vector into a String array.
**/
public final synchronized String[]  toStrings()
{
	String[] s_ret = new String[size()];
	for (int n = 0; n < s_ret.length; n++)
	{
		s_ret[n] = elementAt(n).toString();
	}

	return s_ret;
}

}

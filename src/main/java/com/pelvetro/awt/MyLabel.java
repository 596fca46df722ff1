/*
 * A Label built from text; gbAdd wraps non-Component objects in one.
 */
package com.pelvetro.awt;

import java.awt.Label;

public class MyLabel extends Label
{
	public MyLabel(String text)
	{
		super(text);
	}
}

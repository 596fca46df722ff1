package com.pelvetro.awt;

import java.awt.Choice;

public class MyChoice extends Choice
{
	/** @return the index of the item, or -1 if it is not in the list */
	public int findItem(String item)
	{
		for (int i = 0; i < getItemCount(); i++)
		{
			if (getItem(i).equals(item))
				return i;
		}
		return -1;
	}
}

package com.pelvetro.io;

public class ParseDefault implements IParse
{
	/** Do nothing for reading */
	public boolean parReadKey(Parse parse)
	{
		return false;
	}

	/** Do nothing for saving */
	public void parSave(Parse parse)
	{
	}
}

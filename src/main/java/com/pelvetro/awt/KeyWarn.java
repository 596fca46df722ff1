package com.pelvetro.awt;

import java.awt.Frame;

/**
 * Warns that the license key in use has been disabled
 */
public class KeyWarn extends MessageBox
{
	public KeyWarn(Frame owner, String appName)
	{
		super(owner, appName, "The license key for " + appName + " has been disabled and is no longer valid.\n"
			+ "Please enter a valid license key.", "OK");
	}
}

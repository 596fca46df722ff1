package com.pelvetro.awt;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Frame with a user-wait cursor and image loading
 */
public class MyFrame extends Frame
{
	private int m_nWait;

	/** @return the Frame holding the component, or null */
	public static Frame frameFor(Component c)
	{
		while (c != null && !(c instanceof Frame))
			c = c.getParent();
		return (Frame) c;
	}

	/** @return the application parameter (a system property), or null */
	public static String getAppParam(Component c, String key)
	{
		return System.getProperty(key);
	}

	/** Show the wait cursor until the matching exitUserWait */
	public synchronized void enterUserWait()
	{
		if (m_nWait++ == 0)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public synchronized void exitUserWait()
	{
		if (m_nWait > 0 && --m_nWait == 0)
			setCursor(Cursor.getDefaultCursor());
	}

	/** @return the image in the file, or a blank 1x1 image if the file is missing */
	public Image getImage(String name)
	{
		if (!new File(name).isFile())
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		return getToolkit().getImage(name);
	}
}

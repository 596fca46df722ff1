package com.pelvetro.io;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * This object is used to read an InputStream in a thread and write all lines read to a PrintStream
 *
 */
public class StreamReader extends Thread
{
	/** Prefix of line outputs */
	private String m_pre;

	/** InputStream to read */
	private InputStream m_in;

	/** PrintStream to write to */
	private PrintStream m_out;

	/*******************************************************************************/
	/**
	 * Constructor for class without prefix
	 *
	 * @param	in						InputStream to read
	 * @param	out						PrintStream to write to
	 */
	public StreamReader(InputStream in, PrintStream out)
	{
		/** Assign values */
		m_in = in;
		m_out = out;

		/** Set thread characteristics */
		this.setDaemon(true);
		this.setName("StreamReader");
		this.start();
	}

	/*******************************************************************************/
	/**
	 * Constructor for class
	 *
	 * @param	pre						prefix of line outputs, or null for none
	 * @param	in						InputStream to read
	 * @param	out						PrintStream to write to
	 */
	public StreamReader(String pre, InputStream in, PrintStream out)
	{
		/** Assign values */
		m_pre = pre;
		m_in = in;
		m_out = out;

		/** Set thread characteristics */
		this.setDaemon(true);
		this.setName("VR-StreamReader"+((m_pre!=null)?"("+m_pre+")":""));
		this.start();
	}

	/*******************************************************************************/
	/**
	 * Reads the Stream object to EOF, writing input to PrintStream
	 */
	public void run()
	{
		try
		{
			/** Create a DataInputStream wrapped around the InputStream */
			DataInputStream in = new DataInputStream(m_in);

			/** Create line read object */
			String s;

			/** Read lines */
			while (null != (s = in.readLine()))
			{
				m_out.println(((m_pre!=null)?m_pre+": ":"")+s);
			}
		} catch (Exception ignore) { }
	}
}

package com.pelvetro.io;

import com.pelvetro.util.U;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringBufferInputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Class used to load/save settings to ASCII file
 */
public class Parse
{
	/** Method prepends to be tried */
	private static String[] pre = { "set", "add" };

	/** PrintStream used to save a file */
	private PrintStream out;

	/** Log of each input or output */
	private PrintStream m_log;

	/** Indent level of messages logged */
	private int m_nLevel;

	/** host for this instance */
	private String m_host;

	/** Key assigned to object */
	public String m_key;

	/** Value of keyed methods */
	public boolean b;
	public double d;
	public long l;
	public int n;
	public String s;
	public Object o;

	/*******************************************************************************/
	/**
	 * Constructor for class
	 */
	public Parse()
	{
		this("",null);
	}

	/*******************************************************************************/
	/**
	 * Constructor for class
	 *
	 * @param	host					host name or "" if local access
	 */
	public Parse(String host)
	{
		this(host,null);
	}

	/*******************************************************************************/
	/**
	 * Constructor for class
	 *
	 * @param	host					host name or "" if local access
	 * @param	logger				log of bytes transfered
	 */
	public Parse(String host, PrintStream logger)
	{
		m_host	= host;
		m_log = logger;
	}
	/*******************************************************************************/
	/**
	 * Call a method invoked on an object with the result of a read
	 *
	 * @param	parse				object to give read value to
	 * @param	key					key name to look for to indicate which remote method to invoke
	 * @param	value				value of read
	 * @param	c						class of read value
	 */
	private boolean doInvokeMethod(IParse parse, String key, Object value, Class c)
	{
		boolean b = false;
		try
		{
			/** Locate method */
			Method m = null;

			/** Create array of object to invoke method with */
			Class[] cArgument	= { c };
			Object[] oArgument =	{ value };

			/** So try to find a method with the proper name */
			for (int i=0;(m == null) && (i<pre.length);i++)
			{
				/** Try this one */
				try
				{
					m = parse.getClass().getMethod(pre[i]+key,cArgument);
				}
				catch (Exception ignore)
				{
				}
			}

			/** Did we find the method? */
			if (m != null)
			{
				/** Invoke method on the object with the value read */
				m.invoke(parse, oArgument);
				b = true;
			}
		}
		catch (Exception ignore)
		{
		}
		if (!b)
			System.out.println(parse.getClass().getName()+".?"+key);
		return b;
	}

	/*******************************************************************************/
	/**
	 * Find a method to invoke on an object with a numeric value (boolean, int, long, double)
	 *
	 * @param	parse				object to give read value to
	 * @param	key					key name to look for to indicate which remote method to invoke
	 * @param	fValue					value of read
	 */
	private boolean doInvokeNumberMethod(IParse parse, String key, double fValue)
	{
    boolean b = false;
		if (key.length() > 0)
		{
			char kind = key.charAt(0);
			key = key.substring(1);
			switch (kind)
			{
				case 'b':
					b = doInvokeMethod(parse,key,new Boolean(this.b),java.lang.Boolean.TYPE);
					break;
				case 'l':
					b = doInvokeMethod(parse,key,new Long(l),java.lang.Long.TYPE);
					break;
				case 'n':
					b = doInvokeMethod(parse,key,new Integer(n),java.lang.Integer.TYPE);
					break;
				case 'd':
					b = doInvokeMethod(parse,key,new Double(fValue),java.lang.Double.TYPE);
					break;
			}
		}
		return b;
	}

	/*******************************************************************************/
	/**
	 * Process input tokens from tokenizer to create IParse or spacefics object
	 *
	 * @param	tokenizer			StreamTokenizer to read from
	 * @param	ret						IParse object to give created object to
	 */
	private IParse doLoadSettings(StreamTokenizer tokenizer, IParse ret)
	{
		/** Object to create and send to ret */
		IParse parse = null;

		/** Find parReadKey method */
		Method mReadKey = getReadKeyMethod(ret);

		/** Data read */
		double fData;
		String sData;

		try
		{
			int type;

			/** While data on tokenizer query nextToken */
			while (-1 != (type = tokenizer.nextToken()))
			{
				/** Clear data */
				n = 0;
				d = l = 0;
				b = false;
				s = null;
				o = null;

				/** Based on type know what to do */
				switch (type)
				{
					/** Token is word */
					case StreamTokenizer.TT_WORD :
					{
						/** Read key */
						String key = tokenizer.sval;
						if (tokenizer.nextToken() == '=')
						{
							/** Get data type */
							type = tokenizer.nextToken();
							if (type == '{')
							{
								parse = doParseObject(tokenizer,ret,mReadKey,key);
							}
							else
							{
								sData = tokenizer.sval;
								fData = tokenizer.nval;
								if (tokenizer.nextToken() == ';')
								{
									switch (type)
									{
										case '"':
											doParseString(ret,mReadKey,key,sData);
											break;
										case StreamTokenizer.TT_NUMBER:
											doParseNumber(ret,mReadKey,key,fData);
											break;
									}
								}
							}
						}
						else
						{
							tokenizer.pushBack();
						}
						break;
					}
					/** Indicates caller is finished with this object */
					case '}':
					{
						return ret;
					}
				}
			}
		}
		/** Exception occured */
		catch (Exception e)
		{
			/** On exception just let caller handle it */
			System.out.println("Parse.doLoadSettings: "+e.getMessage());
		}
		return parse;
	}

	/*******************************************************************************/
	/**
	 * Log message
	 *
	 * @param	text					message
	 */
	private void doLog(String text)
	{
		try
		{
			m_log.println(U.getSpaces(m_nLevel*2)+text);
		}
		catch (Exception ignore)
		{
		}
	}

	/*******************************************************************************/
	/**
	 * Invokes parReadKey method
	 */
	private boolean doParReadKey(IParse parse, Method mReadKey, String key)
	{
		boolean bResult = false;

		/** Assign the key */
		m_key = key;

		if (mReadKey != null)
		{
			Object[] oArguments = { this };
			try
			{
				bResult = ((Boolean) mReadKey.invoke(parse,oArguments)).booleanValue();
			} catch (Exception ignore) { }
		}
		/**Erase m_key encase someone else has access to Parse object */
		m_key = null;

		return bResult;
	}

	/*******************************************************************************/
	/**
	 * Process input tokens from tokenizer to create IParse or spacefics object
	 *
	 * @param	parse				object to give read value to
	 * @param	mReadKey		parReadKey method
	 * @param	key					key name to look for to indicate which remote method to invoke
	 * @param	fValue					value of read
	 */
	private boolean doParseNumber(IParse parse, Method mReadKey, String key, double fValue)
	{
		boolean bResult = false;

		/** Set all number type members */
		b		= (fValue != 0);
		d	= fValue;
		l	= (long) fValue;
		n	= (int) fValue;

		/** Let object access number using this.m_key */
		bResult = doParReadKey(parse,mReadKey,key);

		/** If method not invoked */
		if (!bResult)
		{
			/** So try to find a method match for fValue based on one of the convention */
			bResult = doInvokeNumberMethod(parse,key,d);
		}

		/** Log the results */
		if (m_log != null)
			doLog(new StringBuffer().append(bResult?1:0).append(" num(").append(key).append(",").append(fValue).append(")").toString());
		return bResult;
	}

	/*******************************************************************************/
	/**
	 * Process input tokens from tokenizer to create IParse or spacefics object
	 *
	 * @param	tokenizer			StreamTokenizer to read from
	 * @param	parse					object to give read value to
	 * @param	mReadKey			parReadKey method
	 * @param	key						key name to look for to indicate which remote method to invoke
	 */
	private IParse doParseObject(StreamTokenizer tokenizer, IParse parse, Method mReadKey, String key)
	{
		/** Object to be created */
		Object obj = null;

		/** Found Sapace OBject Name this object */
		String spaceObjectName = "";

		/** Found Space Object */
		String spaceObject = "";

		/** Create object from host */
		IParse subObject;
		try
		{
			int idx = key.indexOf(".");
			spaceObjectName = key.substring(0,idx);
			spaceObject = key.substring(idx+1);

			/** Locate class */
			Class c = Class.forName(spaceObject);

			/** Create instance of class */
			obj = c.newInstance();

			/** Cast to IParse object */
			subObject = (IParse) obj;
		}
			/** Exception occured */
		catch (Throwable e)
		{
			System.out.println("e: "+spaceObject+" "+e);
			subObject = new ParseDefault();
			System.out.println("*****using default object  "+key);
		}

		/** Log the results */
		if (m_log != null)
			doLog("* "+subObject+".parCreated("+parse+")");

		/** Up Indent Level */
		m_nLevel++;
		try
		{
			/** Have object load from remote host */
			doLoadSettings(tokenizer,subObject);
		}
		/** Exception occured */
		catch (Exception e)
		{
			/** Do nothing in place */
		}

		/** Let parent object know this object has been created */
		boolean b = false;
		/** Condition variable with correct object of IParse or SpacefIcs Object */
		o = (subObject instanceof ParseNative ) ? ((ParseNative)subObject).getObject() : subObject;

		/** If parse not null */
		if (parse != null)
		{
			/** Let object access number using this.m_key */
			b = doParReadKey(parse,mReadKey,spaceObjectName);

			/** If method not invoked */
			if (!b)
			{
				/** So try to find a method match for subObject based on one of the convention */
				b = doInvokeMethod(parse,spaceObjectName,o,o.getClass());
			}
		}
		o = null;

		/** Down indent */
		m_nLevel--;

		/** Log the results */
		if (m_log != null)
			doLog(new StringBuffer().append(b?1:0).append(" obj ").append(parse).append("(").append(spaceObjectName).append(",").append(subObject).append(")").toString());

		return subObject;
	}

	/*******************************************************************************/
	/**
	 * Process input tokens from tokenizer to create IParse or spacefics object
	 *
	 * @param	parse				object to give read value to
	 * @param	mReadKey		parReadKey method
	 * @param	key					key name to look for to indicate which remote method to invoke
	 * @param	sArgument		value of read
	 */
	private boolean doParseString(IParse parse, Method mReadKey, String key, String sArgument)
	{
		boolean bRes = false;

		/** Let object access this string via this.s */
		s = sArgument;

		/** Let object access number using this.m_key */
		bRes = doParReadKey(parse,mReadKey,key);

		/** If method not invoked */
		if (!bRes)
		{
			/** So try to find a method match for sArgument based on one of the convention */
			bRes = doInvokeMethod(parse,key,s,s.getClass());
		}

		/**Erase string value encase someone else has access to Parse object */
		s = null;

		/** Log the parsed string data */
		if (m_log != null)
			doLog(new StringBuffer().append(bRes?1:0).append(" str(").append(key).append(",\"").append(sArgument).append("\")").toString());
		return bRes;
	}

	/*******************************************************************************/
	/**
	 * Replicate the input and return a new object
	 */
	static public IParse dup(IParse parse)
	{
		return load(save(parse));
	}

	/*******************************************************************************/
	/**
	 * Get the current host for this instance
	 */
	public String getHost()
	{
		return m_host;
	}

	/*******************************************************************************/
	/**
	 * Return the parReadKey method
	 */
	private Method getReadKeyMethod(IParse parse)
	{
		/** Create argument array */
		Class[] cArguments = { getClass() };
		try
		{
			/** Make sure the right method exists */
			return parse.getClass().getMethod("parReadKey",cArguments);
		} catch (Exception ignore) { }
		return null;
	}

	/*******************************************************************************/
	/**
	 * Used by a parser to return the current keyword
	 */
	public final boolean is(Object key)
	{
		return (key.equals(m_key));
	}

	/*******************************************************************************/
	/**
	 * Load and parse a file
	 *
	 * @param	file				File to load from
	 */
	static public IParse load(File file)
	{
		/** Parse object created */
		IParse ret = null;
		try
		{
			/** Create FileInputStream with file */
			ret = load(new FileInputStream(file));
		}
		catch (Exception e)
		{
			System.out.println(new Date(System.currentTimeMillis())+": Parse.load(File) exception:"+e.getMessage());
		}
		return ret;
	}

	/*******************************************************************************/
	/**
	 * Load and parse an input stream
	 *
	 * @param	in				Input Stream to load from
	 * @exception	IOException
	 */
	static public IParse load(InputStream in) throws IOException
	{
		IParse ret = new Parse().loadSettings(IO.buffer(in));
		in.close();
		return ret;
	}

	/*******************************************************************************/
	/**
	 * Load and parse the contents of buffer
	 *
	 * @param	buffer				StringBuffer to load from
	 */
	static public IParse load(StringBuffer buffer)
	{
		/** Parse object created */
		IParse ret = null;
		try
		{
			/** Create StringBufferInputStream with buffer */
			ret = load(new StringBufferInputStream(buffer.toString()));
		}
		catch (Exception e)
		{
			System.out.println(new Date(System.currentTimeMillis())+": Parse.load(StringBuffer) exception:"+e.getMessage());
		}
		return ret;
	}

	/*******************************************************************************/
	/**
	 * Load and parse the input stream from in
	 *
	 * @param	in				Input Stream to load from
	 */
	synchronized public IParse loadSettings(InputStream in)
	{
		IParse ret = null;
		try
		{
			/** Reset indentation of output */
			m_nLevel = 0;

			/** Create buffered reader from stream */
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			/** Create StreamTokenizer from reader */
			StreamTokenizer tokenizer = new StreamTokenizer(reader);

			/** Call internal routine to create IParse object */
			ret = doLoadSettings(tokenizer,null);
		}
		catch (Exception e)
		{
			System.out.println(new Date(System.currentTimeMillis())+": Parse.loadSettings exception:"+e.getMessage());
		}
		return ret;
	}

	/*******************************************************************************/
	/**
	 * Output a line to PrintStream
	 *
	 * @parm	text					text to output
	 */
	private void outputLine(String text)
	{
		try
		{
			out.print(U.getSpaces(m_nLevel)+text+"\r\n");
		} catch (Exception e) {
			System.out.println(new Date(System.currentTimeMillis())+": Parse.outputLine exception:"+e.getMessage());
		}
	}

	/*******************************************************************************/
	/**
	 * Save the IParse object
	 *
	 * @param	parse				IParse object to save
	 */
	static public StringBuffer save(IParse parse)
	{
		/** Create ByteArrayOutputStream */
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		/** Save to byte array output stream */
		new Parse().saveSettings(parse,out);

		/** Return buffer as string */
		return new StringBuffer(out.toString());
	}

	/*******************************************************************************/
	/**
	 * Save the StringBuffer to a File object
	 *
	 * @param	file					File object to write to
	 * @param	buffer				StringBuffer to output to file
	 * @return								True if successful else false
	 */
	static public boolean save(File file, StringBuffer buffer)
	{
		boolean b = true;
		try
		{
			/** Create PrintStream */
			PrintStream out = new PrintStream(IO.buffer(new FileOutputStream(file)));

			/** Write file out */
			out.print(buffer.toString());

			/** Close file */
			out.close();
		}
		catch (Exception e)
		{
			b = false;
			System.out.println(new Date(System.currentTimeMillis())+": Parse.save(File,StringBuffer) exception:"+e.getMessage());
		}
		return b;
	}

	/*******************************************************************************/
	/**
	 * Save the object implementing IParse to the OutputStream
	 *
	 * @param	parse					object to save
	 * @param	out						OutputStream to use
	 */
	synchronized public void saveSettings(IParse parse, OutputStream out)
	{
		try
		{
			/** Create a print stream */
			this.out = new PrintStream(out);

			/** No indentaion */
			m_nLevel = 0;

			/** Save the object */
			write("Start",parse);

			/** Flush the stream */
			this.out.flush();
		}
		catch (Exception e) {
			System.out.println(new Date(System.currentTimeMillis())+": Parse.saveSettings exception:"+e.getMessage());
		}
	}

	/*******************************************************************************/
	/**
	 * Return a string that can be output to a file
	 *
	 * @param	text					text to convert
	 * @return								converted text to output
	 */
	private String toOutputString(String text)
	{
		/** Znd of text */
		int l = text.length();

		/** Create string buffer of convenience ( not always true l*2 ) */
		StringBuffer s = new StringBuffer(l);

		/** Iterate through the string looking for special chars */
		for (int i=0;i<l;i++)
		{
			/** Get char */
			char c = text.charAt(i);

			/** Replace any reserved chars from output string */
			if ((c == '\\')||(c == '\"'))
			{
				s.append('\\').append(c);
			}
			else if (c == '\r')
			{
				s.append("\\r");
			}
			else if (c == '\n')
			{
				s.append("\\n");
			}
			else
				s.append(c);
		}
		return s.toString();
	}

	static public String[] toStrings(StringBuffer strings)
	{
		/** String tokenizer to separate strings from string buffer */
		StringTokenizer tokenizer = new StringTokenizer(strings.toString(),"\r\n");

		/** Array to be returned */
		String[] list = new String[tokenizer.countTokens()];

		/** Put tokens in list */
		for (int i=0;i<list.length;i++)
			list[i] = tokenizer.nextToken();

		/** Return the string array */
		return list;
	}

	/*******************************************************************************/
	/**
	 * Write array of doubles to the output stream as one string
	 *
	 * @param	key						key name of array
	 * @param	parse					values to write
	 */
	public void write(String key, double[] parse)
	{
		StringBuffer s = new StringBuffer();
		for (int i=0;i<parse.length;i++)
			s.append("#"+parse[i]);
		outputLine(key+ " = \""+s.toString()+"\";");
	}

	/*******************************************************************************/
	/**
	 * Write array of floats to the output stream as one string
	 *
	 * @param	key						key name of array
	 * @param	parse					values to write
	 */
	public void write(String key, float[] parse)
	{
		StringBuffer s = new StringBuffer();
		for (int i=0;i<parse.length;i++)
			s.append("#"+parse[i]);
		outputLine(key+ " = \""+s.toString()+"\";");
	}

	/*******************************************************************************/
	/**
	 * Write array of ints to the output stream as one string
	 *
	 * @param	key						key name of array
	 * @param	parse					values to write
	 */
	public void write(String key, int[] parse)
	{
		StringBuffer s = new StringBuffer();
		for (int i=0;i<parse.length;i++)
			s.append("#"+parse[i]);
		outputLine(key+ " = \""+s.toString()+"\";");
	}

	/*******************************************************************************/
	/**
	 * Write array of longs to the output stream as one string
	 *
	 * @param	key						key name of array
	 * @param	parse					values to write
	 */
	public void write(String key, long[] parse)
	{
		StringBuffer s = new StringBuffer();
		for (int i=0;i<parse.length;i++)
			s.append("#"+parse[i]);
		outputLine(key+ " = \""+s.toString()+"\";");
	}

	/*******************************************************************************/
	/**
	 * Write array of IParse objects to the output stream
	 *
	 * @param	key						key name of array
	 * @param	Parse					parse object
	 */
	public void write(String key, IParse[] parse)
	{
		for (int i=0;i<parse.length;i++)
			write(key,parse[i]);
	}

	/*******************************************************************************/
	/**
	 * Write array of string objects to the output stream
	 *
	 * @param	key						key name of array
	 * @param	parse					parse object
	 */
	public void write(String key, String[] parse)
	{
		for (int i=0;i<parse.length;i++)
			write(key,parse[i]);
	}

	/*******************************************************************************/
	/**
	 * Convert the input to its string equivalent
	 *
	 * @param	v							input value to convert
	 * @parm	key							key name of value
	 */
	public void write(String key, double v)
	{
		outputLine(key+ " = "+((Double.isNaN(v) || Double.isInfinite(v)) ? String.valueOf(v) : BigDecimal.valueOf(v).toPlainString())+";");
	}

	/*******************************************************************************/
	/**
	 * Convert the input to its string equivalent
	 *
	 * @param	v							input value to convert
	 * @parm	key							key name of value
	 */
	public void write(String key, float v)
	{
		outputLine(key+ " = "+((Float.isNaN(v) || Float.isInfinite(v)) ? String.valueOf(v) : new BigDecimal(Float.toString(v)).toPlainString())+";");
	}

	/*******************************************************************************/
	/**
	 * Convert integer to string and output to PrintStream
	 *
	 * @param	key						key name of value
	 * @param	v							input integer to convert
	 */
	public void write(String key, int v)
	{
		outputLine(key+ " = "+v+";");
	}

	/*******************************************************************************/
	/**
	 * Convert long to string and output to PrintStream
	 *
	 * @param	key						key name of value
	 * @param	v							input long to convert
	 */
	public void write(String key, long v)
	{
		outputLine(key+ " = "+v+";");
	}

	/*******************************************************************************/
	/**
	 * Have the parse object output its own data
	 *
	 * @param	key						key name of parse object
	 * @param	parse					parse object to write
	 */
	public void write(String key, IParse parse)
	{
		/** Only write this object */
		if (parse != null)
		{
			/** Gather up class of this object */
			outputLine(key+ "."+parse.getClass().getName()+" = {");

			/** Up indent */
			m_nLevel++;
			try
			{
				parse.parSave(this);
			} catch (Exception ignore) { }

			/** Write end } */
			outputLine("}");

			/** Down indent */
			m_nLevel--;
		}
	}

	/*******************************************************************************/
	/**
	 * Have the parse object output its own data
	 *
	 * @param	key						key name of parse object
	 * @param	sO							object to bind to an IParse method for output
	 */
	public void write(String key, Object sO)
	{
		ParseNative pn = ParseNative.binder(sO.getClass().getName());
		if (pn != null)
		{
			pn.setObject(sO);
			write(key,pn);
		}
	}
	/*******************************************************************************/
	/**
	 * Convert string to output type
	 *
	 * @param	key						key name of input string
	 * @param	value					string to output
	 */
	public void write(String key, String value)
	{
		if (value != null)
		{
			outputLine(key+ " = \""+toOutputString(value)+"\";");
		}
	}

	/*******************************************************************************/
	/**
	 * Convert the input to its string equivalent
	 *
	 * @parm	key							key name of value
	 * @param	v							input value to convert
	 */
	public void write(String key, boolean v)
	{
		write(key,v?1:0);
	}
}

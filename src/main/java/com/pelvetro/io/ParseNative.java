package com.pelvetro.io;

/**
 * Abstract class used by Parse object to save and load Objects which are IParse objects by choice
 */
abstract public class ParseNative implements IParse
{
	/** Object this object is mapping to an IParse object */
  protected Object o;
 
	/*******************************************************************************/
	/**
	 * Static method used to create a ParseNative based on an objects class name
	 *
	 * @param	className				object class name
	 * @return								Parse Native object to use for given objects class name
	 */
	static public ParseNative binder(String className)
	{
		ParseNative pn = null;
		try
		{
			String s = className.substring(className.lastIndexOf('.')+1);
			pn = (ParseNative) Class.forName("com.pelvetro.io.ParseNative"+s).newInstance();
		}
		catch (Exception e)
		{
			System.out.println("e: "+e);
		}
		return pn;
	}

	/*******************************************************************************/
	/**
	 * Get the object this ParseNative is binding
	 */
	abstract public Object getObject();

	/*******************************************************************************/
	/**
	 * Assign the object ParseNative is to deal with saving/loading
	 *
	 * @param	object						object to associate ParseNative to
	 */
	public void setObject(Object object)
	{
		this.o = object;
	}
}

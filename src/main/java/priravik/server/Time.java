/*
 * Supplies a millisecond clock tied to the wall clock once at class load and then advanced by
 * System.nanoTime, found through reflection. If nanoTime cannot be found or called, nanoTime()
 * returns 0 and time() keeps using System.currentTimeMillis.
 */
package priravik.server;

import java.lang.reflect.Method;

public class Time
{
	private static Method g_getNanosTime;
	private static long g_timeBase;
	private static long g_nanoBase;
	
	/** Initialise the Time class. */
	static
	{
		Time.timeSetup();
	}
	
	public static long time()
	{
		// While g_nanoBase is still 0, including during timeSetup, this falls back to the wall
		// clock.
		return g_nanoBase != 0 ? g_timeBase + ( ( nanoTime() - g_nanoBase ) / 1000000L ) : System.currentTimeMillis();
	}

	private static long nanoTime()
	{
		if ( g_getNanosTime != null )
		{
			try
			{
				return ((Long)g_getNanosTime.invoke( null ) ).longValue();
			}
			catch ( Throwable t )
			{
			}
		}
		
		return 0;
	}

	private static void timeSetup()
	{
		//find out if nanoTime() is supported
		try
		{
			g_getNanosTime = Class.forName( "java.lang.System" ).getMethod( "nanoTime" );
		}
		catch ( Throwable t )
		{
		}
		
		long t1 = Time.time();
		long t2;
		
		// Spins until the wall clock ticks, so the base is taken at the start of a millisecond.
		while ( ( t2 = Time.time() ) == t1 )
		{
			//wait until time() changes
		}

		g_nanoBase = Time.nanoTime();
		g_timeBase = t2;
	}
}

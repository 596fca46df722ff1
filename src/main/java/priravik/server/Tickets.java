/*
 * Issues tickets of the form "hash,delay": a SHA digest of the browser string and the current
 * millisecond within the minute, followed by how many milliseconds the client must wait. When the
 * configured delay (RA or normal, chosen at construction) is enabled, successive tickets are
 * spaced at least that delay apart.
 */
package priravik.server;

import com.pelvetro.crypt.SHA;

public class Tickets
{
	private long g_lastTime = 0;
	private boolean m_bRA = false;

	public Tickets( boolean bRA )
	{
		m_bRA = bRA;
	}

	public String getNextTicket( String sBrowser )
	{
		return g_ticketID( sBrowser ) + "," + g_nextTime();
	}

	private synchronized long g_nextTime()
	{
		GlobalSettings gs = Boot.getGlobalSettings( false );
		if ( ( m_bRA == true && gs.isServerRADelayEnabled() == true ) ||
			 ( m_bRA == false && gs.isServerDelayEnabled() == true ) )
		{
			long now = System.currentTimeMillis();
			// Books the next free slot, e.g. with a 1000 ms delay and the last slot 500 ms ahead,
			// the new slot is now + 1500 and 1500 is returned.
			g_lastTime = 
				Math.max(
					now, 
					g_lastTime + ( ( m_bRA == true ) ? gs.getServerRADelay() : gs.getServerDelay() ) );
			
			return g_lastTime - now;
		}
		
		return 0;
	}

	public int getWait()
	{
		// Milliseconds until the latest booked slot, or 0 once it has passed.
		return (int)Math.max( 0, g_lastTime - System.currentTimeMillis() );
	}

	private String g_ticketID( String sBrowser )
	{
		return SHA.compute( "ajb" + (System.currentTimeMillis() % 60000) + "tdc" + sBrowser + "imj" );
	}
}

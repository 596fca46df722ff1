package priravik.server;

import com.pelvetro.crypt.SHA;

public class Tickets
{
	private long m_lLastTime = 0;
	private boolean m_bRA = false;

	public Tickets( boolean bRA )
	{
		m_bRA = bRA;
	}

	public String getNextTicket( String sBrowser )
	{
		return ticketID( sBrowser ) + "," + nextTime();
	}

	private synchronized long nextTime()
	{
		GlobalSettings gs = Boot.getGlobalSettings( false );
		if ( ( m_bRA == true && gs.isServerRADelayEnabled() == true ) ||
			 ( m_bRA == false && gs.isServerDelayEnabled() == true ) )
		{
			long now = System.currentTimeMillis();
			m_lLastTime = 
				Math.max(
					now, 
					m_lLastTime + ( ( m_bRA == true ) ? gs.getServerRADelay() : gs.getServerDelay() ) );
			
			return m_lLastTime - now;
		}
		
		return 0;
	}

	public int getWait()
	{
		return (int)Math.max( 0, m_lLastTime - System.currentTimeMillis() );
	}

	private String ticketID( String sBrowser )
	{
		return SHA.compute( "ajb" + (System.currentTimeMillis() % 60000) + "tdc" + sBrowser + "imj" );
	}
}

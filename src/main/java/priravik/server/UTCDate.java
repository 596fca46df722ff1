/*
 * A Date whose deprecated field getters report UTC values instead of local time. Each one reads
 * from a UTC Calendar set to the millisecond value given at construction.
 */
package priravik.server;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UTCDate extends Date
{
	private Calendar m_cal;
	
	public UTCDate( long timeInMillis )
	{
		super( timeInMillis );
		m_cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
		m_cal.setTime( this );
	}
	
	public UTCDate( Date date )
	{
		this( date.getTime() );
	}
	
	public UTCDate()
	{
		this( System.currentTimeMillis() );
	}
	
    public int getYear()
    {
    	// Keeps Date's convention of years counted from 1900, e.g. 2000 gives 100. Months are
    	// likewise 0-based.
    	return m_cal.get( Calendar.YEAR ) - 1900; 
    }
    
    public int getMonth()
    {
    	return m_cal.get( Calendar.MONTH ); 
    }
    
    public int getDate()
    {
    	return m_cal.get( Calendar.DATE ); 
    }
    
    public int getHours()
    {
    	return m_cal.get( Calendar.HOUR_OF_DAY ); 
    }
    
    public int getMinutes()
    {
    	return m_cal.get( Calendar.MINUTE ); 
    }
   
    public int getSeconds()
    {
    	return m_cal.get( Calendar.SECOND ); 
    }
}

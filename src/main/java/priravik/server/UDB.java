/*
 * Counts downloads, uploads and their bytes in five-minute slots and appends each finished slot to
 * "usage.db" as one tab-separated line. A slot is written only when a later call lands in a
 * different slot, so the current slot's counts are only in memory. doExport turns the file into a
 * CRLF report via Usage.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class UDB
{
	// Usage database file object reference
	private File m_dbfile = new File( Boot.dbDir(), "usage.db" );

	/**
	 * Start of the current slot in epoch milliseconds, or 0 before the first call.
	 */
	private long m_slot;
	private int m_nDownloadsStarted;
	private int m_nUploadsStarted;
	private long m_nDownloadBytes;
	private long m_nUploadBytes;

	public UDB()
	{
	}

	public synchronized void addDownloadBytes( long n )
	{
		slotwork();
		m_nDownloadBytes += n;
	}

	public synchronized void addUploadBytes( long n )
	{
		slotwork();
		m_nUploadBytes += n;
	}

	public synchronized void newDownloadStarted()
	{
		slotwork();
		++m_nDownloadsStarted;
	}

	public synchronized void newUploadStarted()
	{
		slotwork();
		++m_nUploadsStarted;
	}

	private long slot()
	{
		long interval = 300000;	//5 mins
		long timenow = System.currentTimeMillis();
		// Rounds down to a five-minute boundary, e.g. 1,000,123,456 ms minus 223,456 gives
		// 999,900,000.
		return timenow - timenow % interval;
	}

	public void doExport( StringBuffer sb )
	{
		DataInputStream in = null;
		try 
		{
			in = new DataInputStream( new BufferedInputStream( new FileInputStream( m_dbfile ) ) );
	
			sb.append( Usage.tsFieldNames() ).append( "\r\n" );
	
			// Lines that Usage cannot parse are left out of the report.
			for ( String s ; ( s = in.readLine() ) != null ; )
			{
				Usage a = Usage.createFrom( s );
				if ( a != null ) 
				{ 
					sb.append( a.exportLine() ).append( "\r\n" ); 
				}
			}
		}
		catch ( Exception e ) 
		{
			// On failure the report ends with two blank lines and the exception text.
			sb.append( "" ).append( "\r\n" );
			sb.append( "" ).append( "\r\n" );
			sb.append( e + "" ).append( "\r\n" );
		}
		finally
		{
			try { in.close(); } catch ( Exception ignore ) {}
		}
	}

	private void slotwork()
	{
		long slot = this.slot();
		if ( slot != m_slot )
		{
			// work is required, we are in a new slot
			if ( m_slot != 0 )
			{
				// incumbent usage data must be saved to database...
				int tab = '\t';
				StringBuffer sb = new StringBuffer();
				sb	.append( m_slot )					.append( (char)tab )
					.append( m_nDownloadsStarted ) 	.append( (char)tab )
					.append( m_nUploadsStarted ) 	.append( (char)tab )
					.append( m_nDownloadBytes ) 	.append( (char)tab )
					.append( m_nUploadBytes )
					.append( "\n" );

				IO.append( m_dbfile.toString(), sb.toString() );
			}

			// now we start a new slot
			m_slot = slot;
			m_nDownloadsStarted = 0;
			m_nUploadsStarted = 0;
			m_nDownloadBytes = 0;
			m_nUploadBytes = 0;
		}
	}
}

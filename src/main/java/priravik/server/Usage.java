/*
 * Parses one tab-separated line of the usage database (slot time, downloads started, uploads
 * started, bytes down, bytes up) and re-emits it with the time formatted as yyyymmddhhmmss.
 * createFrom returns null for lines that do not yield a usable record.
 */
package priravik.server;

import com.pelvetro.util.U;

import java.util.StringTokenizer;

/**
 *   A Usage record.  
 */       
public class Usage
{
	private long m_time;
	private int m_nDownloadsStarted;
	private int m_nUploadsStarted;
	private long m_lDownloadBytes;
	private long m_lUploadBytes;	

	private Usage( String s )
	{
		s = s.trim();

		StringTokenizer st = new StringTokenizer( s, "\t" );
		// With fewer than five tokens m_time stays 0, so isOK fails and createFrom returns null.
		// Tokens past the fifth are ignored.
		if ( st.countTokens() < 5 ) { return; }

		// An unparsable time becomes -1, which still passes isOK. Unparsable counts become 0.
		m_time = U.parseLong(  st.nextToken(), -1 		);
		m_nDownloadsStarted = 	U.parseInt(   st.nextToken(), 0 		);
		m_nUploadsStarted = 	U.parseInt(   st.nextToken(), 0 		);
		m_lDownloadBytes = 		U.parseLong(  st.nextToken(), 0 		);
		m_lUploadBytes =	 	U.parseLong(  st.nextToken(), 0 		);
	}

	public static Usage createFrom( String s )
	{
		Usage ret = new Usage( s );
		return ( ret.isOK() ? ret : null );
	}

	public String exportLine()
	{
		int tab = '\t';
		StringBuffer ret = new StringBuffer();
	
		ret
			.append( U.yyyymmddhhmmss( m_time ) )	.append( (char)tab )			
			.append( m_nDownloadsStarted ) 			.append( (char)tab )
			.append( m_nUploadsStarted ) 			.append( (char)tab )			
			.append( m_lDownloadBytes ) 			.append( (char)tab )
			.append( m_lUploadBytes );
			
		return ret.toString();
	}

	public boolean isOK() { return ( m_time != 0 ); }

	public static String tsFieldNames()
	{
		// Column order matches exportLine.
		return "Date/Time\tDownloads Started\tUploads Started\tBytes Downloaded\tBytes Uploaded";
	}
}

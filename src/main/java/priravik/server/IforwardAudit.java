/*
 * Appends audit messages to a daily text file in the logs directory, with a single static lock
 * serialising writes from all threads.
 */
package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.U;

import java.io.File;

public class IforwardAudit {

	private static Object m_writeLock = new Object();
	
	private static String
	getAuditName() {
		UTCDate ue = new UTCDate();
		String s = new StringBuilder( new Integer( ue.getYear() + 1900 ).toString() ).append( "-" )
				.append( U.zfill( new Integer( ue.getMonth() + 1 ).toString(), 2 ) ).append( "-" )
				.append( U.zfill( new Integer( ue.getDate() ).toString(), 2 ) ).append( ".txt" ).toString();
		return new StringBuilder( "iforward" ).append( s ).toString();
	}
	
	public static void
	appIforwardAudit(String msg) {
		synchronized(m_writeLock) {
			IO.append(new File(Boot.logsDir(), getAuditName()).toString(), msg);
		}
	}
	
}

/*
 * Holds process-wide counters as public static fields, each starting at zero, which any class can
 * read or update directly without an instance.
 */
package priravik.server;

public class stats 
{

	public static int     nDispatchHits=0;
	public static int 		nDownloadClientsRunning=0;
	public static int       nDownloadClients=0;
	/**
	 * Byte and millisecond totals are long, so they have more room than the int client counters
	 * beside them.
	 */
	public static long    lDownloadBytes=0;
	public static long    lDownloadMillis=0;
	public static int 		nUploadClientsRunning=0;
	public static int       nUploadClients=0;
	public static long    lUploadBytes=0;
	public static long    lUploadMillis=0;
	public static int       nDnsPrefetches=0;
	public static long    lDnsPrefetchMillis=0;
	public static int 		nAssassinCheckpoints=0;
	public static int 		nAssassinClientsKilled=0;

}

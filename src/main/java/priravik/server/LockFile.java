/*
 * Takes an exclusive lock on mcs.lock in the storage directory so that a second server process can
 * detect that one is already running; releaseLock gives it up by closing the file.
 */
package priravik.server;

import java.io.File;
import java.io.RandomAccessFile;

public class LockFile
{
	public static RandomAccessFile g_fileLock;

	public static boolean getLock()
	{
		File fileLock = new File(Boot.storageDir(), "mcs.lock");
		try
		{
			// The file stays open in this field because closing its channel would drop the lock;
			// tryLock returns null when another process already holds it.
			g_fileLock = new RandomAccessFile(fileLock, "rw");
			if(null != g_fileLock.getChannel().tryLock())
				return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	public static void releaseLock()
	{
		try
		{
			g_fileLock.close();
		}
		catch(Exception ex) {}
	}
}

/*
 * Takes a non-blocking exclusive lock on rta.lock in the install directory; the file stays open in
 * g_fileLock until releaseLock closes it, which frees the lock.
 */
package priravik.rta;

import java.io.File;
import java.io.RandomAccessFile;

public class LockFile
{
	public static RandomAccessFile g_fileLock;
	
	public static boolean getLock()
	{
		File fLock = new File(Boot.installDir(), "rta.lock");
		try
		{
			g_fileLock = new RandomAccessFile(fLock, "rw");
			return (g_fileLock.getChannel().tryLock() != null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public static void releaseLock()
	{
		try
		{
			g_fileLock.close();
		}
		catch (Exception ex)
		{
		}
	}
}

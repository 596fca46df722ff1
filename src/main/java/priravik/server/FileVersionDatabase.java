/*
 * Keeps for each mirror file an append-only history of serialised FileChangeSpec records under
 * Boot.versionDir() and hands clients the changes they lack. addToDatabase appends a record only
 * when its version is exactly one above the last stored one, under a static lock shared with
 * deleteAll. getChanges walks the records to the one producing the client's version plus one and
 * returns it with all later records. When the history cannot bridge the gap it falls back to
 * getFullFile, which builds one complete spec from the mirror file.
 */
package priravik.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

/**
 * Represents a database of changes to mirror files.
 *
 */
public class FileVersionDatabase
{	
	private static Object g_writeLock = new Object();
	
	static
	{
		File dir = Boot.versionDir();
		
		if (!dir.exists())
			dir.mkdirs();
	}
	
	/**
	 * Get a list of changes to a mirror file for a given
	 * version number.
	 * 
	 */
	public static byte[] getChanges(String sMirrorFile, int nCurrentVersion)
	{
		// if no version assumed (0), bring over the full file
		if (nCurrentVersion <= 0)
			return getFullFile(sMirrorFile);
		
		RandomAccessFile raf = null;
		File f = toDatabaseFile(sMirrorFile);
				
		// no history file? get the whole file
		if (!f.exists())
			return getFullFile(sMirrorFile);
		
		try
		{
			int     nMaxHistoryVersion = -1;
			boolean bHaveVersion       = false;
			long    nBytesRead         = 0;
			
			raf = new RandomAccessFile(f, "r");
				
			long nL = -1;
			
			// Each record is read as an int size, then a short header length and a ';'-separated
			// header whose newver entry (-1 if absent) is the version it produces; skipping size +
			// 8 bytes from its start reaches the next record, so a record carries its size both
			// before and after its body.
			while ((nL = raf.getFilePointer()) < raf.length())
			{
				int   nRecordSize = 0;
				short nHeaderLen  = 0;
				
				nRecordSize = raf.readInt();			
				nHeaderLen  = raf.readShort();
				
				String sHeader = readHeader(raf, nHeaderLen);
				KeyValueLine kv = new KeyValueLine(sHeader == null ? "" : sHeader, ";");
				int nNewVer = (int)kv.get("newver", -1L);
				
				// E.g. with records for versions 2, 3 and 4, a client at 2 skips record 2 and
				// stops at 3, so records 3 and 4 are returned.
				if (nNewVer == nCurrentVersion+1)
				{
					bHaveVersion = true;
					
					// skip back to the start of this record
					raf.seek(nL);
					break;
				}
				else
				if (nNewVer > nCurrentVersion+1)
				{
					Boot.appLog("FileVersionDatabase.getChanges requested changes from current version " + nCurrentVersion + ", history starts at " + nNewVer + " mirror=" + sMirrorFile);
					return getFullFile(sMirrorFile);
				}
				else
				{
					raf.seek(nL + nRecordSize + 4 + 4);
					nMaxHistoryVersion = Math.max(nMaxHistoryVersion, nNewVer);
				}
			}
					
			// Also reached by a client already at the latest version, e.g. at 4 with history 2 to
			// 4, which then receives the full file.
			if (!bHaveVersion)
			{
				Boot.appLog("FileVersionDatabase.getChanges version mismatch. Requested changes for " + sMirrorFile + ", v=" + nCurrentVersion + ", latest version=" + nMaxHistoryVersion);
				
				return getFullFile(sMirrorFile);
			}
			else
			{
				// read the rest of the file contents
				nBytesRead = raf.getFilePointer();
				
				byte[] abData = new byte[(int)(raf.length()-nBytesRead)];
			
				Util.readFully(raf, abData);
				
				return abData;
			}
		}
		catch (Exception e)
		{
			Boot.appLog("FileVersionDatabase.getChanges error occurred requesting changes for " + sMirrorFile + ", v=" + nCurrentVersion + " :" + e.getMessage());
			// Null on a read failure, whereas the other paths fall back to the full file.
			return null;
		}
		finally
		{
			try
			{
				raf.close();
			}
			catch (Exception e2)
			{
			}
		}		
	}	
	
	/**
	 * Returns the full contents of the mirror file.
	 * 
	 */
	private static byte[] getFullFile(String mirrorFile)
	{		
		// obj[0] is used as the file text and obj[1] as a Boolean choosing the Unicode or ASCII
		// type.
		Object[] obj = Util.readFullUTFFile(SharedConfig.toLocalFile(mirrorFile));
		
		Boot.appLog("FileVersionDatabase.getFullFile " + mirrorFile + " obj=" + (obj == null || obj.length < 2 ? "null" : obj.length + ""));
		
		if (obj == null || obj.length < 2)
			return null;
		else
		{
			SharedConfig sc 	= Boot.getSharedConfig();
			FileChangeSpec fcs = new FileChangeSpec();
			
			fcs.changes 		= (String)obj[0];
			fcs.mirrorFilename	= mirrorFile;
			fcs.nNewVer 		= (sc == null ? 1 : sc.getFileVersion(mirrorFile));
			fcs.nNewCRC 		= (sc == null ? FileSynchroniser.calculateChecksum(fcs.changes.toCharArray()) : sc.getFileCRC(mirrorFile));
			fcs.nType	 		= (((Boolean)obj[1]).booleanValue() ? FileChangeSpec.TYPE_UNICODE : FileChangeSpec.TYPE_ASCII);
			fcs.bComplete 		= true;
						
			return FileChangeSpec.toBytes(fcs);
		}
	}
	
	/**
	 * Adds a FileChangeSpec to the version database.
	 * 
	 */
	public static int addToDatabase(FileChangeSpec s)
	{
		StringTokenizer t 	  = new StringTokenizer(s.changes, "\r\n");
		String[]		asChanges = new String[t.countTokens()];
		
		for (int n = 0; n < asChanges.length; n++)
			asChanges[n] = t.nextToken();
		
		synchronized (g_writeLock)
		{
			File databaseFile = toDatabaseFile(s.mirrorFilename);
			RandomAccessFile raf = null;
			
			try
			{					
				raf = new RandomAccessFile(databaseFile, "rw");
				
				// check the current version
				if (raf.length() > 10)
				{
					// The last record's trailing int gives its size; stepping back that far lands
					// on its header length, so the latest version is read without scanning the
					// file.
					raf.seek(raf.length()-4);			
					int nRecordSize = raf.readInt();
					
					raf.seek(raf.length()-4 - nRecordSize);
					
					short  nHeaderLen  = raf.readShort();
					String sHeader     = readHeader(raf, nHeaderLen);
					KeyValueLine kv 	= new KeyValueLine(sHeader == null ? "" : sHeader, ";");
					long   nCurrentVersion = kv.get("newver", -1L);
					
					// E.g. if the last stored newver is 5, only a spec with nNewVer 6 is appended;
					// anything else returns -1.
					if (s.nNewVer != nCurrentVersion+1)
						return -1;					
				}
				
				doDatabaseAdd(raf, s);
				
				return s.nNewVer;
			}
			catch (Exception e)
			{
				Boot.appLog("FileVersionDatabase.addToDatabase not write to database file: " + databaseFile + ":" + e.toString());
				return -1;
			}
			finally
			{
				try
				{
					raf.close();
				}
				catch (Exception e2)
				{					
				}
			}
		}
	}
	
	private static void doDatabaseAdd(RandomAccessFile raf, FileChangeSpec s) throws IOException
	{
		byte[] abData = FileChangeSpec.toBytes(s);
		
		if (abData == null)
			Boot.appLog("FileVersionDatabase.doDatabaseAdd unable to add file " + s.mirrorFilename + ", v=" + s.nNewVer + " - could not convert change spec to bytes");
		else
		{
			raf.seek(raf.length());							
			raf.write(abData);
		}
	}
	
	private static String readHeader(RandomAccessFile raf, short nLen) throws IOException
	{
		byte[] ab = new byte[nLen];
		raf.readFully(ab);
		
		return (new String(ab)).trim();
	}
	
	/**
	 * Deletes the mirror database.
	 * 
	 */
	public static void deleteAll()
	{
		synchronized (g_writeLock)
		{
			Util.deleteDir(Boot.versionDir());
		}
	}
	
	private static File toDatabaseFile(String mirrorFile)
	{
		return new File(Boot.versionDir(), mirrorFile + ".ver");
	}	
}

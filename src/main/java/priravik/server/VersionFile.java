package priravik.server;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VersionFile
{
	private static final File VERSIONS_FILE = new File(Boot.dbDir(), "db_versions.db");
	
	private Object m_versionsLock = new Object();
	private long m_lVersion; // If -1 then error on db version file init
	
	public VersionFile() {
		checkVersionFile();
		m_lVersion = readLastVersion();
	}
	
	public long getLatestVersion() {
		return m_lVersion;
	}
	
	/** Deletes the versions db file and resets the version number to 0 */
	public void clearAll() {
		synchronized(m_versionsLock) {
			VERSIONS_FILE.delete();
			m_lVersion=0;
		}
	}

	private void checkVersionFile() {
		/// Check versions file exists and is not corrupt
		if (VERSIONS_FILE.exists() == false) {
			Boot.appLog(VERSIONS_FILE.toString() + " not present");
		} else {
			try {
				RandomAccessFile f = new RandomAccessFile(VERSIONS_FILE, "r");
				long lVersionFileLength = f.length();
				int RL=VersionFileRecord.RECORD_LENGTH;
				f.close();
				if (lVersionFileLength % RL != 0) {
					Boot.appLog(VERSIONS_FILE.toString() + " **WARNING** file record mismatch file length mod linelenth should be zero but " + (lVersionFileLength % RL));
					clearAll();
				}
			}
			catch (Exception e) {
				if (e instanceof EOFException == false) System.out.println("ERROR Reading database version file: " + e);
			}
		}
	}
	
	private long readLastVersion() {
		long lVersion = -1;
		
		if (VERSIONS_FILE.exists() == false) {
			lVersion = 0;
		} else {
			RandomAccessFile f = null;
			try { 
				f = new RandomAccessFile(VERSIONS_FILE, "r");
				if (f.length() < VersionFileRecord.RECORD_LENGTH) return 0; // No records yet
				f.seek(f.length() - VersionFileRecord.RECORD_LENGTH);
				VersionFileRecord vfr = VersionFileRecord.read(f);
				lVersion = vfr.lVersion;
			}
			catch (Exception e) {
				System.out.println("ERROR Reading database version file: " + e);
			}
			finally {
				try { f.close(); } catch (Exception e) {} 
			}
		}
		
		return lVersion;		
	}

    /** Adds a version change record with the given version id, keeping the file ordered by version.
     * Records already in the file at or beyond that version are moved up behind the new one. */
	public void setVersionChange(long lRecordID, int nServerID, long lTime, long lVersion) {
		if (m_lVersion < 0) return; // No valid version number yet - do not record db changes yet
		synchronized(m_versionsLock) {
			VersionFileRecord vfr = new VersionFileRecord();
			vfr.lVersion = lVersion;
			vfr.lTime = lTime;
			vfr.lRecordId = lRecordID;
			vfr.nServerId = nServerID;
			m_lVersion = lVersion;
			RandomAccessFile f = null;
			byte[] restOfFile = null;
			try {
				f = new RandomAccessFile(VERSIONS_FILE, "rw");
				f.seek(f.length());
				findLine(f, lVersion);
				// Normally the record is just appended; otherwise it is inserted at its ordered position
				long lFileLen = f.length();
				if (lFileLen >= VersionFileRecord.RECORD_LENGTH) {
					long lPos = findLine(f, lVersion);
					f.seek(lPos);
					if (lPos <= lFileLen-VersionFileRecord.RECORD_LENGTH) { // Position is inside the file
						long l = f.readLong();
						if (l != lVersion) {
							// Keep the following records so they can be written back after the new one
							f.seek(lPos);
							restOfFile = new byte[(int)(lFileLen-lPos)];
							Util.readFully(f,restOfFile);
							System.out.println("Warning: database version ID " + lVersion + " is not the latest version, yet is only just being added to " + VERSIONS_FILE + ". Current version number=" + m_lVersion);
						} else {
							System.out.println("Warning: duplicating database version ID " + lVersion);
						}
						f.seek(lPos);
					}
				}
				VersionFileRecord.write(f, vfr);
				if (restOfFile != null) f.write(restOfFile);
			}
			catch (Exception e) {
				System.out.println("ERROR Writing versions file for testid=" + lRecordID + ", serverid=" + nServerID + ", time=" + lTime);
			}
			finally {
				try { f.close(); } catch (Exception e) {} 
				checkVersionFile();
			}
		}
	}

	/** Adds a single version change using the next version number. */
	public void addVersionChange(long lRecordID, int nServerID, long lTime) {
		if (m_lVersion < 0) return; // No valid version number yet - do not record db changes yet
		synchronized(m_versionsLock) {
			m_lVersion++;
			setVersionChange(lRecordID,nServerID,lTime,m_lVersion);
		}
	}
	
	/** Binary search for the offset of the record with the given version,
	 ** or of the first record with a higher version. Returns 0 if none is found.
	 *  */
	private static long findLine(RandomAccessFile f, long lRecordID) throws IOException {
		long lFile = f.length(); // file to seek in
		long lFloor=0;
		long lCeiling = lFile;
		// init the vars to something in case we dont read at all
		long lPosat = 0;
		long lresultRecordID = 0;

		int lineLen = VersionFileRecord.RECORD_LENGTH;
		if (lFile%lineLen != 0) Boot.appLog ("VersionFile.findLine file record mismatch");
		
		int nInfiniteLoopSafeguard=0;
		final int MAX_LINES_TO_READ=5000;
		
		while (lCeiling-lFloor > lineLen*5 && nInfiniteLoopSafeguard < MAX_LINES_TO_READ) { // while there are more than 5 records between floor and ceiling
			lPosat = lFloor+(lCeiling-lFloor)/2 
				- ((lCeiling-lFloor)/2)%lineLen;
			// position at the centre of the between current file seek floor and ceiling, aligned to a line boundary 
			f.seek(lPosat);
			lresultRecordID = f.readLong(); // read first i8 of the record, which is the version ID

			if (lresultRecordID > lRecordID) {
				// move ceiling to start of line
				lCeiling = lPosat;
			}
			else {
				lFloor = lPosat; // move floor to start of line
			}
			nInfiniteLoopSafeguard+=1;
		}
			
		// scan the remaining records linearly
			for (long i=lFloor; i<=lCeiling; i+=lineLen) {
				lPosat=i;
				f.seek(lPosat);
				long lcurrentRecordID;
				
				if (lPosat==lFile) lcurrentRecordID=Long.MAX_VALUE; // treat EOF as higher than any version
				else lcurrentRecordID = f.readLong(); 		// read first i8 from version file
				// our record is the first line with the same num, 
				// or the first line greater than it
				if (lcurrentRecordID == lRecordID) {
					return lPosat;
				}
				else if (lcurrentRecordID > lRecordID) {
					return lPosat;
				}
			}
			return 0;// not found, return first line
	}

	/** @return Version number if success, or -1 on any failure */
	public long getVersionOf(long lTime, long lRecordID, int nServerID) {
		
		RandomAccessFile f = null;
		
		try {
			f = new RandomAccessFile(VERSIONS_FILE, "r");
			int nRecordCount = (int) (f.length() / VersionFileRecord.RECORD_LENGTH);
			for (int n = 0; n < nRecordCount; n++) {
				
				VersionFileRecord r = VersionFileRecord.read(f);
				if (r != null) {
					if (r.lRecordId == lRecordID && r.lTime == lTime && r.nServerId == nServerID) return r.lVersion;
				}
			}
			Boot.appLog("ERROR looking for version for ltime=" + lTime + ", recid=" + lRecordID + ", nServerId=" + nServerID);
			return -1;
		}
		catch (Exception e) {
			Boot.appLog("ERROR Reading versions file (looking for version for ltime=" + lTime + ", recid=" + lRecordID + ", nServerId=" + nServerID + "): " + e);
			return -1;
		}
		finally {
			try { f.close(); } catch (Exception e) {}
		}
	}
	
	/** Returns all version changes from the version number passed in onwards
	 * @return An array of VersionFileRecord objects, or null if indexing failure */
	public VersionFileRecord[] getVersionChangesSince(long lVersion) {
		if (lVersion > m_lVersion) return new VersionFileRecord[0]; /// lVersion is greater than any current db version change, so there are no version changes for it
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(VERSIONS_FILE, "r");
			long lPos = findLine(f, lVersion);
			f.seek(lPos);
			long l = f.readLong();
			if (l != lVersion) { 
				Boot.appLog("getVersionChangeSince param=" + lVersion + " mismatch found=" + l);
				return null;
			}
			f.seek(lPos);
			final int nRecords = (int)((f.length() - lPos)/ VersionFileRecord.RECORD_LENGTH);
			final VersionFileRecord[] vfr = new VersionFileRecord[nRecords];
			for (int i = 0; i < vfr.length; i++) {
				vfr[i] = VersionFileRecord.read(f);
			}
			return vfr;
		}
		catch (Exception e) {
			System.out.println("ERROR Reading versions file (looking for version since " + lVersion + "): " + e);
			return null;
		}
		finally {
			try { f.close(); } catch (Exception e) {}
		}
	}
	
}

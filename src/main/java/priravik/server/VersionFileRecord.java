package priravik.server;

import java.io.IOException;
import java.io.RandomAccessFile;

public class VersionFileRecord {
	/** Record length in bytes: three longs and an int */
	public static int RECORD_LENGTH = 28;

	public long lVersion;  
	public long lRecordId; // Record ID of record processed
	public int nServerId; // ID of server that processed it
	public long lTime; // Time this change occured

	public static VersionFileRecord read(RandomAccessFile f)
	throws IOException
	{
		VersionFileRecord r = new VersionFileRecord();
		r.lVersion = f.readLong();
		r.lRecordId  = f.readLong();
		r.nServerId = f.readInt();
		r.lTime = f.readLong();
		return r;
	}
	public static void write(RandomAccessFile f, VersionFileRecord r)
	{
		try {
			f.writeLong(r.lVersion);
			f.writeLong(r.lRecordId);
			f.writeInt(r.nServerId);
			f.writeLong(r.lTime);
		}
		catch (IOException e) {
			throw sneakyThrow(e); // rethrow the IOException without declaring it
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}

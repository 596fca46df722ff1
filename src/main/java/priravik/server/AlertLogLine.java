package priravik.server;

// instances of this class are returned when queries are run against the alert log

public class AlertLogLine
{
	public long		lTime;
	public long		lRecordId;		// this will be 48 bit real record id
	public int		nServerId;		// 16 bit integer
	public int		alertid;
	public byte		type;			// 1 = inf, 2 = warn, 3 = crit

	// basic parser for one log entry in the byte stream read from the alert log
	public AlertLogLine(byte[] in, int nOffset)
	{
		int				p = nOffset;

		lTime = readLong(in, p); p += 8;
		alertid = readInt(in, p); p += 4;
		long		lRecordIdAndServer = readLong(in, p); p += 8;
		lRecordId = (lRecordIdAndServer & 0xFFFFFFFFFFFFL);		// lower 6 bytes
		nServerId = (int)((lRecordIdAndServer & 0xFFFF000000000000L) >>> 48);	// upper 2 bytes
		type = in[p++];
	}

	private static int readInt(byte[] in, int p)
	{
		int			ret = 0;
		for (int i=0; i < 4; i++)
			ret = (ret << 8) | (in[i + p] & 0xFF);
		return(ret);
	}

	private static long readLong(byte[] in, int p)
	{
		long			ret = 0;
		for (int i=0; i < 8; i++)
			ret = (ret << 8) | (in[i + p] & 0xFF);
		return(ret);
	}
}

/*
 * Decodes the bytes of a test detail record into arrays and a summary map that the getters return.
 * Bytes starting with "My" are kept whole as text. Otherwise the constructor reads a series of
 * records, each starting with a one-byte tag that picks a parse method. Each record then has a
 * header byte giving how many header bytes follow it, an int record size, and its entries, and any
 * bytes beyond the known fields are skipped. An exception stops parsing and its text is kept for
 * getError, while fields set by records already parsed stay set.
 */
package priravik.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 *	Parses the byte packet of a test detail record into something useable
 *
 */
public class V7TestDetail
{
	/**
	 * Keys 0 to 9 hold longs and 64 to 71 hold doubles, so every double key must also be listed in
	 * isSummaryKeyDouble, or parseSummary reads its 8 bytes as a long.
	 */
	public static short SUMMARY_DSPEED = 0;			// long
	public static short SUMMARY_USPEED = 1;			// long
	public static short SUMMARY_QOS = 2;			// long
	public static short SUMMARY_MAXPAUSE = 3;		// long
	public static short SUMMARY_RTT = 4;			// long
	public static short SUMMARY_DTESTTYPE = 5;		// long		download testtype
	public static short SUMMARY_UTESTTYPE = 6;		// long		upload testtype
	public static short SUMMARY_IP = 7;				// long
	public static short SUMMARY_DATE = 8;			// long		test date GMT
	public static short SUMMARY_SOURCE = 9;			// long 	(0 = n/a, 1 = "applet", 2 = RTA, 3 = RSA, 4=RA, 5=MSPC)
	public static short SUMMARY_JITTER = 64;		// double 	(ms)
	public static short SUMMARY_PACKETLOSS = 65;	// double 	(%)
	public static short SUMMARY_PACKETORDER = 66;	// double 	(%)
	public static short SUMMARY_PACKETDISCARDS = 67;// double  (%)
	public static short SUMMARY_DJITTER = 68;		// double 	(ms)
	public static short SUMMARY_DPACKETLOSS = 69;	// double 	(%)
	public static short SUMMARY_DPACKETORDER = 70;	// double 	(%)
	public static short SUMMARY_DPACKETDISCARDS = 71;// double  (%)
	

	private int[]			m_ms;
	private int[]			m_bytes;
	private int[]			m_voipSent;
	private int[]			m_voipRecd;
	private float[]			m_voipJitter  = null;
	private boolean[]		m_voipLoss = null;
	private int[]			m_voipDSent;
	private int[]			m_voipDRecd;
	private float[]			m_voipDJitter = null;
	private boolean[]		m_voipDLoss = null;
	private String[]		m_clientHeaders = null;
	private int[]			m_routeMS = null;
	private int[]			m_routeLoss = null;
	private String[]		m_routeHop = null;
	private long[]				m_routeIP = null;
	private String				m_error = null;
	private Hashtable 			m_summary = null;
	private String[][] 			m_environment = null;
	private boolean 			m_bOldDetailFormat;
	private String 				m_oldDetailText;
	
	
	/**
	 * A null or one-byte array throws inside the try, so it ends up as the error text rather than
	 * escaping the constructor.
	 */
	public V7TestDetail(byte[] bytes)
	{
		try {
			if (bytes[0]=='M' && bytes[1]=='y') {
				m_bOldDetailFormat = true;
				m_oldDetailText = new String(bytes);
			} else {		
				m_bOldDetailFormat = false;
				
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes));
				
				// The loop runs until every byte is consumed, and a truncated record throws
				// EOFException from the read that runs past the end.
				while (din.available() > 0) {
					char c = (char)din.readByte();
					
					switch (c) {
						case 'm':
							parseSummary(din);
							break;
						case 'v':
							parseVoip(din);
							break;
						case 's':
							parseSpeed(din);
							break;
						case 'h':
							parseHeaders(din);
							break;
						case 'e':
							parseEnvironment(din);
							break;
						case 'r':
							parseRoute(din);
							break;	
						// Unknown tags are passed over using their own sizes, so parsing continues
						// with the records after them.
						default:
							parseUnknown(din);
							break;
					}
				}
			}
		} catch (Exception e) {
			m_error = e.toString();
		}
	}
	
	public boolean isOldDetailFormat()
	{
		return m_bOldDetailFormat;
	}
	
	public String getSourceDescription()
	{
		// A source of 0, an absent summary or a code above 5 gives null.
		return intToSourceDescription((int)getSummaryLong(SUMMARY_SOURCE));
	}			
	public int getSource()
	{
		return (int)getSummaryLong(SUMMARY_SOURCE);
	}
	
	public String getOldDetailText()
	{
		return m_oldDetailText;
	}
	
	public int[] getSpeedMS()
	{
		return m_ms;
	}

	public int[] getSpeedBytes()
	{
		return m_bytes;
	}

	public int[] getVoIPSent()
	{
		return m_voipSent;
	}

	public int[] getVoIPRecd()
	{
		return m_voipRecd;
	}
	
	public boolean[] getVoIPLoss()
	{
		return m_voipLoss;
	}
	
	public float[] getVoIPJitter()
	{
		return m_voipJitter;
	}
	
	public int[] getVoIPDownstreamSent()
	{
		return m_voipDSent;
	}

	public int[] getVoIPDownstreamRecd()
	{
		return m_voipDRecd;
	}
	
	public boolean[] getVoIPDownstreamLoss()
	{
		return m_voipDLoss;
	}
	
	public float[] getVoIPDownstreamJitter()
	{
		return m_voipDJitter;
	}

	public long[] getRouteIPs()
	{
		return m_routeIP;
	}

	public String[] getRouteHops()
	{
		return m_routeHop;
	}
	
	public int[] getRouteLoss()
	{
		return m_routeLoss;
	}
	
	public int[] getRouteMS()
	{
		return m_routeMS;
	}
		
	/**
	 * The result is 0 when no summary record was read, when the key is absent, or when the key was
	 * stored as a Double, for example getSummaryLong(SUMMARY_JITTER).
	 */
	public long getSummaryLong(short key)
	{
		Object x = m_summary == null ? null : m_summary.get(new Short(key));
		return (x != null && (x instanceof Long) ? ((Long)x).longValue() : 0L);
	}

	public double getSummaryDouble(short key)
	{
		Object x = m_summary == null ? null : m_summary.get(new Short(key));
		return (x != null && (x instanceof Double) ? ((Double)x).doubleValue() : 0);
	}
	
	public String[] getHeaders()
	{
		return m_clientHeaders;
	}

	public String[][] getEnvironment()
	{
		return m_environment;
	}
	
	public String getError()
	{
		return m_error;
	}

	private boolean isSummaryKeyDouble(short key)
	{
		return key == SUMMARY_JITTER || 
			   key == SUMMARY_PACKETLOSS ||  
			   key == SUMMARY_DJITTER ||
			   key == SUMMARY_DPACKETLOSS ||  
			   key == SUMMARY_PACKETORDER ||
			   key == SUMMARY_PACKETDISCARDS ||
			   key == SUMMARY_DPACKETORDER ||
			   key == SUMMARY_DPACKETDISCARDS;
	}
	
	/**
	 * recordRemain counts the header bytes after itself, and the first 4 of them are the record
	 * size, so any extra header bytes are skipped. Each summary entry is a 2-byte key plus an
	 * 8-byte value, and a later summary record replaces the whole map.
	 */
	private void parseSummary(DataInputStream din) throws IOException
	{
		byte recordRemain = din.readByte();
		int recordSize = din.readInt();
		if (recordRemain > 4) {
			din.skipBytes(recordRemain-4);
		}
		Hashtable summary = new Hashtable();
		for (int i=0; i < recordSize;) {
			short key = din.readShort();
			i += 2;
			
			Number n;
			
			if (isSummaryKeyDouble(key)) {
				n = new Double(din.readDouble());
				i += 8;
			} else {
				n = new Long(din.readLong());
				i += 8;
			}
			summary.put(new Short(key), n);
			
			// Skip unknown data
			if (recordSize - i < 10) {
				din.skipBytes(recordSize - i);
				i = recordSize;
			}
		}
		
		m_summary = summary;
	}
		
	/**
	 * The known header is 7 bytes (record size, entry size, upstream count), plus a 2-byte
	 * downstream count when dsRemain is at least 9. Upstream entries come first, then downstream
	 * entries, both using the same entry size, of which the first 8 bytes are two ints.
	 */
	private void parseVoip(DataInputStream din) throws IOException
	{
		byte dsRemain = din.readByte();
		int dsRecordSize = din.readInt();
		byte dsEntryRemain = din.readByte();
		short dsEntryCount = din.readShort();
		short dsDownStreamCount = 0;
		if (dsRemain >= 9) {
			dsDownStreamCount = din.readShort();
		}
		if (dsRemain > 9) {
			din.skipBytes(dsRemain-9);
		}
		int[] ms = new int[dsEntryCount];
		int[] bytes = new int[dsEntryCount];
		int bytesRead = 0;
		for (int i=0; i < ms.length; i++) {
			ms[i] = din.readInt(); bytesRead += 4;
			bytes[i] = din.readInt(); bytesRead += 4;

			// Skip unknown bytes
			if (dsEntryRemain > 8) {
				din.skipBytes(dsEntryRemain-8);
				bytesRead += (dsEntryRemain - 8);
			}
		}
		
		// ms, bytes are upstream, msDownStream, bytesDownStream are downstream!		
		int[] msDownStream = null;
		int[] bytesDownStream = null;
		if (dsDownStreamCount > 0) {
			msDownStream = new int[dsDownStreamCount];
			bytesDownStream = new int[dsDownStreamCount];
			
			for (int i=0; i < msDownStream.length; i++) {
				msDownStream[i] = din.readInt(); bytesRead += 4;
				bytesDownStream[i] = din.readInt(); bytesRead += 4;
	
				// Skip unknown bytes
				if (dsEntryRemain > 8) {
					din.skipBytes(dsEntryRemain-8);
					bytesRead += (dsEntryRemain - 8);
				}
			}
		}
				
		// bytesRead counts only entry bytes, so this skips padding after the entries up to the
		// declared record size, and it skips nothing when the entries already reach or pass it.
		if (bytesRead < dsRecordSize) {
			din.skipBytes(dsRecordSize-bytesRead);
		}

		Object[] upstream = getJitterLoss(ms, bytes);
		Object[] downstream = msDownStream == null || bytesDownStream == null ? null : getJitterLoss(msDownStream, bytesDownStream);
						
		m_voipSent = ms;
		m_voipRecd = bytes;
		m_voipDSent = msDownStream;
		m_voipDRecd = bytesDownStream;
		m_voipJitter = (float[])upstream[0];
		m_voipLoss = (boolean[])upstream[1];
		m_voipDJitter = downstream==null ? null : (float[])downstream[0];
		m_voipDLoss = downstream==null?null : (boolean[])downstream[1];
	}
	
	/**
	 * Each entry's jitter starts as the second value minus the first, and the mean over entries
	 * that are not lost is then subtracted. A second value of -1 marks a lost entry, which keeps
	 * jitter 0. Example: first values {0,20,40} and second values {10,35,-1} give differences 10
	 * and 15 and a mean of 12.5, so jitter is {-2.5, 2.5, 0} and loss is {false, false, true}.
	 */
	private Object[] getJitterLoss(int[] ms, int[] bytes)
	{
		boolean[] loss = new boolean[ms.length];
		float[] jitter = new float[ms.length];
		double m = 0;
		int jittercount = 0;
		for (int i=0; i < ms.length; i++) {
			loss[i] = bytes[i] == -1;
			jitter[i] = loss[i] ? 0 : bytes[i]-ms[i];
			m += jitter[i];
			jittercount += loss[i] ? 0 : 1;
		}
		m /= jittercount;
		for (int i=0; i < jitter.length; i++) {
			if (!loss[i]) {
				jitter[i] -= m;
			}
		}
		return new Object[]{jitter, loss};
	}
	
	
	/**
	 * Same layout as the upstream part of a VoIP record: a 7-byte known header, then entries whose
	 * first 8 bytes are a time int followed by a byte-count int.
	 */
	private void parseSpeed(DataInputStream din) throws IOException
	{
		byte dsRemain = din.readByte();
		int dsRecordSize = din.readInt();
		byte dsEntryRemain = din.readByte();
		short dsEntryCount = din.readShort();
		if (dsRemain > 7) {
			// ... Skip the skipper
			din.skipBytes(dsRemain-7);
		}
		int[] ms = new int[dsEntryCount];
		int[] bytes = new int[dsEntryCount];
		int bytesRead = 0;
		for (int i=0; i < ms.length; i++) {
			ms[i] = din.readInt(); bytesRead += 4;
			bytes[i] = din.readInt(); bytesRead += 4;
			// Skip unknown bytes
			if (dsEntryRemain > 8) {
				din.skipBytes(dsEntryRemain-8);
				bytesRead += (dsEntryRemain - 8);
			}
		}
		if (bytesRead < dsRecordSize) {
			din.skipBytes(dsRecordSize-bytesRead);
		}
		
		m_ms = ms;
		m_bytes = bytes;
	}
	
	/**
	 * The block is split on CR and LF, and StringTokenizer treats each as a delimiter, so CRLF
	 * pairs and blank lines yield no empty headers.
	 */
	private void parseHeaders(DataInputStream din) throws IOException
	{
		byte aclRemain = din.readByte();
		int aclRecordSize = din.readInt();
		if (aclRemain > 4) {
			din.skipBytes(aclRemain-4);
		}
		byte[] uaBytes = new byte[aclRecordSize];
		din.read(uaBytes);
		StringTokenizer tokenizer = new StringTokenizer(new String(uaBytes), "\r\n");
		String[] headers = new String[tokenizer.countTokens()];
		for (int i=0; i < headers.length; i++) {
			headers[i] = tokenizer.nextToken();
		}
		m_clientHeaders = headers;			
	}

	/**
	 * Each line is split at its first '=', so "a=b=c" gives {"a","b=c"}. A line with no '=', or
	 * one starting with '=', leaves both cells of its row null.
	 */
	private void parseEnvironment(DataInputStream din) throws IOException
	{
		byte aclRemain = din.readByte();
		int aclRecordSize = din.readInt();
		if (aclRemain > 4) {
			din.skipBytes(aclRemain-4);
		}
		byte[] uaBytes = new byte[aclRecordSize];
		din.read(uaBytes);
		StringTokenizer tokenizer = new StringTokenizer(new String(uaBytes), "\r\n");
		String[][] env = new String[tokenizer.countTokens()][2];
		for (int i=0; i < env.length; i++) {
			String line = tokenizer.nextToken();
			int ix = line.indexOf("=");
			if (ix > 0) {
				env[i][0] = line.substring(0, ix);
				env[i][1] = line.substring(ix+1);
			}
		}
		m_environment = env;			
	}	
	
	/**
	 * Each route entry has 18 known bytes: two 1-byte hop characters, an 8-byte IP, an int time
	 * and an int loss. Bytes past 18 per entry are skipped, and so are bytes past the entries up
	 * to the record size.
	 */
	private void parseRoute(DataInputStream din) throws IOException
	{
		byte dsRemain = din.readByte();
		int dsRecordSize = din.readInt();
		byte dsEntryRemain = din.readByte();
		short dsEntryCount = din.readShort();
		if (dsRemain > 7) {
			// ... Skip the skipper
			din.skipBytes(dsRemain-7);
		}
		int[] ms = new int[dsEntryCount];
		int[] loss = new int[dsEntryCount];
		long[] ips = new long[dsEntryCount];
		String[] hops = new String[dsEntryCount];
		int bytesRead = 0;
		for (int i=0; i < ms.length; i++) {
			// Each byte is cast to a char on its own, so the hop label is always exactly two
			// characters.
			hops[i] = ""+((char)din.readByte()) + ((char)din.readByte()); bytesRead += 2;
			ips[i] = din.readLong(); bytesRead += 8;
			ms[i] = din.readInt(); bytesRead += 4;
			loss[i] = din.readInt(); bytesRead += 4;
			// ... Skip the skipper
			if (dsEntryRemain > 18) {
				din.skipBytes(dsEntryRemain-18);
				bytesRead += (dsEntryRemain - 18);
			}
		}
		if (bytesRead < dsRecordSize) {
			din.skipBytes(dsRecordSize-bytesRead);
		}
				
		m_routeMS = ms;
		m_routeLoss = loss;
		m_routeIP = ips;
		m_routeHop = hops;
	}


	/*
	 * Called for unknown/to-be-created data classes
	 */
	private void parseUnknown(DataInputStream din) throws IOException
	{
		// The generic header handles any record type: extra header bytes beyond the 4-byte size
		// are skipped, then the whole body, and a size of zero or less skips nothing.
		byte remain = din.readByte();
		int recordSize = din.readInt();
		if (remain > 4) {
			din.skipBytes(remain-4);
		}
		if (recordSize > 0) {
			din.skipBytes(recordSize);
		}
	}
	
	/**
	 * Maps source codes 1 to 5 to display text, and any other code gives null.
	 */
	public static String intToSourceDescription(int code)
	{
		switch (code) {
			case 1: 
				return "applet";
			case 2:
				return "Remote Testing Agent (RTA)";
			case 3:
				return "Remote Support Agent (RSA)";
			case 4:
				return "Remote Agent";
			case 5:
				return "MySpeed PC application";
			default:
				return null;
		}
	}
	
	/**
	 * Matching ignores case, and unknown keys give 0. The codes agree with intToSourceDescription,
	 * but its texts are not these keys, so the two are not exact inverses.
	 */
	public static int sourceKeyToInt(String key)
	{
		String x = key.toLowerCase();
		if ("applet".equals(x)) {
			return 1;
		}
		if ("rta".equals(x)) {
			return 2;
		}
		if ("rsa".equals(x)) {
			return 3;
		}
		if ("ra".equals(x)) {
			return 4;
		}
		if ("mspc".equals(x)) {
			return 5;
		}
		return 0;
	}
}

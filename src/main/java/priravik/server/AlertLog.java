/*
 * Records alert events in fixed-size binary records, one file per calendar month, and reads them
 * back by time range. Each appended event also updates day, hour and minute summary files that
 * hold counts per interval. addLine writes under a lock, so the detail file and its summaries
 * change together. readLines and getSummaryInfo first map the time range to monthly files with
 * getLogFileRange. They then locate the range inside each file by binary search with findLine,
 * which relies on records being appended in ascending time order.
 */
package priravik.server;

import com.pelvetro.util.MyVector;
import com.pelvetro.util.U;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

public class AlertLog
{
	// Alert log entries are stored in flat files, one per month, with summary
	// files per day, hour and minute alongside them.

	private static final File		LOGFILE		= new File(Boot.alertLogDir(), "alertlog.db");
	// each log is...
	//	long	lTime
	//	int		alertid
	//	long	lRecordId (lower 48 bits) and nServerId (upper 16 bits)
	//	byte	type
	private static final short		LINE_LENGTH	= 21;		// bytes
	private static final byte		LOGTYPE_INF	= 1;
	private static final byte		LOGTYPE_WARN	= 2;
	private static final byte		LOGTYPE_CRIT	= 3;

	/**
	 * Serializes addLine calls so two writers never both seek to the same end-of-file offset, and
	 * so summary records are read and rewritten by one thread at a time.
	 */
	private Object					m_writeLock = new Object();
	
	public void addLine(long lTime, int alertid, long lRecordId, int nServerId, byte type)
	{
		synchronized (m_writeLock) {
			RandomAccessFile inf = null;
			// Record id 5 with server id 2 packs to 0x0002000000000005. Record id bits above 48
			// and server id bits above 16 are dropped by the masks.
			long		lRecordIdAndServer = (lRecordId & 0xFFFFFFFFFFFFL) | ((nServerId & 0xFFFFL) << 48);	// 48 bit recordid and 16 bit serverid

			try
			{
				// Picks the monthly file from the event time itself, not from the current clock.
				inf = new RandomAccessFile(getLogFile("alerts", lTime), "rw");
				inf.seek(inf.length());			// always write at end of file
				inf.writeLong(lTime);
				inf.writeInt(alertid);
				inf.writeLong(lRecordIdAndServer);
				inf.writeByte(type);
			}
			catch (Exception e) {}
			finally
			{
				try { inf.close(); }
				catch (Exception e) {}
			}
			// Runs inside the lock, after the detail record is written, even if that write failed.
			addToSummaryLogs(lTime, type);
		}
	}

	/**
	 * Gathers each month's slice of records into its own array, then concatenates them in month
	 * order. If an exception occurs, the method logs it and returns only the lines gathered before
	 * the failure.
	 */
	public AlertLogLine[] readLines(long lStartTime, long lStopTime)
	{
		Vector			nodes = new Vector();
		RandomAccessFile	inf = null;
		int				nodesSize = 0;
		File[]			results = getLogFileRange("alerts", lStartTime, lStopTime);

		try
		{
			for (int i = 0; results != null && i < results.length; i++)
			{
				byte[]		buf = null;
				long		lOffsetStart, lOffsetStop;

				if (!results[i].exists())
					continue;		// no alerts that month
				inf = new RandomAccessFile(results[i], "r");
				// The start offset includes lines stamped exactly lStartTime. The stop offset lies
				// just past lines stamped exactly lStopTime, so both ends of the range are
				// inclusive.
				lOffsetStart	= findLine(inf, lStartTime, true, LINE_LENGTH);
				lOffsetStop	= findLine(inf, lStopTime, false, LINE_LENGTH);
				buf			= new byte[(int)(lOffsetStop - lOffsetStart)];
				inf.seek(lOffsetStart);
				if (readFile(inf, buf) == false)
					buf = null;
				inf.close();
	
				AlertLogLine	nodes2[] = (buf == null ? null : toLogLines(buf));
				if (nodes2 != null) {
					nodes.addElement(nodes2);
					nodesSize += nodes2.length;
				}
			}
		}
		catch (Exception e) {
			Boot.appLog("AlertLog.readLines exception:" + e.getMessage());
		}
		finally
		{
			try { inf.close(); }
			catch (Exception e) {}
		}

		// Sized from the running total, so the copy loop below fills the array exactly.
		AlertLogLine away[] = new AlertLogLine[nodesSize];
		Enumeration		e = nodes.elements();
		for (int nOffset = 0; e.hasMoreElements(); ) {
			AlertLogLine	tmp[] = (AlertLogLine[])e.nextElement();
			System.arraycopy(tmp, 0, away, nOffset, tmp.length);
			nOffset += tmp.length;
		}

		return(away);
	}

	// ...private, internal stuff ...
	
	private boolean readFile(RandomAccessFile inf, byte[] buf)
		throws IOException
	{
		// RandomAccessFile.read may return fewer bytes than asked, so the loop repeats until the
		// buffer is full. It returns false if end of file comes first.
		for (int i=0, nRead; i < buf.length; i += nRead) {
			nRead = inf.read(buf, i, buf.length - i);
			if (nRead == -1)
				return(false);
		}
		return(true);
	}

	/**
	 * Binary search narrows the range to at most five records, then a linear scan finishes the
	 * search. It returns the byte offset of the first record whose time exceeds lTime. For an
	 * exact match, the start mode returns that record's offset and the stop mode returns the
	 * offset just past it.
	 */
	private static long findLine(RandomAccessFile inf, long lTime, boolean bGreaterThanOrEqualTo, int nLineSize)
		throws IOException
	{
		long	lTimeAt, lBinarySearchOffsetLow, lBinarySearchOffsetHigh, lOffset;

		for (lBinarySearchOffsetLow=0, lBinarySearchOffsetHigh=inf.length();
			lBinarySearchOffsetHigh - lBinarySearchOffsetLow > (nLineSize * 5);) {
			long		lTmp = lBinarySearchOffsetLow + (lBinarySearchOffsetHigh - lBinarySearchOffsetLow) / 2;
			// Aligns the midpoint down to a record boundary. With 20-byte records and a span of 0
			// to 2100, the midpoint 1050 becomes 1040.
			lTmp -= lTmp % nLineSize;
			inf.seek(lTmp);
			lTimeAt = inf.readLong();
			if (lTimeAt > lTime)
				lBinarySearchOffsetHigh = lTmp;
			else
				lBinarySearchOffsetLow = lTmp;
		}
		for (lOffset=lBinarySearchOffsetLow; lOffset <= lBinarySearchOffsetHigh; lOffset += nLineSize) {
			inf.seek(lOffset);
			// The end of the file counts as the largest possible time, so a search past the last
			// record returns the file length.
			lTimeAt = ((lOffset == inf.length()) ? 0x7FFFFFFFFFFFFFFFL : inf.readLong());
			if (lTimeAt == lTime)
				return(bGreaterThanOrEqualTo ? lOffset : (lOffset + nLineSize));
			if (lTimeAt > lTime)
				return(lOffset);
		}

		// Fallback result when the scan finds no record later than lTime.
		return(0);
	}

	private AlertLogLine[] toLogLines(byte[] in)
	{
		// Any trailing partial record is ignored by the integer division.
		AlertLogLine		lines[] = new AlertLogLine[in.length / LINE_LENGTH];

		for (int i=0; i < lines.length; i++)
			lines[i] = new AlertLogLine(in, (i * LINE_LENGTH));
		return(lines);
	}

	/**
	 * Each criterion is ignored when it is null, negative or non-positive. type is a bit mask
	 * indexed by the line type. For example, 12, which is (1<<2)|(1<<3), matches warning and
	 * critical lines. The record id is compared as a decimal string.
	 */
	public AlertLogLine[] searchLines(AlertLogLine inlines[], String strRecordId, int alertid, byte type)
	{
		if (inlines == null || (strRecordId == null && alertid < 0 && type <= 0))
			return(inlines);

		MyVector		v = new MyVector();

		for (int i=0; i < inlines.length; i++) {
			boolean	bMatch = 
				(strRecordId == null || strRecordId.equals("" + inlines[i].lRecordId)) &&
				(alertid < 0 || alertid == inlines[i].alertid) &&
				(type <= 0 || (type & (1 << inlines[i].type)) != 0);
			if (bMatch)
				v.add(inlines[i]);
		}

		return((AlertLogLine[])v.render(AlertLogLine.class));
	}

	public static File getLogFile(String strFilePrefix, long lTime)
	{
		UTCDate		dt = new UTCDate(lTime);

		// The name is the prefix, a dash, the four-digit year and the two-digit zero-padded month.
		// All log kinds share the directory of LOGFILE.
		return(new File(LOGFILE.getParent(), strFilePrefix +"-"+ (1900 + dt.getYear()) + U.zfill(dt.getMonth() + 1, 2) + ".log.txt"));
	}

	private static File[] getLogFileRange(String strFilePrefix, long lStartTime, long lStopTime)
	{
		File		fPrev = null;
		MyVector		v = new MyVector();

		// Steps of 28 days can't skip a month, since no month is shorter. Consecutive equal names
		// are collapsed, and the files returned may not exist.
		for (long t = lStartTime; t <= lStopTime; t += (24L * 60 * 60 * 1000 * 28)) {
			File		f = getLogFile(strFilePrefix, t);

			if (fPrev == null || f.toString().equals(fPrev.toString()) == false) {
				v.addElement(f);
				fPrev = f;
			}
		}
		// Adds the stop time's month, which the stepping can overshoot.
		File		f = getLogFile(strFilePrefix, lStopTime);
		if (fPrev == null || f.toString().equals(fPrev.toString()) == false)
			v.addElement(f);

		return((File[])v.render(File.class));
	}

	/**
	 * Keeps one 20-byte record per interval. If the last record in the file covers the same
	 * interval, its counts are merged and it is overwritten in place. Otherwise a new record is
	 * appended. A type that is none of the three still writes a record, with zero counts.
	 */
	private void addToSummaryLogs(long lTime, byte type)
	{
		final File		logfiles[] = { getLogFile("alert-daily", lTime),
			getLogFile("alert-hourly", lTime), getLogFile("alert-minute", lTime) };
		final long		interval[] = { 24 * 60 * 60 * 1000, 60 * 60 * 1000, 60 * 1000 };

		for (int i=0; i < logfiles.length; i++) {
			// Floors the time to the interval start. Time 90,000 ms gives 0 for the hourly file
			// and 60,000 for the minute file.
			long				intervalstart = lTime - (lTime % interval[i]);
			int				numInfo = 0, numWarn = 0, numCrit = 0;
			RandomAccessFile	inf = null;

			// this log item's contribution to the summary
			if (type == LOGTYPE_INF)
				numInfo++;
			else if (type == LOGTYPE_WARN)
				numWarn++;
			else if (type == LOGTYPE_CRIT)
				numCrit++;

			try
			{
				// each summary log is...
				//	long		interval start timestamp
				//	int		numberof info
				//	int		numberof warnings
				//	int		numberof criticals
				inf = new RandomAccessFile(logfiles[i], "rw");
				long lFileSize = inf.length();
				if (lFileSize >= 20) {
					inf.seek(lFileSize - 20);
					if (inf.readLong() == intervalstart) {
						numInfo += inf.readInt();
						numWarn += inf.readInt();
						numCrit += inf.readInt();
						inf.seek(lFileSize - 20);
					}
					else
						inf.seek(lFileSize);
				}
				else
					inf.seek(lFileSize);
				inf.writeLong(intervalstart);
				inf.writeInt(numInfo);
				inf.writeInt(numWarn);
				inf.writeInt(numCrit);
			}
			catch (Exception e) {}
			finally
			{
				try { inf.close(); }
				catch (Exception e) {}
			}
		}
	}

	// returns an array of arrays: info, warn, crit for alerts configured in the given timerange
	public int[][] getSummaryInfo(long lStartTime, long lStopTime, long lInterval)
	{
		final long		lInterval_intervals[] = { 24 * 60 * 60 * 1000, 60 * 60 * 1000, 60 * 1000 };
		final String	str_intervals[] = { "alert-daily", "alert-hourly", "alert-minute" };
		int				nIntervalFile = -1;
		final int		LINE_SIZE = 20;	// in bytes

		for (int i=0; i < lInterval_intervals.length; i++) {
			// Takes the first, coarsest summary whose interval divides lInterval. 7,200,000 ms
			// (two hours) selects the hourly file. 90,000 ms matches none and yields three empty
			// arrays.
			if (lInterval_intervals[i] <= lInterval && lInterval % lInterval_intervals[i] == 0) {
				nIntervalFile = i;
				break;
			}
		}
		if (nIntervalFile < 0)
			return(new int[][] { new int[0], new int[0], new int[0] });

		// Widens the range outward to whole intervals, so partial first and last buckets still get
		// an index.
		if (lStartTime % lInterval != 0)
			lStartTime -= (lStartTime % lInterval);
		if (lStopTime % lInterval != 0)
			lStopTime += (lInterval - (lStopTime % lInterval));

		int				info[] = new int[1 + (int)((lStopTime - lStartTime) / lInterval)];
		int				warn[] = new int[1 + (int)((lStopTime - lStartTime) / lInterval)];
		int				crit[] = new int[1 + (int)((lStopTime - lStartTime) / lInterval)];
		File[]		results = getLogFileRange(str_intervals[nIntervalFile], lStartTime, lStopTime);
		for (int i=0; i < results.length; i++)
		{
			RandomAccessFile	inf = null;

			try
			{
				long		lOffsetStart, lOffsetStop;

				inf = new RandomAccessFile(results[i], "r");
				// The first file is read from its start and the last to its end. The bucket bounds
				// check below discards records outside the range.
				lOffsetStart	= (i == 0 ? 0 : findLine(inf, lStartTime, true, LINE_SIZE));
				lOffsetStop	= (i == results.length - 1 ? inf.length() : findLine(inf, lStopTime, false, LINE_SIZE));
				inf.seek(lOffsetStart);
				while (inf.getFilePointer() < lOffsetStop) {
					long		stamp = inf.readLong();
					// With a start of 0 and a two-hour interval, a record at 10,800,000 ms gives k
					// = 1, so several hourly records add into one bucket.
					int		k = (stamp >= lStartTime ? (int)((stamp - lStartTime) / lInterval) : -1);
					if (k >= 0 && k < crit.length) {
						info[k] += inf.readInt();
						warn[k] += inf.readInt();
						crit[k] += inf.readInt();
					}
					else
						inf.skipBytes(LINE_SIZE - 8);
				}
			}
			catch (Exception e) { }
			finally
			{
				try { inf.close(); inf = null; }
				catch (Exception e) {}
			}
		}

		return(new int[][] { info, warn, crit });
	}
}

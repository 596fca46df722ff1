package priravik.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A simple random access database file for a plugin.
 * Text lines are stored in the database in chronological order.
 * The database file is rolled over daily.  The file format
 * is a sequence of lines each ending with a newline and each line
 * containing the character sequence 't=NNNNNNNNNNNNN' at the very
 * start where NNNNNNNNNNNNN is a timestamp.  The timestamp is there to
 * support random access seek.  The first four bytes of a database file
 * contain a maximum line length integer.
 * This integer indicates the maximum line length for a line in a given
 * database file.  To maintain this maximum line length constraint limit,
 * the maximum line length is increased as needed within a file.
 */
public class PluginFile
{
	public static final char SEP = '\t';
	private Object m_writeLock = new Object();
	private String m_pluginName;
	private File m_dbDir;

	/**
	 * Constructs a PluginFile for the specified database directory
	 * and plugin name.
	 * @param dbdir the database directory
	 * @param pluginname the plugin name
	 */
	public PluginFile(
		File dbdir,
		String pluginname)
	{
		m_dbDir = dbdir;
		m_pluginName = pluginname;
	}

	/**
	 * Reads the line at the specified file position in the database file
	 * for the specified timestamp.  If that line does not start with the
	 * timestamp, the files for 12 hours before and after are tried.
	 * @param ts the timestamp to read the line for
	 * @param midnight the file position of the line
	 * @return the line read, or null if it could not be read
	 */
	public String readLine(
		long ts,
		long midnight)
	{
		String line = readLine(ts, ts, midnight);
		if (line == null || !line.startsWith("t=" + ts))
		{
			line = readLine(ts-12*60*60*1000, ts, midnight);
		}
		if (line == null || !line.startsWith("t=" + ts))
		{
			line = readLine(ts+12*60*60*1000, ts, midnight);
		}
		return line;
	}

	private String readLine(
		long searchTs,
		long ts,
		long midnight)
	{
		RandomAccessFile db = null;
		try
		{
			File file = getFileFor(searchTs);
			if (!file.exists()) { return null; }
			db = new RandomAccessFile(file, "r");

			long length = db.length();
			int maxlinelen = (length < 4) ? 0 : db.readInt();
			if (midnight > length) { return null; }
			db.seek(midnight);
			byte[] buf = new byte[maxlinelen];
			int buflen = Util.readFully(db, buf);
			if (!new String(buf, 0, buflen).startsWith("t=" + ts))
			{
				// An older line added since has moved this one on: find it by its time.
				seekToDate(db, ts, false);
				buflen = Util.readFully(db, buf);
			}
	
			int i = 0;
			while (i < buflen && buf[i] != '\n') { i++; }
	
			return new String(buf, 0, i);
		}
		catch (Exception ex)
		{
			Boot.appLog("PluginFile.readLine exception:"+ex.getMessage());
			return null;
		}
		finally { try { db.close(); db = null; } catch (Exception ex) {} }
	}

	/**
	 * Writes a line at the specified position in the database file.
	 * @param line the line to add
	 * @param pos the absolute offset in bytes to write the line at
	 * @return true if the line was written, false otherwise
	 */
	public boolean addLineAt(
		long ts,
		String line,
		long pos)
	{
		synchronized (m_writeLock)
		{
			String suffix = "t=" + ts + SEP;
			line = ((line.startsWith(suffix)) ? "" : suffix) + line;
			line += "\n";
			File file = getFileFor(ts);

			// Write directly at the given position:
			RandomAccessFile db = null;
			try
			{
				db = new RandomAccessFile(file, "rw");

				// If needed, update maximum line field length in db:
				long lastpos = db.length();
				int maxlinelen = (lastpos < 4) ? 0 : db.readInt();
				byte[] bytes = line.getBytes();
				if (bytes.length > maxlinelen)
				{
					db.seek(0);
					db.writeInt(bytes.length);
				}

				db.seek(pos);
				db.write(bytes);
	
				return true;
			}
			catch (Exception ex)
			{
				Boot.appLog("PluginFile.addLineAt exception:"+ex.getMessage());
				return false;
			}
			finally
			{
				try { db.close(); db = null; } catch (Exception ex) {}
			}
		}
	}

	/**
	 * Adds a line to the database file in chronological order.
	 * The file is seeked to the correct position before writing
	 * the input line in the correct place chronologically.
	 * If the file with the specified timestamp does not already exist, 
	 * then it is created.
	 * @param line the line to add
	 * @return the position of the line in the database file, as an
	 * absolute offset in bytes from the start of the file.  If the
	 * line could not be added, then -1 is returned.
	 */
	public int addLine(
		long ts,
		String line)
	{
		synchronized (m_writeLock)
		{
			String suffix = "t=" + ts + SEP;
			line = ((line.startsWith(suffix)) ? "" : suffix) + line;
			line += "\n";
			File file = getFileFor(ts);

			// Locate the correct place in the database to write the line
			// by using a RandomAccessFile seek on timestamps:
			RandomAccessFile db = null;
			try
			{
				// Open desired data file for read/write access:
				db = new RandomAccessFile(file, "rw");

				// If needed, update maximum line field length in db:
				long pos = db.length();
				int maxlinelen = (pos < 4) ? 0 : db.readInt();
				byte[] bytes = line.getBytes();
				if (bytes.length > maxlinelen)
				{
					db.seek(0);
					db.writeInt(bytes.length);
				}						

				// Find position to write input line:
				seekToDate(db, ts, true);
				long p = db.getFilePointer();
				byte[] newdata = readBytes(db, p, db.length());
				db.seek(p);
				db.write(bytes);
				if (newdata != null) { db.write(newdata, 0, newdata.length); }
	
				return (int)p;
			}
			catch (Exception ex)
			{
				Boot.appLog("PluginFile.addLine exception:"+ex.getMessage());
				return -1;
			}
			finally
			{
				try { db.close(); db = null; } catch (Exception ex) {}
			}
		}
	}

	/**
	 * Reads bytes starting at byte position pos1 upto, but not
	 * including, the byte at pos2.
	 */
	private static byte[] readBytes(RandomAccessFile db, long pos1, long pos2)
	{
		byte[] data = null;
		if ((pos2 - pos1) > 0)
		{
			data = new byte[(int)(pos2 - pos1)];
			int rc = Util.readFully(db, data);
			if (rc < data.length)
			{
				byte[] ndata = new byte[rc];
				System.arraycopy(data, 0, ndata, 0, rc);
				return ndata;
			}
		}
		return data;
	}

	/**
	 * Gets the database file for the calendar day of the timestamp.
	 */
	private File getFileFor(long ts)
	{
		String filename = null;
		UTCDate d = new UTCDate(ts);
		filename = m_pluginName + "-" +
			(d.getYear()+1900) +
			Util.zfill(d.getMonth()+1, 2) +
			Util.zfill(d.getDate(), 2) +
			".db";
		return new File(m_dbDir, filename);
	}

	/**
	 * Sets the current file pointer to point at the first line with
	 * a timestamp not less than <i>date</i>.  If <i>ahead</i> is set,
	 * lines with a timestamp equal to <i>date</i> are skipped.
	 * @param db the database file
	 * @param date the timestamp to seek to
	 * @param ahead whether to position after lines with an equal timestamp
	 */
	private static void seekToDate(
		RandomAccessFile db,
		long date,
		boolean ahead)
		throws IOException
	{
		db.seek(0);
		if (db.length() < 4) { return; }
		int maxlinelen = db.readInt();

		// Binary search for a line near the searched line time:
		long lfrom = 4;
		long lto = db.length();
		while ((lto - lfrom) > 5*maxlinelen)
		{
			db.seek((lfrom + lto) / 2);
			boolean phead = seekToNextLine(db);
			if (!phead) { lfrom = db.length(); break; }
			long ht = db.getFilePointer();
			long hdate = readDate(db);
			if (hdate == 0) { break; }
			if (hdate < date || (hdate == date && ahead))
			{
				// Round down:
				lfrom = ht;
			}
			else
			{
				// Round up:
				lto = ht;
			}
		}

		// Scan forward until finding the appropriate line:
		seekToDate(db, lfrom, lto, date, ahead);
	}

	/**
	 * Scans forward from <i>from</i> to <i>to</i> for the first line
	 * with a timestamp not less than <i>date</i> and sets the file
	 * pointer to it, or past it if its timestamp equals <i>date</i> and
	 * <i>ahead</i> is set.  If no such line is found, then the file
	 * pointer is set to <i>to</i>.
	 * @param db the database file
	 * @param from the start file position to start scanning at
	 * @param to the end file position where scanning ends
	 * @param date the date to find.
	 */
	private static void seekToDate(
		RandomAccessFile db,
		long from,
		long to,
		long date,
		boolean ahead)
		throws IOException
	{
		long pos = from;
		while (from < to && pos <= to)
		{
			db.seek(pos);
			long ldate = readDate(db);
			if (ldate >= date)
			{
				if (ldate == date && ahead)
				{
					seekToNextLine(db);
				}
				else
				{
					db.seek(pos);
				}
				return;
			}
			boolean phead = seekToNextLine(db);
			if (!phead) { break; }
			pos = db.getFilePointer();
		}
		db.seek(to);
	}

	/**
	 * Seeks to the next line from the current file pointer location.
	 * If no newline is found then false is returned, else true is
	 * returned.
	 */
	private static boolean seekToNextLine(RandomAccessFile db)
		throws IOException
	{
		int c;
		while ((c = db.read()) != '\n')
		{
			if (c < 0) { break; }
		}
		return (c >= 0);
	}

	/**
	 * Gets the timestamp of the line of data pointed to by the
	 * input file pointer.
	 */
	private static long readDate(RandomAccessFile db)
		throws IOException
	{
		long pos = db.getFilePointer();
		StringBuffer linebuf = new StringBuffer();
		byte[] buf = new byte[23];

		int rc;
		long value = 0;
		while ((rc = db.read(buf)) > 0)
		{
			linebuf.append(new String(buf, 0, rc));
			long t = getTimeFrom(linebuf.toString());
			if (t > 0) { value = t; break; }
		}
		db.seek(pos);	// Reset file pointer to its initial value.

		return value;
	}

	/**
	 * Gets the timestamp value from a string.
	 * @param line the line text
	 * @return the timestamp, or 0 if none is found
	 */
	private static long getTimeFrom(String line)
	{
		int d = line.indexOf("t=");
		int i = (d >= 0) ? line.indexOf(9, d) : -1;
		return ((i > d+2) && (d >= 0))
			? Long.parseLong(line.substring(d+2, i))
			: 0;
	}

	/**
	 * Deletes all database files up to the specified date.
	 * @param ts the timestamp of the desired midnight to delete to
	 */
	public void deleteTo(long ts)
	{
		UTCDate d = new UTCDate(ts);
		int threshold = (d.getYear()+1900)*10000 +
			(d.getMonth()+1)*100 +
			d.getDate();
	
		String[] files = m_dbDir.list();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].startsWith(m_pluginName + "-") &&
				files[i].endsWith(".db"))
			{
				int fileno = Integer.MAX_VALUE;
				try
				{
					fileno = Integer.parseInt(files[i].substring(
						m_pluginName.length()+1,
						files[i].length()-3));
				}
				catch (Exception ex) {}
				if (fileno < threshold)
				{
					File file = new File(m_dbDir, files[i]);
					Boot.appLog("PluginFile.deleteTo "+i+" "+file.toString());
					file.delete();
				}
			}
		}
	}
}

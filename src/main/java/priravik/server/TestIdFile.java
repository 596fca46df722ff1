package priravik.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  This file contains information about test IDs.
 *  <p>
 *  The file is in the database directory under name
 *  <code>testids.db</code>.  Each line holds a test id followed by
 *  the earliest and latest test time recorded for it, as three longs;
 *  lines are kept sorted by test id.
 *  <p>
 *  This class handles the low-level operation of  maintaining, reading
 *  and writing the low-level file that holds ID values.
 */
public class TestIdFile {

    private static final File TESTIDFILE = new File(Boot.dbDir(), "testids.db");
    private static final int  LINE_LENGTH = 24;  /* length in bytes of a line in the file */

    //-- Instance variables ----------------------------------
    private long          m_lNextTestId;
    private RandomAccessFile    m_raf;
    private Object        m_lock = new Object();

    //--------------------------------------------------------------------
    /**
     *  Constructor.
     */
    public TestIdFile()
    {
        m_lNextTestId = readLastTestId() + 1;
    }

    //--------------------------------------------------------------------
    /**
     *  Opens the low-level file.
     */
    private boolean openFile()
    {
        try {
            m_raf = new RandomAccessFile(TESTIDFILE, "rw");
        } catch (Exception e) {}
        return (m_raf!=null);
    }

    //--------------------------------------------------------------------
    /**
     *  Deletes the test ID file, if it exists.
     */
    public void delete()
    {
        TESTIDFILE.delete();
    }

    //--------------------------------------------------------------------
    /**
     *  Checks whether the test ID file already exists or not.
     *
     *  @return <b>true</b> if the test ID file already exists and is not
     *          empty, or <b>false</b> otherwise.
     */
    public boolean exists()
    {
        return (TESTIDFILE.exists() && (TESTIDFILE.length()>0));
    }

    //--------------------------------------------------------------------
    /**
     *  Closes the file.
     */
    public void dispose()
    {
        try {
            m_raf.close();
        } catch (Exception e) {}
        m_raf = null;
    }

    //--------------------------------------------------------------------
    /**
     *  Returns the id stored on the last line of the file, or 0 if the
     *  file is empty or cannot be read.
     */
    public long readLastTestId()
    {
        if (m_raf == null) openFile();
        try {
            long fsize = m_raf.length();
            if (fsize < LINE_LENGTH) return 0;
            m_raf.seek( fsize - LINE_LENGTH );
            return m_raf.readLong();
        } catch (Exception e) {
            return 0;
        }
    }

    //--------------------------------------------------------------------
    /**
     *  Reserves a new test ID number for posterior use.  The number is
     *  used from now on in a server instance simply as a unique identifier.
     *
     *  @return A new, previously unused test ID.
     */
    public long getNextTestId()
    {
        synchronized (m_lock) {
            return m_lNextTestId++;
        }
    }

    //--------------------------------------------------------------------
    /**
     *  Reads from the test id database file.
     *  <p>
     *  In the database, the entry for the specified test id is returned.
     *
     *  @param tid test id to look for
     *
     *  @return The time range covered by this test id, or null if the
     *          test id does not have any dates assigned in the DB.  If
     *          present the returned array will have time start as
     *          element 0, time end as element 1.
     */
    public long[] getDateRangeFor(long tid)
    {
        if (m_raf == null) openFile();
        synchronized (m_lock) {
            try {
                long pos = findLine(m_raf, tid, true, LINE_LENGTH);
                m_raf.seek( pos );
                if (pos > (m_raf.length()-LINE_LENGTH) || m_raf.readLong() != tid) {
                    return null;
                }
                long tstart = m_raf.readLong();
                long tend = m_raf.readLong();
                return new long[] { tstart, tend };
            } catch (Exception e) {
                Boot.appLog( "TestIdFile.getDateRangeFor ID="+tid+" exception:"+e.getMessage());
            }
            return null;
        }
    }

    //--------------------------------------------------------------------
    /**
     *  Adds a test date to the time range recorded for the specified
     *  test ID, creating the entry if needed.
     */
    public void addTestToTestId(long tid, long tdate)
    {
        if (m_raf == null) openFile();
        synchronized (m_lock) {
            try {
                long tstart = tdate, tend = tdate, pos;
                byte[] remains = null;
                long fsize = m_raf.length();
                // Nothing at all?  We'll create the first entry
                if (fsize >= LINE_LENGTH) {
                    pos = findLine(m_raf, tid, true, LINE_LENGTH);
                    m_raf.seek( pos );
                    // Is the position within the file boundaries?
                    if (pos <= (fsize-LINE_LENGTH)) {
                        // Does the line at this position refer to our test id?
                        if (m_raf.readLong() == tid) {
                            // Yes, we already have this test; we only need to widen the range
                            tstart = Math.min(m_raf.readLong(), tstart);
                            tend = Math.max(m_raf.readLong(), tend);
                        } else {
                            // Save the rest of the file after the insertion point
                            m_raf.seek( pos );
                            remains = new byte[ (int) (fsize-pos) ];
                            readFile(m_raf, remains);
                        }
                    }
                    m_raf.seek( pos ); // <- go back to insertion point
                }

                // Write the entry (overwriting an existing one for the same id),
                // followed by the saved remainder of the file, if any
                m_raf.writeLong( tid );
                m_raf.writeLong( tstart );
                m_raf.writeLong( tend );
                if (remains != null) {
                    m_raf.write( remains );
                }
            } catch (Exception e) {
                Boot.appLog( "TestIdFile.addTestToTestId unable to add test ID "+tid+" to the database exception:"+e.getMessage());
            }
        }
    }

    //--------------------------------------------------------------------
    /**
     *  Performs a binary search in the specified data file for the
     *  specified key, and returns the file position where it <i>would</i>
     *  be.  Of course, this could actually be at the end of the file.
     *  The key is assumed to be a long stored as the first field of the
     *  line.
     *
     *  @param raf File to look into (you have to open the file.)
     *  @param key key to look for
     *  @param ifound The return value when the key is found in the file.
     *         <b>true</b> means you want the position of the key itself,
     *         <b>false</b> means you want the position of the line
     *         following the key.
     *  @param llinesize Length in bytes of a line in the file
     */
    private static long findLine(RandomAccessFile raf, long key, boolean ifound, int llinesize) throws IOException
    {
        long fsize = raf.length();
        long minpos, maxpos;
        for (minpos = 0, maxpos = fsize;
            (maxpos - minpos) > 5*llinesize;)
        {
            long curpos = minpos + ((maxpos - minpos) / 2);
            curpos -= (curpos % llinesize);
            raf.seek( curpos );
            long lval = raf.readLong();
            if (lval>key) maxpos = curpos;
            else minpos = curpos;
        }
        // Now do a sequential search
        for (long pos = minpos; pos<=maxpos; pos += llinesize)
        {
            raf.seek( pos );
            long lval = (pos==fsize) ? Long.MAX_VALUE : raf.readLong();
            if (lval==key) return ifound ? pos : (pos+llinesize);
            if (lval>key) return pos;
        }
        return 0;
    }

    //--------------------------------------------------------------------
    /**
     *  Helper method to fill the byte array from the current file
     *  position.  Returns false if the end of the file is reached first.
     */
    private static boolean readFile(RandomAccessFile raf, byte[] buf) throws IOException
    {
        for (int n = 0; n < buf.length;)
        {
            int r = raf.read(buf, n , buf.length-n);
            if (r == -1) return false;
            n += r;
        }
        return true;
    }
}

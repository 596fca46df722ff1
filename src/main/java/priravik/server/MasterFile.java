package priravik.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class manages a file of log records. It provides routines to store new entries and
 * read existing entries, and from that implements search functionality.
 */
public class MasterFile {
    
    private static final short LINE_LENGTH = 74;
    /** File header length */
    private static final short HEADER_LENGTH = 8;
    
    /** Version of the file format */
    public static final int CURRENT_VER = 2;
    private long m_lNextId = 1;
    
    private long m_lFirstTime = 0;
    private long m_lLastTime = 0;
    private File m_dir;
    private Object m_writeLock = new Object();
    private Object m_dicWriteLock = new Object();
    
    private SharedDictionaryFile m_nodeNames;
    private SharedDictionaryFile m_testToNames;
    private SharedDictionaryFile m_ispNames;
    private SharedDictionaryFile m_sidNames;

    private long m_lSaveId = 1;
        
    /**
     * Opens the master file in a given folder.
     * @param dir master file directory
     */
    public MasterFile(File dir) {
        m_dir = dir;
        m_nodeNames = new SharedDictionaryFile((byte)2, new File(dir, "nodenames.txt"));
        m_testToNames = new SharedDictionaryFile((byte)2, new File(dir, "testtonames.txt"));
        m_ispNames = new SharedDictionaryFile((byte)2, new File(dir, "ispnames.txt"));
        m_sidNames = new SharedDictionaryFile((byte)2, new File(dir, "sidnames.txt"));
        long t1 = System.currentTimeMillis();
        readFirstAndLast();
        long t2 = System.currentTimeMillis();
        convertOldFiles();
        long t3 = System.currentTimeMillis();
        Boot.appLog("MasterFile constructor dir="+m_dir.toString()+" readFirstAndLast="+(t2-t1)+"ms convertOldFiles="+(t3-t2)+" ms");
    }
    
    private void readFirstAndLast() {
        long nid = 0;
        File fLast = null;
        File fFirst = null;
        
        int nLatestDir = 0;
        int nFirstDir = Integer.MAX_VALUE;

        String[] files = m_dir.list();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].startsWith("master") && files[i].endsWith(".log.txt")) {
                int nFileDir = -1;
                try { nFileDir = Integer.parseInt(files[i].substring(7, files[i].length()-8)); } catch (Exception e) {}
                if (nFileDir > nLatestDir) {
                    nLatestDir = nFileDir;
                    fLast = new File(m_dir, files[i]);
                }
                if (nFileDir < nFirstDir) {
                    nFirstDir = nFileDir;
                    fFirst = new File(m_dir, files[i]);
                }
            }
        }
        if (fLast != null) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(fLast, "r");
                // Read last log time and id
                long flen = raf.length() - HEADER_LENGTH;
                if (flen >= LINE_LENGTH) {
                    long flp = (flen / LINE_LENGTH) * LINE_LENGTH - LINE_LENGTH;
                    raf.seek(HEADER_LENGTH+flp);
                }

                m_lLastTime = raf.readLong();
                // Only the low 48 bits hold the record id
                nid = raf.readLong() & 0xFFFFFFFFFFFFl;
                ++nid;
            } catch (Exception e) {
                Boot.appLog("ERROR: Cannot read file " + fLast + " to find last log line (error: " + e + ")");
            } finally {
                if (raf != null) try { raf.close(); } catch (Exception e) {}
            }
        }
        if (fFirst != null) {
            RandomAccessFile raf = null;
            try {
                // Read first log time
                raf = new RandomAccessFile(fFirst, "r");
                if (raf.length() >= LINE_LENGTH+HEADER_LENGTH) {
                    raf.seek(HEADER_LENGTH);
                    m_lFirstTime = raf.readLong();
                }
            } catch (Exception e) {
            } finally {
                if (raf != null) try { raf.close(); } catch (Exception e) {}
            }
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(Boot.dbDir(),"recordids.db"),"r");
            nid = Math.max(nid, raf.readLong());
        }
        catch (Exception e) {
        }
        finally {
            if (raf != null) try { raf.close(); } catch (Exception e) {}
        }

        m_lNextId = nid;
        m_lSaveId = nid;

        
        // Align the id counters with the record id of the latest stored record
        try {
            MasterFileRecord mfr = getLatestRecord();
            Boot.appLog("MasterFile.readFirstAndLast recordid="+ (mfr==null?"null":mfr.lRecordId));
            if ( mfr != null ) {
                if ( m_lNextId != (mfr.lRecordId) ) {
                    m_lNextId = mfr.lRecordId;
                    m_lSaveId = mfr.lRecordId;
                }
            }
        }
        catch(Exception e) {
            Boot.appLog("MasterFile.readFirstAndLast exception:"+e.getMessage());
        }

    }
    
    /**
     * Checks the file version of all existing master log files, and converts old records to new format if needed.
     */
    private void convertOldFiles() {
        String[] filenames = m_dir.list();
        for (int i = 0; filenames != null && i < filenames.length; i++) {
            if (filenames[i].startsWith("master") && filenames[i].endsWith(".log.txt")) {
                File file = new File(m_dir, filenames[i]);
                int version = 1;
                if (file.length() >= HEADER_LENGTH) {
                    RandomAccessFile raf = null;
                    try {
                        raf = new RandomAccessFile(file, "r");
                        if (raf.readInt() == -1429410287)
                            version = raf.readInt();
                    } catch (Exception e) {
                    } finally {
                        if (raf != null) try { raf.close(); } catch (Exception e) {}
                    }
                }
                if (version < CURRENT_VER)
                    convertOldFile(file, version);
            }
        }
    }
    
    private void convertOldFile(File file, int version) {
        byte[] entries = null;
        
        long startPos = (version < CURRENT_VER) ? 0 : HEADER_LENGTH;
        
        // initialize the array for the read data
        long logFileLen = file.length();
        
        // read data from file, then rename the file and re-add every record in the new format
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(startPos);
            entries = new byte[(int) (logFileLen - startPos)];
            readFile(raf, entries);
        } catch (Exception e) {
        } finally {
            if (raf != null) try { raf.close(); } catch (Exception e) {}
        }
        String fileName = file.getName();
        file.renameTo(new File(file.getParent(), file.getName()+".old"));
        File newFile = new File(file.getParent(), fileName);
        int pos = 0;
        while (entries != null && pos < entries.length) {
            MasterFileRecord record = MasterFileRecord.fromBytes(entries, pos, version);
            if (record != null)
                addLine(record);
            else
                System.out.println("WARNING: Failed to upgrade record in file " + newFile);
            // version 1 records are 66 bytes long
            pos += (version == 1) ? 66 : LINE_LENGTH;
        }
        System.out.println("Upgraded database file "+newFile+" from version "+version+" to version "+CURRENT_VER);
    }
    
    /**
     * Generates a next <b>unique</b> ID for a test record.
     * @param save whether to update the ID counter.
     */
    public synchronized long getNextRecordId(boolean save) {
        if ( save ) {
            m_lNextId++;
            m_lSaveId++;
            
            if ( m_lNextId != m_lSaveId )
                m_lNextId = m_lSaveId;
                
            if ( (m_lNextId<INI.getDatabaseStartRecordId() || 
                  m_lNextId > INI.getDatabaseStartRecordId()+INI.getDatabaseMaxRecordIdAllowed())) {
                m_lSaveId = m_lNextId = INI.getDatabaseStartRecordId();
            }
            
            RandomAccessFile f = null;
            try {
            f = new RandomAccessFile(new File(Boot.dbDir(),"recordids.db"), "rw");
            f.writeLong(m_lNextId);
            }
            catch(Exception e) {
                Boot.appLog("MasterFile.getNextRecordId exception:"+e.getMessage());
            } finally {
                try { f.close(); } catch (Exception ie) {}
            }
            
        }
        return m_lNextId;
    }
    /**
     * Returns the time of the oldest record in the file.
     */
    public long getFirstRecordTime() {
        return m_lFirstTime;
    }
    
    // ************************************************
    public int getNodeNameKey(String name) {
        return getDictionaryKey(name, m_nodeNames);
    }
    
    public short getTestToKey(String name) {
        return intToShort(getDictionaryKey(name, m_testToNames));
    }
    
    public int getIspNameKey(String name) {
        return getDictionaryKey(name, m_ispNames);
    }
    
    public int getSidKey(String name) {
        return getDictionaryKey(name, m_sidNames);
    }
    
    private int getDictionaryKey(String value, SharedDictionaryFile dic) {
        if (value == null)
            return -1;
        int key = dic.getKeyFor(value);
        if (key > 0)
            return key;
        synchronized (m_dicWriteLock) {
            SharedDictionaryFile df = dic.getSavable();
            key = df.addEntry(value);
            df.save(null, null, null);
        }
        return key;
    }
    
    // ====================================================
    public String getNodeName(int key) {
        String res = m_nodeNames.getValue(key);
        return res == null ? "-" : res;
    }
    
    public String getTestTo(short key) {
        String res = m_testToNames.getValue(shortToInt(key));
        return res == null ? "-" : mapSatelliteServerName(res);
    }
    
    public String getIspName(int key) {
        String res = m_ispNames.getValue(key);
        return res == null ? "-" : res;
    }
    
    public String getSid(int key) {
        String res = m_sidNames.getValue(key);
        return res == null ? "-" : res;
    }
    
    private static String mapSatelliteServerName(String name) {
        if (name != null && name.startsWith("ss:")) {
            // Satellite server...
            SatelliteServer ss = Boot.getSatelliteServers(false).getSatelliteServer(name.substring(3));
            return (ss == null) ? "[Satellite]" : ss.getFriendlyName();
        } else {
            return name;
        }
    }
    
    private static int shortToInt(short value) {
        return (value == -1) ? -1 : (value < 0) ? (0x7FFF - value - 1) : value;
    }
    
    private static short intToShort(int value) {
        return (value == -1) ? -1 : (value > 0x7FFF) ? (short)(0x7FFF - value - 1) : (short)value;
    }
    
    // ====================================================
    /**
     * Returns the first record from the time of the last record up to now.
     */
    public MasterFileRecord getLatestRecord() {
        MasterFileRecord[] records = readLines(m_lLastTime, System.currentTimeMillis());
        return (records == null || records.length == 0) ? null : records[0];
    }
        
    /**
     * Add a new log entry to the end of the file.
     * @param log the log to add.
     */
    public void addLine(MasterFileRecord log) {
        synchronized (m_writeLock) {        // no two threads may concurrently write to file
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(getLogFile("master", log.lTime), "rw");
                // If the new file, write the header...
                if (raf.length() < HEADER_LENGTH)
                    writeHeader(raf);
                // ...and if the record being added is older than the last we have, shift all records past that time
                // That can happen any time the time changes on a computer, or if the same data gets added twice 
                // (since this procedure does not check for duplicates the complete history may get added twice and 
                // display twice optimally).
                if (log.lTime >= m_lLastTime) {
                    raf.seek(raf.length());
                    m_lLastTime = log.lTime;
                } else {
                    long pos = findLine(raf, log.lTime, true, LINE_LENGTH);
                    Util.addLineToFile(raf, pos, new byte[LINE_LENGTH]);
                    raf.seek(pos);
                }
                // Finally, write the log record data
                byte[] bytes = MasterFileRecord.toBytes(log);
                if (bytes != null)
                    raf.write(bytes);
                
                if (log.lTime < m_lFirstTime || m_lFirstTime == 0)
                    m_lFirstTime = log.lTime;
            } catch (Exception e) {
            } finally {
                if (raf != null) try { raf.close(); } catch (Exception ie) {}
            }
        }
    }

    /**
     * Adds a header at the beginning of the file
     */
    private void writeHeader(RandomAccessFile raf) throws IOException {
        raf.writeInt(-1429410287);
        raf.writeInt(CURRENT_VER);
    }
    
    /**
     * Deletes all the data in this file.
     */
    public void deleteAllFiles() {
        // Select all files for the range starting the first row to the current time
        File[] files = getLogFileRange("master", getFirstRecordTime(), System.currentTimeMillis());
        int count = (files == null) ? 0 : files.length;
        for (int i = 0; i < count; i++)
            files[i].delete();
        readFirstAndLast();
    }

    /**
     * Reads the all the records in the given time range, inclusive.
     */    
    public MasterFileRecord[] readLines(long lBeginDate, long lEndDate) {
        // Collect the records from all files into a vector of record arrays
        Vector results = new Vector();
        int totalLines = 0;
        
        RandomAccessFile raf = null;
        File files[] = getLogFileRange("master", lBeginDate, lEndDate);
        for (int f = 0; f < files.length; f++) {
            try {
                byte[] data = null;
                if (files[f].exists()) {
                    raf = new RandomAccessFile(files[f], "r");
                    long beginPos = (f == 0) ? findLine(raf, lBeginDate, true, LINE_LENGTH) : HEADER_LENGTH;
                    long endPos = (f == files.length-1) ? findLine(raf, lEndDate, false, LINE_LENGTH) : raf.length();
                    data = new byte[(int) (endPos - beginPos)];
                    raf.seek(beginPos);
                    if (!readFile(raf, data))
                        data = null;
                    raf.close();
                    raf = null;

                    // Convert and add the records to the list:
                    MasterFileRecord[] records = (data == null) ? null : toLogLines(data);
                    if (records != null) {
                        results.addElement(records);
                        totalLines += records.length;
                    }
                }
            } catch (Exception e) {
                System.out.println("Error reading database master file: file="+files[f] + ", error=" + e);
            } finally {
                if (raf != null) try { raf.close(); } catch (Exception ie) {}
            }
        }
        
         MasterFileRecord[] lines = new MasterFileRecord[totalLines];
        
        // Now read the data from the list rows into the list of log lines
        int nPos = 0;
        for (Enumeration e = results.elements(); e.hasMoreElements();) {
            MasterFileRecord[] lineSet = (MasterFileRecord[]) e.nextElement();
            System.arraycopy(lineSet, 0, lines, nPos, lineSet.length);
            nPos += lineSet.length;
        }
        
        return lines;
    }
    
    private static boolean readFile(RandomAccessFile raf, byte[] data) throws IOException {
        int pos = 0;
        while (pos < data.length) {
            int res = raf.read(data, pos, data.length - pos);
            if (res == -1) {
                // EOF!?
                return false;
            }
            pos += res;
        }
        return true;
    }

    /**
     * Binary-searches the file to find the first line with the given timestamp, or the
     * equivalent offset position.
     */
    private static long findLine(RandomAccessFile raf, long time, boolean before, int LINE_LENGTH) throws IOException {
        long length = raf.length();
        long lposBegin = HEADER_LENGTH;
        long lposEnd = length;

        while (lposEnd - lposBegin > LINE_LENGTH*5) {
            long lposNew = lposBegin + (lposEnd - lposBegin) / 2;
            lposNew -= (lposNew - lposBegin) % LINE_LENGTH;

            raf.seek(lposNew);
            long ltm = raf.readLong();

            if (ltm == time) {
                lposBegin = lposEnd = lposNew;
                break;
            }
            if (ltm > time)
                lposEnd = lposNew;
            else
                lposBegin = lposNew;
        }

        for (long lpos = lposBegin; lpos <= lposEnd; lpos += LINE_LENGTH) {
            raf.seek(lpos);
            long ltm = (lpos == length) ? Long.MAX_VALUE : raf.readLong();
            
            if (ltm == time)
                return before ? lpos : (lpos + LINE_LENGTH);
            if (ltm > time)
                return lpos;
        }
        // If reach here, no entries were found in the file for the given range
        return 0;
    }

    /**
     * Generates an array of log lines from raw record data.
     * @param data the data to build records from.
     * @return an array of master file records
     */
    private MasterFileRecord[] toLogLines(byte[] data) {
        MasterFileRecord[] logLines = new MasterFileRecord[data.length / LINE_LENGTH];

        for (int i = 0; i < logLines.length; i++) {
            logLines[i] = MasterFileRecord.fromBytes(data, i*LINE_LENGTH, CURRENT_VER);
        }
        
        return logLines;
    }

    /**
     * Searches the given list of log lines according to the specified log line object and search
     * criteria.<p>
     * @param lines the list of master log lines to search
     * @param bRecordID whether to search and match record ID
     * @param bServID whether to search and match server ID
     * @param bIP whether to search and match IP 
     * @param bISP whether to search and match ISP
     * @param bSID whether to search and match SID
     * @param bTime whether to search and match test spec ID
     * @param bONSERVER whether to search and match test to...
     * @param bPLUGIN whether to search and match plugin
     * @param bCOUNTRY whether to search and match country
     * @param log the specific search values to consider
     * @return a subset of the given list <code>lines</code> which matched the selected search criteria.
     */
    public MasterFileRecord[] searchLines(MasterFileRecord[] lines,
            boolean bRecordID, boolean bServID, boolean bIP, boolean bISP, boolean bSID,
            boolean bTime, boolean bONSERVER, boolean bPLUGIN, boolean bCOUNTRY,
            MasterFileRecord log) {
        
        if (!(bRecordID || bServID || bIP || bISP || bSID || bTime || bONSERVER || bPLUGIN || bCOUNTRY)) {
            // If no selection, just return all lines
            return lines;
        }
        
        if (lines == null || log == null)
            return lines;
        
        // Prepare a list to store the lines that verify the search criteria
        Vector filteredIndexes = new Vector();
        
        // Loop all lines: for each one check if all the conditions of a match are verified.
        for (int i = 0; i < lines.length; i++) {
            if ( (bRecordID && lines[i].lRecordId != log.lRecordId) ||
                 (bServID && lines[i].nServerId != log.nServerId) ||
                 (bIP && (lines[i].lLowIP != log.lLowIP || lines[i].lHighIP != log.lHighIP)) ||
                 (bISP && lines[i].nIsp != log.nIsp) ||
                 (bSID && lines[i].nSid != log.nSid) ||
                 (bTime && lines[i].nTestSpecId != log.nTestSpecId) ||
                 (bONSERVER && lines[i].nTestTo != log.nTestTo) ||
                 (bCOUNTRY && (lines[i].cc[0] != log.cc[0] || lines[i].cc[1] != log.cc[1])) ||
                 (bPLUGIN && lines[i].nPluginId != log.nPluginId) )
                // Mismatch
                continue;
            
            filteredIndexes.add(lines[i]);
        }
        
        // Finally build a filtered objects array from the filtered lines
        return (MasterFileRecord[])Util.renderVector(filteredIndexes, MasterFileRecord.class);
    }
    
    /**
     * A second method to filter on the result
     */
    public MasterFileRecord[] searchLines(MasterFileRecord[] lines, int[] testSpecIds, int[] pluginIds) {
        return searchLines(lines, testSpecIds, pluginIds, false);
    }
    
    /**
     * A second method to filter on the result
     */
    public MasterFileRecord[] searchLines(MasterFileRecord[] lines, int[] testSpecIds, int[] pluginIds, boolean bOrWithin) {
        if (lines == null || (testSpecIds == null && pluginIds == null))
            return lines;
        
        // Prepare a list to store the lines that verify the search criteria
        Vector filteredIndexes = new Vector();
        
        // Loop all lines: for each one check if all the conditions of a match are verified.
        for (int i = 0; i < lines.length; i++) {
            boolean match = true;
            if (bOrWithin)
                match = false;
            if (testSpecIds != null) {
                if (!bOrWithin && !isOneOf(testSpecIds, lines[i].nTestSpecId))
                    continue;
                if (bOrWithin && isOneOf(testSpecIds, lines[i].nTestSpecId))
                    match = true;
            }
            if (pluginIds != null) {
                if (!bOrWithin && !isOneOf(pluginIds, lines[i].nPluginId))
                    continue;
                if (bOrWithin && isOneOf(pluginIds, lines[i].nPluginId))
                    match = true;
            }
            if (match)
                filteredIndexes.add(lines[i]);
        }
        
        // Finally build a filtered objects array from the filtered lines
        return (MasterFileRecord[])Util.renderVector(filteredIndexes, MasterFileRecord.class);
    }
    
    private boolean isOneOf(int[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value)
                return true;
        }
        return false;
    }
    
    /**
     * Returns the data for a single test record identified by the given timestamp, record ID,
     * and server ID.
     * @param time test date and time
     * @param recordID record ID
     * @param servID server ID
     * @return the corresponding data array
     */
    public MasterFileRecord getRecord(long time, long recordID, int servID) {
        MasterFileRecord[] lines = readLines(time, time + 1);
        MasterFileRecord res = null;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].lRecordId == recordID && lines[i].nServerId == servID) {
                res = lines[i];
                break;
            }
        }
        return res;
    }
    
    // =========================================================
    /**
     * Returns the name of the log file for the given date.
     */
    private File getLogFile(String prefix, long time) {
        UTCDate date = new UTCDate(time);
        return new File(m_dir, prefix + "-" + (1900+date.getYear()) + Util.zfill(date.getMonth()+1, 2)+Util.zfill(date.getDate(), 2)+".log.txt");
    }
    
    /**
     * Returns the names and locations of all the files that contain data in the given range.
     * @param prefix log files name prefix
     * @param from start date
     * @param to end date
     * @return the corresponding files
     */
    private File[] getLogFileRange(String prefix, long from, long to) {
        Vector files = new Vector();
        
        File range_from = getLogFile(prefix, from - 12*3600*1000);
        File last_file = null;
        
        // Check the previous day, and see if the last record we find is within range
        if (range_from.exists()) {
            try {
                long time = readLastTime(range_from);
                if (time > 0  && time >= from) {
                    files.addElement(range_from);
                    last_file = range_from;
                }
            } catch (Exception e) {
                // Something went wrong with the date reading, the file got corrupted, etc.
                Boot.appLog("MasterFile.getLogFileRange file "+range_from+" exception:"+e.getMessage());
            }
        }
        
        // Add all the files in range in between
        for (long time = from; time <= to; time += 24*3600*1000) {
            File file = getLogFile(prefix, time);
            
            if (last_file == null || !file.toString().equals(last_file.toString())) {
                files.addElement(file);
                last_file = file;
            }
        }
        File file = getLogFile(prefix, to);
        if (last_file == null || !file.toString().equals(last_file.toString())) {
            files.addElement(file);
            last_file = file;
        }

        // Check the next day, and see if the first record we find is within range
        File range_to = getLogFile(prefix, to + 12*3600*1000);
        if (range_to.exists() && (last_file == null || !range_to.toString().equals(last_file.toString()))) {
            try {
                long time = readFirstTime(range_to);
                if (time > 0 && time <= to)
                    files.addElement(range_to);
            } catch (Exception e) {
                // Something went wrong with the date reading, the file got corrupted, etc.
                Boot.appLog("MasterFile.getLogFileRange file "+range_to+" exception:"+e.getMessage());
            }
        }
        
        return (File[])Util.renderVector(files, File.class);
    }
    
    /**
     * Returns the time of the oldest record in a database file.
     */
    private long readFirstTime(File fAccumFile) throws IOException {
        if (fAccumFile.length() > HEADER_LENGTH) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(fAccumFile, "r");
                raf.seek(HEADER_LENGTH);
                return raf.readLong();
            } finally {
                try { raf.close(); } catch (Exception e) {}
            }
        } else {
            return 0;
        }
    }
    
    /**
     * Returns the time of the most recent record in a database file.
     */
    private long readLastTime(File fAccumFile) throws IOException {
        long flen = fAccumFile.length();
        if (flen > HEADER_LENGTH) {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(fAccumFile, "r");
                long flp = Math.max(0, flen - LINE_LENGTH - HEADER_LENGTH);
                raf.seek(flp - flp % LINE_LENGTH + HEADER_LENGTH);
                return raf.readLong();
            } finally {
                try { raf.close(); } catch (Exception e) {}
            }
        } else {
            return 0;
        }
    }
    
    // =========================================================
    /**
     * Deletes all log files containing data previous to the given time.
     * @param time deletion cut-off date
     */
    public void deleteTo(long time) {
        UTCDate date = new UTCDate(time);
        int earliestDay = (1900+date.getYear()) * 10000 + (date.getMonth()+1) * 100 + date.getDate();
        
        String[] files = m_dir.list();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].startsWith("master") && files[i].endsWith(".log.txt")) {
                int nFileDir = -1;
                try { nFileDir = Integer.parseInt(files[i].substring(7, files[i].length()-8)); } catch (Exception e) {}
                if (nFileDir < earliestDay)
                    new File(m_dir, files[i]).delete();
            }
        }
    }

}

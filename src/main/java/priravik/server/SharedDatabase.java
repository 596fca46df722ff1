/*
 * Brings a mirror's local database up to date from the master server over HTTP. updateDatabase
 * asks for every change after the local latest version and passes the text to
 * parseDatabaseChanges. That method fetches and stores each listed record through doUpdateRecord,
 * or falls back to doFullDatabaseUpdate when the reply lacks an ok status. Both paths decode
 * records with readRecord, which reads a header of byte lengths followed by raw master, plugin and
 * detail bytes. addDatabaseRecord then stores them. The local version file is advanced as records
 * are stored, so the next update asks only for later changes.
 */
package priravik.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;

public class SharedDatabase {
    /**
     * Set while updateDatabase runs, so a call that arrives meanwhile is ignored rather than
     * queued.
     */
    private boolean m_bUpdating = false;


    public SharedDatabase() {
    }

    private void parseDatabaseChanges(String line) {
        boolean bError = true;
        // Splitting on CR and LF gives one token per non-empty line: a header first, then change
        // entries.
        StringTokenizer st = new StringTokenizer(line, "\r\n");
        KeyValueLine kv = st.hasMoreTokens() == false ? null : new KeyValueLine(st.nextToken(), ",\t");

        // Any reply whose header lacks status ok, including an empty reply, leads to a full
        // download below.
        if (kv != null && "ok".equals(kv.get("status"))) bError = false;

        if (bError == false) {
            Boot.appLog("Mirror: Starting DB update...");

            //process ok, we the status is ok
            while (st.hasMoreTokens()) {
                // Each entry holds version, record ID, server ID and time, separated by spaces,
                // tabs or commas. Lines with fewer than four tokens are skipped and extra tokens
                // are ignored. For example, "12,345,3,1000" gives version 12, record 345, server
                // 3, time 1000.
                StringTokenizer stLine = new StringTokenizer(st.nextToken(), " \t,");
                if (stLine.countTokens() >= 4) {
                    long ver = Util.parseLong(stLine.nextToken(), 0);
                    long rec = Util.parseLong(stLine.nextToken(), 0);
                    int id = Util.parseInt(stLine.nextToken(), 0);
                    long time = Util.parseLong(stLine.nextToken(), 0);
                    // Unparsable fields become 0, so an entry is dropped unless version, record ID
                    // and time are positive; server ID 0 is allowed. The result of doUpdateRecord
                    // is not checked, so a failed record does not stop later ones.
                    if (ver > 0 && rec > 0 && time > 0) doUpdateRecord(ver, rec, id, time);
                }
            }

            Boot.appLog("Mirror: DB update complete, set to version " + Boot.getDatabase().getVersionFile().getLatestVersion());
        } else {
            //there was a problem in the remote server, take whole database
            doFullDatabaseUpdate();
        }
    }

    private boolean doUpdateRecord(long version, long lRecordId, int nServerId, long lTime) {
        boolean bSuccess = false;
        InputStream stream = null;
        URLConnection urlc = null;

        try {
            //connect remote server
            urlc = SharedConfig.getMasterServerConnection("/mirror/getdbrecord?recordid=" + lRecordId + "&serverid=" + nServerId + "&time=" + lTime);
            urlc.setDoInput(true);
        } catch (Exception e) {
            System.out.println("Mirror: Cannot connect to master server to download the database record (recordid=" + lRecordId + ", serverid=" + nServerId + ", time=" + lTime + "). Error=" + e);
            return false;
        }

        try {
            stream = urlc.getInputStream();

            //read it fully into appropriate byte arrays
            byte[][] baMPD = readRecord(stream);

            //add to database
            bSuccess = (addDatabaseRecord(baMPD[0] /*baMaster*/, baMPD[1] /*baPlugin*/, baMPD[2]) /*baDetail*/ >= 0);
            if (bSuccess) {
                //update database version
                Boot.getDatabase().getVersionFile().setVersionChange(lRecordId, nServerId, lTime, version);
            }
            // Returns true once the record was read, whether or not it was stored.
            return true;
        } catch (Exception e) {
            System.out.println("Mirror: Cannot connect to master server to download the database record (recordid=" + lRecordId + ", serverid=" + nServerId + ", time=" + lTime + "). Error=" + e);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Reads one record: a text header line with master, plugin and detail lengths, followed by
     * that many bytes of each. Returns a three-element array whose entry is null for any length of
     * zero or less. It returns null at end of stream or on any read error, and the full-update
     * loop uses that null as its end marker.
     */
    private static byte[][] readRecord(InputStream stream) {
        try {
            String line;

            //read the header line
            byte[] baMaster = null;
            byte[] baPlugin = null;
            byte[] baDetail = null;

            line = Util.readLine(stream);
            if (line == null) return null;

            KeyValueLine kvMaster = new KeyValueLine(line, ",");

            // get the field lengths
            int m = Util.parseInt(kvMaster.get("master"), 0);
            int p = Util.parseInt(kvMaster.get("plugin"), 0);
            int d = Util.parseInt(kvMaster.get("detail"), 0);


            // read the master record
            if (m > 0) {
                baMaster = readBytes(stream, m);
            }

            // read the plugin data
            if (p > 0) {
                baPlugin = readBytes(stream, p);
            }

            // read the raw detail data
            if (d > 0) {
                baDetail = readBytes(stream, d);
            }

            return new byte[][]{baMaster, baPlugin, baDetail};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads up to length bytes in pieces of at most 64 KB, reusing one chunk buffer. The last
     * piece gets an exact-size buffer so no bytes of the next record are consumed. A read of zero
     * or fewer bytes, or a short read, stops early, so the result can be shorter than length. For
     * example, length 150000 reads 65536, 65536, then 18928 bytes.
     */
    private static byte[] readBytes(InputStream stream, int length) throws Exception {
        int chunkSize = Math.min(length, 0x10000);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            byte[] buf = remaining < chunk.length ? new byte[remaining] : chunk;
            int n = Util.readFully(stream, buf);
            if (n <= 0) break;
            out.write(buf, 0, n);
            remaining -= n;
            if (n < buf.length) break;
        }
        return out.toByteArray();
    }

    /**
     * Returns the record ID, or -1 only when the master or plugin bytes are null; detail bytes are
     * optional.
     */
    private long addDatabaseRecord(byte[] baMaster, byte[] baPlugin, byte[] baDetail) {
        Database db = Boot.getDatabase();

        //if ok
        if (baMaster != null && baPlugin != null) {
            //convert to objects...
            MasterFileRecord master = MasterFileRecord.fromBytes(baMaster, 0, 2);

            //don't allow a duplicate record
            if (db.getMasterFile().getRecord(master.lTime, master.lRecordId, master.nServerId) != null) {
                // A record already present with the same time, record ID and server ID is not
                // stored again, but its ID is returned so the caller counts it as handled.
                Boot.appLog("Mirror: WARNING: duplicate for record ID " + master.lRecordId + "/" + master.nServerId + " at time " + new Date(master.lTime).toGMTString());
                return master.lRecordId; //because we have a record ID for it, just not inserted now
            }

            //find the matching PluginFile object
            IPlugin plugin = master == null ? null : Boot.getPlugins().getPlugin(master.nPluginId);
            PluginFile pluginFile = plugin == null ? null : db.getPluginFileFor(plugin.getName());
            // A plugin ID with no loaded plugin or no plugin file also returns the ID without
            // storing anything.
            if (pluginFile == null) return master.lRecordId; //because we have a record ID for it, just not inserted now

            //save to database
            db.getTestIdFile().addTestToTestId(master.lTestId, master.lTime);
            if (pluginFile.addLineAt(master.lTime, new String(baPlugin), master.lIndex) == false) {
                System.out.println("Mirror: WARNING: Error adding plugin data for record ID " + master.lRecordId + "/" + master.nServerId + " at index " + master.lIndex);
            }
            db.getMasterFile().addLine(master);

            // Detail is written only when non-empty, to the detail file keyed by record and server
            // ID.
            if (baDetail != null && baDetail.length > 0) {
                //save the detail
                db.getDetailFile(master.lRecordId, master.nServerId).setBytes(baDetail);
            }

            return master.lRecordId;
        }

        Boot.appLog("Mirror: WARNING: Error adding record, data is null");
        return -1;
    }

    private void doFullDatabaseUpdate() {
        Boot.appLog("Mirror: Full update starting...");

        Database db = Boot.getDatabase();
        // The database is shut down and cleared before anything is downloaded. The finally block
        // restarts it in every case, so a failed download leaves it restarted empty.
        db.shutdown();

        Boot.appLog("Mirror: Removing old DB...");
        db.clearDatabase_WARNING_DELETES_FOREVER();
        Boot.appLog("Mirror: Old DB removed.");

        // The cache file is deleted if present before the copy, and deleted again in finally.
        File file = new File(Boot.exeDir(), "mirrordb.cache");
        RandomAccessFile rae = null;
        InputStream stream = null;
        try {
            //connect remote server
            URLConnection urlc = SharedConfig.getMasterServerConnection("/mirror/getdbrecords?timefrom=0&timeto=" + System.currentTimeMillis());
            urlc.setDoInput(true);
            stream = urlc.getInputStream();

            //read the remote file into a local file
            if (file.exists()) file.delete();
            rae = new RandomAccessFile(file, "rw");
            byte[] ba = new byte[0x10000];// 64k
            int n = 0;
            // The whole reply is copied to the cache file in 64 KB reads before any record is
            // parsed; a read of zero or fewer bytes ends the copy.
            while ((n = Util.readFully(stream, ba)) > 0) {
                rae.write(ba, 0, n);
            }

            //close both the connection and the file
            try {
                stream.close();
            } catch (Exception e) {
            }
            // Nulling each handle after closing keeps the finally block from closing it again.
            stream = null;
            try {
                rae.close();
            } catch (Exception e) {
            }
            rae = null;

            //process the local file
            stream = new FileInputStream(file);

            //now loop through file, reading each record into appropriate byte arrays
            while (true) {
                // Records are read back one after another until readRecord returns null, at end of
                // file or on a malformed record.
                byte[][] baMPD = readRecord(stream);
                if (baMPD == null) break;//end

                //add to database
                long lResult = addDatabaseRecord(baMPD[0] /*baMaster*/, baMPD[1] /*baPlugin*/, baMPD[2]) /*baDetail*/;
                if (lResult >= 0) {
                    System.out.println("Mirror: rec=" + lResult + " OK");
                } else {
                    int na = baMPD.length > 0 && baMPD[0] != null ? baMPD[0].length : -1;
                    int np = baMPD.length > 1 && baMPD[1] != null ? baMPD[1].length : -1;
                    int nd = baMPD.length > 2 && baMPD[2] != null ? baMPD[2].length : -1;
                    Boot.appLog("Mirror: Problem adding record (nMasterSize=" + na + ", nPluginSize=" + np + ", nDetailSize=" + nd + ").");
                }
            }

            //close the local file
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;

            //now get the database version
            MasterFileRecord last = Boot.getDatabase().getMasterFile().getLatestRecord();
            if (last == null) {
                Boot.appLog("Mirror: latest record is reported as null");
            } else {
                // Asks the master for the version that matches the newest local record, identified
                // by record ID, server ID and time.
                urlc = SharedConfig.getMasterServerConnection("/mirror/getdbversion?recordid=" + last.lRecordId + "&serverid=" + last.nServerId + "&time=" + last.lTime);
                urlc.setDoInput(true);
                stream = new DataInputStream(urlc.getInputStream());
                // readLong takes the next eight bytes as a big-endian long; -1 leaves the local
                // version unchanged.
                long version = ((DataInputStream) stream).readLong();

                if (version == -1) {
                    Boot.appLog("Mirror: Problem settings version");
                } else {
                    Boot.appLog("Mirror: Set current version to " + version);

                    //update database version
                    Boot.getDatabase().getVersionFile().setVersionChange(last.lRecordId, last.nServerId, last.lTime, version);
                }
            }

            //ok, it worked
            Boot.appLog("Mirror: Full update complete");
        } catch (Exception e) {
            Boot.appLog("Mirror: Cannot connect to master server to download the database. Error=" + e);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
            try {
                rae.close();
            } catch (Exception e) {
            }
            file.delete();

            //restore database
            db.startup();
        }
    }


    public void updateDatabase() {
        Boot.appLog("attempting database update (" + hashCode() + "), updating=" + m_bUpdating);

        //don't allow two at once
        if (m_bUpdating == false) {
            m_bUpdating = true;

            Boot.appLog("beginning database update (" + hashCode() + "), updating=" + m_bUpdating);

            //connect a http stream to master server, and read the list of database changes
            URLConnection urlc = null;
            BufferedReader br = null;
            String line;

            try {
                //connect remote server
                urlc = SharedConfig.getMasterServerConnection("/mirror/getdbchanges?sincever=" + (Boot.getDatabase().getVersionFile().getLatestVersion() + 1));
                urlc.setDoInput(true);
                br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));

                //read the file
                StringBuffer sb = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with CRLF so parseDatabaseChanges can split them again.
                    sb.append(line + "\r\n");
                }

                //close the connection
                br.close();
                br = null;

                //process it
                parseDatabaseChanges(sb.toString());
            } catch (Exception e) {
                System.out.println("Mirror: Cannot connect to master server to download the databsae changes. Error=" + e);
            } finally {
                try {
                    br.close();
                } catch (Exception e) {
                }

                // Cleared in finally so a failed connection does not block later updates.
                m_bUpdating = false;
                Boot.appLog("completing database update (" + hashCode() + "), updating=" + m_bUpdating);
            }
        }
    }
}

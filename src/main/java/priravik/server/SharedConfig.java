/*
 * Keeps a versioned, checksummed record of configuration files under the storage directory and
 * mirrors changes to them between this server and a master over HTTP. The record lives in
 * m_settings and in the static map m_htSCS, keyed by mirror name, is loaded from sharedconfig.db
 * at construction, is rewritten by save after changes, and is guarded by SETTINGS_LOCK. Local
 * edits enter through postUpdate: a slave sends them to the master, and a master records them and
 * queues them with SharedConfigPoke. A background thread pulls the master's file list every five
 * minutes or when poked, and fetches changes for any file whose version or CRC differs. Hooks from
 * addHook tie files to callbacks that applyUpdateSpec fires after it rewrites a file.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runnable so that run can serve as the body of the update thread created in startUpdateThread.
 */
public class SharedConfig implements Runnable {
    /**
     * One line per entry in the form n=name, v=version, c=crc separated by tabs, as written by
     * getFileList(0) and read back by parseSettings.
     */
    private final static File SHAREDCONFIG_FILE = new File(Boot.storageDir(), "sharedconfig.db");

    /**
     * Held around every read-modify-write of m_settings: load, checkAndApplyFileChange,
     * updateLocalDatabase and doUpdateThreadCompareAndUpdate; it is reentrant, so nested calls
     * under it do not block.
     */
    public static Object SETTINGS_LOCK = new Object();

    /**
     * Entries of mirror name, version and CRC; load replaces the array wholesale,
     * updateLocalDatabase replaces slots in place or grows it by one.
     */
    private SharedConfigSettings[] m_settings;
    /**
     * Static, yet each constructor call replaces it; parseSettings writes into it, so it must
     * exist before load runs.
     */
    private static Hashtable m_htSCS;
    /**
     * Mirror name to Byte mirror type, filled only by addHook; getMirrorType falls back to 3 for
     * names not in it.
     */
    private Hashtable m_mirrorFileToMirrorType;

    /**
     * Only the first m_nHooks slots are in use; the array grows in steps of 20.
     */
    private SharedConfigHook[] m_hooks;
    private Object m_hooksLock = new Object();
    private int m_nHooks;

    /**
     * Non-null while an update thread exists; run's finally and stopUpdateThread set it back to
     * null so a later start can create a new thread.
     */
    private Thread m_tUpdate;
    private Object m_tUpdateLock = new Object();
    private Object m_tUpdateStartLock = new Object();
    /**
     * Loop flag for run, cleared by stopUpdateThread; doUpdateThreadCompareAndUpdate also checks
     * it to stop early.
     */
    private boolean m_bRunUpdate;
    private boolean m_bUpdateFirstRunComplete;

    // don't start update thread again (or until a notify) until:
    private long m_lBanUpdateThreadStartUntil = 0;


    /**
     * The map is created before load because parseSettings fills it; the final call recomputes the
     * CRC of every loaded entry from the files on disk.
     */
    public SharedConfig() {
        m_mirrorFileToMirrorType = new Hashtable();
        m_htSCS = new Hashtable();
        load();
        doVerifyCRCsAndUpdate(null);
    }

    private void load() {
        synchronized (SETTINGS_LOCK) {
            byte[] bData = IO.readFile(SHAREDCONFIG_FILE.toString());
            // A null read is treated as empty text, which gives an empty settings array.
            String sData = (bData == null) ? "" : new String(bData);
            m_settings = parseSettings(sData);
        }
    }

    private void save() {
        // Filter 0 includes every entry without looking up mirror types, so the database keeps all
        // files.
        IO.writeFileLine(SHAREDCONFIG_FILE.toString(), getFileList((byte) 0));
    }

    public void reset() {
        SHAREDCONFIG_FILE.delete();
        // After the delete, load finds no file and m_settings becomes an empty array.
        load();
    }

    public void addHook(File localFile, ISharedConfig callback,
                        byte mirrorType) {
        synchronized (m_hooksLock) {
            // Keeps at least one spare slot: the first call makes 20 slots, and when m_nHooks
            // reaches 19 the test (19+1)>=20 grows the array to 19+20=39.
            while (m_hooks == null || (m_nHooks + 1) >= m_hooks.length) {
                SharedConfigHook[] newHooks =
                        new SharedConfigHook[m_nHooks + 20];
                if (m_hooks != null) {
                    System.arraycopy(m_hooks, 0, newHooks, 0, m_hooks.length);
                }
                m_hooks = newHooks;
            }
            m_hooks[m_nHooks++] = new SharedConfigHook(localFile, callback);
            // remember the mirror type of the file
            String mirrorName = toMirrorFilename(localFile);
            // A later addHook for the same file overwrites the stored type.
            m_mirrorFileToMirrorType.put(mirrorName, new Byte(mirrorType));
            // if we've not seen this file yet, record its crc.
            if (getSettings(mirrorName) == null) {
                // A file not yet in the database enters with its content CRC (0 if unreadable) and
                // version 0; parseSettings drops version-0 lines on the next load, so such entries
                // last only until the file changes or updateSettingsFromHooks raises them to 1.
                Object[] oFullFile = Util.readFullUTFFile(localFile);
                int nCrc = (oFullFile == null || oFullFile.length < 1
                        || oFullFile[0] == null) ? 0 :
                        FileSynchroniser.calculateChecksum(
                                ((String) oFullFile[0]).toCharArray());
                updateLocalDatabase(mirrorName, nCrc, 0);
            }
        }
    }

    /**
     * Matches are found with SharedConfigHook.equals on the file and callback pair; each removal
     * shifts the later hooks down one slot and shrinks m_nHooks.
     */
    public synchronized void deleteHook(File localFile, ISharedConfig callback) {
        synchronized (m_hooksLock) {
            SharedConfigHook s = new SharedConfigHook(localFile, callback);
            for (int i = 0; i < m_nHooks; i++) {
                if (m_hooks[i].equals(s)) {
                    for (int j = i; (j + 1) < m_nHooks; j++) {
                        m_hooks[j] = m_hooks[j + 1];
                    }
                    m_nHooks--;
                }
            }
        }
    }

    public byte getMirrorType(String filename) {
        Byte b = (Byte) m_mirrorFileToMirrorType.get(filename);
        if (b == null)
            Boot.appLog("WARNING: Unknown mirror type for file: " + filename);
        // Unhooked names log a warning and report 3.
        return (b == null) ? (byte) 3 : b.byteValue();
    }

    /**
     * With filter 0 every entry is listed; otherwise an entry is listed when its type shares a bit
     * with the filter, e.g. filter 2 keeps type 3 (3&2=2) and type 2, but drops type 1.
     */
    public String getFileList(byte nMirrorTypeFilter) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; m_settings != null && i < m_settings.length; i++) {
            byte nItemMirrorType = (byte) 0;
            // Skipping the lookup for filter 0 leaves the item type at 0, which the test below
            // always accepts, and avoids a warning per unhooked file.
            if (nMirrorTypeFilter != 0)
                nItemMirrorType = getMirrorType(m_settings[i].filename);
            if (nItemMirrorType == 0 || (nItemMirrorType
                    & nMirrorTypeFilter) != 0) {
                // Produces lines such as n=cfg/a.ini, v=4 and c=1234 separated by tabs and ended
                // by CRLF, the same format parseSettings reads.
                sb.append("n=" + m_settings[i].filename + "\t");
                sb.append("v=" + m_settings[i].nVersion + "\t");
                sb.append("c=" + m_settings[i].nCRC + "\r\n");
            }
        }
        return sb.toString();
    }

    /*
	 * Applies a change to the local copy of a config file.
	 *
	 * @param Specification for the updated file. If its version number is > 0 it must equal the current version; otherwise the file starts at version 1.
	 * @return null on failure, the spec with its new version and checksum on success.
	 */
    public FileChangeSpec checkAndApplyFileChange(FileChangeSpec fileSpec) {
        synchronized (SETTINGS_LOCK) {
            // check verison number
            if (fileSpec.nNewVer > 0) {
                // getFileVersion gives -1 for an unknown file, so a positive version is accepted
                // only for a tracked file whose stored version equals it, e.g. stored 4 and spec 4
                // gives 5, while spec 3 gives null.
                int nVer = getFileVersion(fileSpec.mirrorFilename);
                if (nVer != fileSpec.nNewVer)
                    return null;

                // update version number
                fileSpec.nNewVer = nVer + 1;
            } else
                fileSpec.nNewVer = 1;

            // update to db
            int nCRC = applyUpdateSpec(fileSpec, false);
            // applyUpdateSpec is called without a CRC check, so 0 here means the spec was rejected
            // or the path fell outside the storage directory.
            if (nCRC != 0) {
                fileSpec.nNewCRC = nCRC;
                // send non-update and update changes to other servers.
                if (INI.isMirrorThisServerMaster())
                    SharedConfigPoke.addFile(fileSpec);

                // The returned spec carries the version and CRC now stored locally; on a master
                // the same object was also queued for the other servers.
                return fileSpec;
            }
        }
        return null;
    }

    public int getFileVersion(String filename) {
        // Linear scan of m_settings; -1 means the name is not tracked.
        for (int i = 0; m_settings != null && i < m_settings.length; i++) {
            if (filename.equals(m_settings[i].filename))
                return m_settings[i].nVersion;
        }
        return -1;
    }

    public int getFileCRC(String filename) {
        // Same scan as getFileVersion; -1 means not tracked, which no stored CRC parsed from the
        // file can equal since parseSettings rejects only 0.
        for (int i = 0; m_settings != null && i < m_settings.length; i++) {
            if (filename.equals(m_settings[i].filename))
                return m_settings[i].nCRC;
        }
        return -1;
    }

    public void pokeUpdateThread() {
        // A freshly started thread runs a full pass before waiting, so the notify matters only to
        // a thread already parked in its five-minute wait.
        startUpdateThread();
        synchronized (m_tUpdateLock) {
            m_tUpdateLock.notify();
        }
    }

    public void startUpdateThread() {
        // Checked outside the lock; while the ban lasts no thread is created, and pokeUpdateThread
        // only notifies one that already exists.
        if (m_lBanUpdateThreadStartUntil < System.currentTimeMillis()) {
            synchronized (m_tUpdateStartLock) {
                // Only one thread at a time: a new one starts only after run's finally or
                // stopUpdateThread cleared the field.
                if (m_tUpdate == null) {
                    m_bRunUpdate = true;
                    m_bUpdateFirstRunComplete = false;
                    m_tUpdate = new Thread(this, "MCS-SharedConfigUpdate");
                    m_tUpdate.start();
                }
            }
        }
    }

    public void stopUpdateThread() {
        // TODO: make sure this works!
        // if a process is waiting on m_tUpdateLock.wait(), is an interrupt actually received and, if the process has another wait afterwards (not in the same synchronised block), then would interrupting before that block catch an InterruptedException?

        // close thread, (hopefully, gracefully)
        synchronized (m_tUpdateStartLock) {
            // The thread sees the cleared flag only when its current pass or wait ends, so the
            // first join may time out; the interrupt then breaks its wait, and stopping can block
            // for up to about 35 seconds in total.
            if (m_tUpdate != null) {
                m_bRunUpdate = false;
                try {
                    m_tUpdate.join(5000);
                } catch (Exception e) {
                }
                // run's finally nulls the field when the thread has exited, so the interrupt is
                // attempted only when the thread is still registered.
                if (m_tUpdate != null) {
                    try {
                        m_tUpdate.interrupt();
                    } catch (Exception e) {
                    }
                    try {
                        m_tUpdate.join(30000);
                    } catch (Exception e) {
                    }
                }
                m_tUpdate = null;
            }
        }
    }

    public boolean isUpdateThreadFirstRunComplete() {
        // Set after each pass, so true means at least one pass has finished since the last start,
        // which resets it to false.
        return m_bUpdateFirstRunComplete;
    }

    public void setUpdateThreadBannedUntil(long lTime) {
        // Absolute time in milliseconds; a value in the past lifts the ban.
        m_lBanUpdateThreadStartUntil = lTime;
    }

    /*
	 * This updates the SharedConfigSetting entry and returns the modified entry if the crc has changed.
	 */
    private SharedConfigSettings doVerifyCRCsAndUpdateOne(SharedConfigSettings s) {
        // Stays -1 when the file cannot be read or checksummed, so a missing file counts as
        // changed unless its stored CRC is already -1.
        int nCrc = -1;
        try {
            nCrc = FileSynchroniser.calculateChecksum((
                    new String(
                            IO.readFileChannel(toLocalFile(s.filename)
                                    .toString()))).toCharArray());
        } catch (Throwable t) {
        }
        // The entry is changed in place and the same object is returned, so any other holder of it
        // sees the new CRC; the result of doUpdateFile is ignored.
        if (nCrc != s.nCRC) {
            s.nCRC = nCrc;
            SharedConfigSettings modifiedConfig = s;

            // slave server?
            if (!INI.isMirrorThisServerMaster() && INI.isMirrorActive()) {
                // update from master
                doUpdateFile(s);
            }
            return modifiedConfig;
        }
        return null;
    }

    /*
	 * Work out checksum value for m_settings entries and update if required.
	 * @param file name to work out crcs on. Specifically NOT in mirrorfilename format.
	 */
    public long doVerifyCRCsAndUpdate(String localFilename) {
        // With null every entry is checked; otherwise only the entry found in m_htSCS under the
        // file's mirror name; the return value is the milliseconds spent on the checks.
        long lTotalTime = 0;
        long lStartTime = 0;
        if (localFilename == null) {
            for (int i = 0; m_settings != null && i < m_settings.length; i++) {
                lStartTime = System.currentTimeMillis();
                SharedConfigSettings modifiedConfig = doVerifyCRCsAndUpdateOne(
                        m_settings[i]);
                if (modifiedConfig != null) {
                    m_settings[i] = modifiedConfig;
                    m_htSCS.put(modifiedConfig.filename, modifiedConfig);
                }
                lTotalTime += (System.currentTimeMillis() - lStartTime);
            }
        } else {

            // convert to mirror filename
            String mirrorFilename = toMirrorFilename(new File(localFilename));
            if(m_htSCS != null) {
                SharedConfigSettings configSETTINGS = (SharedConfigSettings)m_htSCS.get(mirrorFilename);

                if (configSETTINGS != null) {
                    lStartTime = System.currentTimeMillis();
                    SharedConfigSettings modifiedConfig = doVerifyCRCsAndUpdateOne(configSETTINGS);
                    if (modifiedConfig != null) {
                        // In this branch only the map entry is written back; m_settings is not
                        // searched.
                        m_htSCS.put(modifiedConfig.filename, modifiedConfig);
                    }
                    lTotalTime += (System.currentTimeMillis() - lStartTime);
                }
            }
        }

        // Only an active master persists the recomputed CRCs; a slave's database is written by the
        // update path instead.
        if (INI.isMirrorThisServerMaster() && INI.isMirrorActive()) {
            save();
        }


        return lTotalTime;
    }

    /*
	 * Work out checksum value based on the contents of all the config files in the hooks. Assume that if a file is named the same as another in the hooks, then the fd hooks are the same.
	 */
    public void updateSettingsFromHooks() {
        // Holds mirror names already handled, so a file hooked by several callbacks is checksummed
        // once.
        Vector vFilesDone = new Vector();
        for (int i = 0; m_hooks != null && i < m_nHooks; i++) {
            String mirrorName = (m_hooks[i] == null) ? null :
                    toMirrorFilename(m_hooks[i].localFile);
            if (mirrorName != null && !vFilesDone.contains(mirrorName)) {
                vFilesDone.addElement(mirrorName);
                Object[] oFullFile = Util.readFullUTFFile(m_hooks[i].localFile);
                int nCrc = (oFullFile == null || oFullFile.length < 1
                        || oFullFile[0] == null) ? 0 :
                        FileSynchroniser.calculateChecksum(
                                ((String) oFullFile[0]).toCharArray());
                // The version is kept at least 1 so parseSettings keeps the entry after a reload:
                // unknown (-1) and 0 both become 1, while 5 stays 5.
                updateLocalDatabase(mirrorName, nCrc, Math.max(1, getFileVersion(mirrorName)));
            }
        }
    }

    /*
	 * @return false on failure to update the file. true on success or no change.
	 */
    private boolean doUpdateFile(SharedConfigSettings updateSetting) {
        /* Consult the master to check for updates on this file. It replies with a status line:
		 * - "ok" or "touch". Nothing to do.
		 * - "update". Followed by change specs, which are applied in turn.
		 *
		 * If a change spec cannot be applied, the request is repeated once asking for all
		 * changes (sinceversion=-1).
		 */
        DataInputStream din = null;
        // Once set, requests use sinceversion=-1 and any further failed spec makes the method
        // return false.
        boolean bHasRetriedSinglePatchFile = false;
        while (true) {
            boolean bRetry = false;
            try {
                try {
                    // Closes the stream of a previous round; any exception here, including when no
                    // stream exists yet, is ignored.
                    din.close();
                } catch (Exception e) {
                }
                // A request looks like
                // /mirror/getchanges?file=cfg%2Fa.ini&sinceversion=3&crc=1234, with the name
                // URL-encoded.
                URLConnection urlC = getMasterServerConnection(
                        "/mirror/getchanges?" + "file=" +
                                URLEncoder.encode(updateSetting.filename) +
                                "&" + "sinceversion=" +
                                (bHasRetriedSinglePatchFile ? -1 :
                                        updateSetting.nVersion) + "&" +
                                "crc=" + updateSetting.nCRC);
                urlC.setDoInput(true);
                din = new DataInputStream(urlC.getInputStream());
                // When the server sends no length this is -1, readToCRLF reads nothing, the status
                // is null and the method logs and returns false.
                int nContentLength = urlC.getContentLength();
                StringBuffer sbInfo = new StringBuffer();
                readToCRLF(din, nContentLength, sbInfo);
                KeyValueLine kvl = new KeyValueLine(sbInfo.toString(), ";");
                String status = kvl.get("status");
                if ("ok".equals(status) || "touch".equals(status)) {
                    // nothing to update
                    return true;
                } else if ("update".equals(status)) {
                    int nInt;
                    // read length-prefixed change specs until none are left.
                    while ((nInt = readInt(din)) > 0) {
                        // For a length of 100 the buffer holds 108 bytes: 104 bytes are read into
                        // positions 4 to 107, then positions 104 to 107 are copied to 0 to 3
                        // before parsing.
                        byte[] abPatchFile = new byte[nInt + 8];
                        Util.readFully(din, abPatchFile, 4, abPatchFile.length -
                                4);
                        // need to move contents of last 4 bytes to first 4 bytes.
                        for (int i = 0; i < 4; i++) {
                            abPatchFile[i] = abPatchFile[abPatchFile.length - 4 +
                                    i];
                        }
                        FileChangeSpec fcs = FileChangeSpec.toFileChangeSpec(
                                abPatchFile);
                        // The log shows only the first 10 characters with newlines shown as '/',
                        // or the whole text when it is shorter or null.
                        String sDispChanges =
                                ((fcs.changes != null) && (fcs.changes.length() >= 10)) ?
                                        fcs.changes.substring(0, 10).replace(
                                                '\n', '/') : fcs.changes;
                        Boot.appLog("Mirror: file=" + updateSetting.filename +
                                ", spec=" + sDispChanges + ", crc=" + fcs.nNewCRC);
                        // apply the update.
                        int nCRC = applyUpdateSpec(fcs, true);
                        // check the updated crc and crc from get spec
                        if (nCRC == 0) {
                            // The first failure breaks out with bRetry set, so the outer loop
                            // repeats the whole request from version -1; a second failure gives
                            // up.
                            if (!bHasRetriedSinglePatchFile) {
                                bHasRetriedSinglePatchFile = true;
                                bRetry = true;
                                Boot.appLog(
                                        "Shared Config: Attempt to update local file failed using update spec. (file=" +
                                                updateSetting.filename +
                                                ", current version=" +
                                                updateSetting.nVersion +
                                                ", current crc=" +
                                                updateSetting.nCRC + ", new spec=" +
                                                Util.truncateString(fcs.changes, 512));
                                break;
                            } else {
                                Boot.appLog(
                                        "Shared Config: Could not update local file " +
                                                updateSetting.filename +
                                                " (current version=" +
                                                updateSetting.nVersion +
                                                ", current crc=" +
                                                updateSetting.nCRC + ", new spec=" +
                                                Util.truncateString(fcs.changes, 512));
                                return false;
                            }
                        }
                    }
                    // Every spec applied, so the file is current.
                    if (!bRetry) {
                        return true;
                    }
                } else {
                    // get here if not ok or update or touch
                    Boot.appLog("Shared Config: problem updating, status=" +
                            status + " file=" + updateSetting.filename);
                    return false;
                }
            } catch (Exception e) {
                // Any exception, including a missing master or a failed connection, ends the
                // attempt with false and no retry.
                Boot.appLog("Shared Config: Update failed for local file " +
                        updateSetting.filename + " (error=" + e + ")");
                return false;
            } finally {
                try {
                    din.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Turns end of stream into -1 so the spec loop in doUpdateFile ends cleanly.
     */
    private static int readInt(DataInputStream din) throws IOException {
        try {
            return din.readInt();
        } catch (EOFException e) {
            return -1;
        }
    }

    /*
	 * @return the checksum of the applied update.
	 *         0 if unsuccessful update for some reason.
	 */
    public int applyUpdateSpec(FileChangeSpec fcs, boolean bCheckCRC) {
        // Rejects a null spec, a negative version, or, when checking, an expected CRC of 0.
        if (fcs == null || fcs.nNewVer < 0 || (fcs.nNewCRC == 0 && bCheckCRC))
            return 0;

        Boot.appLog(
                "Mirror: apply update spec: file=" + fcs.mirrorFilename +
                        ", checkcrc=" + bCheckCRC + ", newcrc=" +
                        fcs.nNewCRC + ", newver=" + fcs.nNewVer);

        File f = toLocalFile(fcs.mirrorFilename);
        // After normalisation the target must lie under the storage directory; a mirror name like
        // ../x resolves outside it and 0 is returned.
        if (!f.getAbsoluteFile().toPath().normalize().startsWith(
                Boot.storageDir().getAbsoluteFile().toPath().normalize()))
            return 0;
        String sNewFileData = null;
        String[] arrUpdateSpec = null;
        // A complete spec replaces the contents; otherwise the change lines are applied to the
        // current text, or to empty text when the file does not exist.
        if (fcs.bComplete) {
            // use whole of update text.
            sNewFileData = fcs.changes;
        } else {
            // open file and apply update spec.
            StringTokenizer st = new StringTokenizer(fcs.changes, "\r\n");
            arrUpdateSpec = new String[st.countTokens()];
            for (int i = 0;
                 i < arrUpdateSpec.length && st.hasMoreTokens(); i++) {
                arrUpdateSpec[i] = st.nextToken();
            }
            sNewFileData = FileSynchroniser.applyChanges(
                    (f.exists()) ?
                            new String(IO.readFile(f.toString()))
                            : "", arrUpdateSpec);
        }

        int nNewCRC = FileSynchroniser.calculateChecksum(
                sNewFileData.toCharArray());
        // A mismatch leaves the file unwritten and the database unchanged.
        if (bCheckCRC && fcs.nNewCRC != nNewCRC) {
            Boot.appLog("Mirror: cannot update file " + fcs.mirrorFilename +
                    " - crcs do not match (should be " + fcs.nNewCRC +
                    ", is " + nNewCRC);
            return 0;
        }
        Boot.appLog("Mirror: updating local file " + f + " with " +
                sNewFileData.length() + " bytes");
        // write file
        IO.writeFile(f.toString(), sNewFileData.getBytes());
        Boot.appLog(
                "Mirror: local file " + f + " has length " + f.length() +
                        " bytes");
        // The name is recomputed from f, so the database key follows toMirrorFilename rather than
        // the name as sent.
        String mirrorName = toMirrorFilename(f);

        // update msp file database
        updateLocalDatabase(mirrorName, nNewCRC, fcs.nNewVer);

        // update mirror db file (only when changes, not the complete file, were given)
        if (arrUpdateSpec != null) {
            FileVersionDatabase.addToDatabase(fcs);
        }

        Boot.appLog("Mirror: update database for file " + f);

        // update any file mirrors
        for (int i = 0; m_hooks != null && i < m_nHooks; i++) {
            // Every hook on this mirror name is notified, so a file hooked by several callbacks
            // triggers all of them.
            if (m_hooks[i].mirrorFilename.equals(mirrorName)) {
                m_hooks[i].callback.updateConfig();
            }
        }

        // A nonzero CRC tells callers the update succeeded.
        return nNewCRC;
    }

    /**
     * Every entry with a matching name is replaced by a fresh object and saved; with no match the
     * array grows by one and the whole array is put back into m_htSCS before saving.
     */
    private void updateLocalDatabase(String filename, int nCrc, int nVer) {
        synchronized (SETTINGS_LOCK) {
            boolean bUpdated = false;
            // Find this file (if possible)
            SharedConfigSettings s = new SharedConfigSettings();
            s.filename = filename;
            s.nCRC = nCrc;
            s.nVersion = nVer;
            for (int i = 0; m_settings != null && i < m_settings.length; i++) {
                if (m_settings[i].filename.equals(filename)) {
                    m_settings[i] = s;
                    bUpdated = true;
                    Boot.appLog(
                            "Shared config: Updated file in database: file=" +
                                    filename + ", ver=" + nVer + ", crc=" +
                                    nCrc);

                    //update the shared db
                    m_htSCS.put(filename, s);
                    save();
                }
            }
            // if !updated, then create a new entry.
            if (!bUpdated) {
                // Grows by exactly one, e.g. 3 entries become 4 with the new file last.
                SharedConfigSettings[] tmp =
                        new SharedConfigSettings[((m_settings == null) ?
                                0 : m_settings.length) + 1];
                if (m_settings != null) {
                    System.arraycopy(
                            m_settings, 0, tmp, 0, m_settings.length);
                }

                tmp[tmp.length - 1] = s;
                m_settings = tmp;

                //add the settins to the shared db
                for (int i = 0; m_settings != null && i < m_settings.length;
                     i++) {
                    m_htSCS.put(tmp[i].filename, tmp[i]);
                }

                Boot.appLog(
                        "Shared config: Added new file to database: file=" +
                                filename + ", ver=" + nVer + ", crc=" + nCrc);

                save();
            }
        }
    }

    /**
     * Searches m_settings, not m_htSCS, so entries only placed in the map are not found.
     */
    private SharedConfigSettings getSettings(String mirrorFilename) {
        for (int i = 0; m_settings != null && i < m_settings.length; i++) {
            if (m_settings[i].filename.equals(mirrorFilename)) {
                return m_settings[i];
            }
        }
        return null;
    }

    /**
     * Joins parent names with '/' until the storage directory is reached, e.g. <storage>/cfg/a.ini
     * gives "cfg/a.ini"; the stop test uses File.equals, which compares paths as written rather
     * than canonical ones.
     */
    static String toMirrorFilename(File actualFile) {
        File storageDir = Boot.storageDir();
        String s = actualFile.getName();
        File f = actualFile;
        while ((f = f.getParentFile()) != null && !f.equals(storageDir)) {
            s = f.getName() + "/" + s;
        }
        return s;
    }

    /**
     * Inverse of toMirrorFilename: resolves a mirror name under the storage directory.
     */
    public static File toLocalFile(String mirrorFile) {
        return new File(Boot.storageDir(), mirrorFile);
    }

    public static URLConnection getMasterServerConnection(
            String urlSuffix) throws IOException {
        Machines machines = Boot.getMachines();
        // A missing machine list, master or address all end in the IOException below.
        Machine m = (machines == null) ? null : machines.getMasterMachine();
        String sAddr = (m == null) ? null : m.getAddress();
        if (sAddr == null)
            throw new IOException(
                    "Cannot connect to master server: Configuration specifies no master");

        URL url = new URL(
                "http://" + sAddr + "/myspeed" + urlSuffix);
        // openConnection does not connect yet; the connection is made when the caller first uses a
        // stream.
        URLConnection urlC = url.openConnection();

        return urlC;
    }

    /**
     * Returns null on success or when skipped, "update" when the master replied with a patch, and
     * "error:" plus a message on failure.
     */
    public String postUpdate(File localFile, String sNewVal, short type) {
        String mirrorName =
                SharedConfig.toMirrorFilename(localFile);
        byte nMirrorType = getMirrorType(mirrorName);
        // Skipped when mirroring is off or the file's type shares no bit with this server's; type
        // 0 always passes, and an unknown file reports 3.
        if (!INI.isMirrorActive() || (nMirrorType != 0 &&
                (nMirrorType & INI.getMirrorType()) == 0)) {
            // don't bother as mirror stuff is for something else.

        } else {
            byte[] abExistingVal = IO.readFile(localFile.toString());
            // A null diff (unreadable file) forces a complete spec; an empty diff means no change,
            // and the method returns null without doing anything.
            String[] update = (abExistingVal == null) ? null :
                    FileSynchroniser.getChanges(new String(abExistingVal),
                            sNewVal);
            if (update == null || update.length > 0) {
                SharedConfigSettings s = getSettings(mirrorName);
                // An untracked file starts at version 0, which makes the spec complete.
                if (s == null) {
                    s = new SharedConfigSettings();
                    s.filename = mirrorName;
                    s.nCRC = 0;
                    s.nVersion = 0;
                }

                int nNewCRC = FileSynchroniser.calculateChecksum(
                        sNewVal.toCharArray());

                FileChangeSpec spec = new FileChangeSpec();
                // E.g. version 4 with a diff gives an incremental spec carrying 4, and 5 becomes
                // the local version unless the master assigns another.
                spec.bComplete = (s.nVersion <= 0) || (update == null);
                spec.mirrorFilename = mirrorName;
                // The spec carries the current version; checkAndApplyFileChange accepts a positive
                // one only if it equals the stored version and treats 0 as a new file.
                spec.nNewVer = s.nVersion;
                spec.nNewCRC = nNewCRC;
                spec.nType = type;
                spec.changes = (spec.bComplete) ? sNewVal :
                        Util.stringArrayToString(update, "\r\n");
                int nNewVer = s.nVersion + 1;
                if (!INI.isMirrorThisServerMaster()) {
                    // send the changes to the server and they should respond with the version.
                    OutputStream os = null;
                    InputStream is = null;
                    try {
                        URLConnection urlC =
                                getMasterServerConnection(
                                        "/mirror/postchanges");
                        urlC.setDoOutput(true);
                        urlC.setDoInput(true);
                        os = urlC.getOutputStream();
                        byte[] abChanges = FileChangeSpec.toBytes(spec);
                        os.write(abChanges);
                        os.flush();
                        // The request body must be finished before the response is read.
                        os.close();
                        is = urlC.getInputStream();
                        int nContentLength = urlC.getContentLength();
                        StringBuffer sbInfo = new StringBuffer();
                        // nReadSoFar counts the status line bytes, so the rest of the content
                        // length is the patch read below.
                        int nReadSoFar = readToCRLF(is, nContentLength,
                                sbInfo);
                        KeyValueLine kvl = new KeyValueLine(
                                sbInfo.toString(), ";");
                        String sStatus = kvl.get("status", "error").trim()
                                .toLowerCase();
                        if (sStatus.equals("ok")) {
                            // take the version assigned by the master.
                            nNewVer = (int) kvl.get("newver",
                                    s.nVersion + 1);
                        } else if (sStatus.equals("update")) {
                            // read the update and return.
                            byte[] abPatchFile = new byte[
                                    nContentLength - nReadSoFar];
                            Util.readFully(is, abPatchFile);
                            // The patch is CRC-checked; if it fails, a full pull through
                            // doUpdateFile is tried, and "update" is returned either way without
                            // the database update below.
                            if (applyUpdateSpec(
                                    FileChangeSpec.toFileChangeSpec(
                                            abPatchFile), true) == 0) {
                                // problem applying update, request full update.
                                doUpdateFile(s);
                            }
                            return "update";
                        } else {
                            // error
                            return "error:" + kvl.get("error",
                                    "An unknown error occurred (status=" +
                                            sStatus + ")");
                        }
                    } catch (SocketException se) {
                        Boot.appLog(
                                "Mirror Error: Cannot connect to master server (" +
                                        se + ")");
                        return "error:Cannot connect to master server";
                    } catch (Exception e) {
                        Boot.appLog(
                                "Mirror Error: Error posting config " + e);
                        return "error:An unexpected error occurred (" + e +
                                ")";
                    } finally {
                        try {
                            os.close();
                        } catch (Exception e) {
                        }
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                }

                // update the file db
                updateLocalDatabase(mirrorName, nNewCRC, nNewVer);

                // push to all connected mirrors
                if (INI.isMirrorThisServerMaster()) {
                    // The queued spec carries the version just stored, not the one it was built
                    // with.
                    spec.nNewVer = nNewVer;
                    SharedConfigPoke.addFile(spec);
                }
            }
        }
        return null;
    }

    /*
	 * Assumption: entries must be unique.
	 */
    private static SharedConfigSettings[] parseSettings(String sSettings) {
        Vector vSettings = new Vector();
        StringTokenizer st = new StringTokenizer(
                (sSettings == null) ? "" : sSettings, "\r\n");
        while (st.hasMoreTokens()) {
            KeyValueLine kvl = new KeyValueLine(st.nextToken(), "\t");
            SharedConfigSettings s = new SharedConfigSettings();
            s.filename = kvl.get("n");
            s.nVersion = Util.parseInt(kvl.get("v"), 0);
            s.nCRC = Util.parseInt(kvl.get("c"), 0);
            if (s.filename != null && s.nVersion > 0 && s.nCRC != 0) {
                m_htSCS.put(kvl.get("n"), s);
                vSettings.addElement(s);
            }
        }
        return (SharedConfigSettings[]) Util.renderVector(vSettings,
                SharedConfigSettings.class);
    }

    /**
     * Fetches the master's list for this server's mirror type, rejoins its lines with CRLF and
     * compares it with the local record; errors are logged and the next pass tries again.
     */
    private void doUpdateFiles() {
        BufferedReader br = null;
        try {
            URLConnection urlC =
                    getMasterServerConnection(
                            "/mirror/filelist?type=" + INI.getMirrorType());
            urlC.setDoInput(true);
            br = new BufferedReader(
                    new InputStreamReader(urlC.getInputStream()));
            StringBuffer sbAll = new StringBuffer();
            String sLine = null;
            while ((sLine = br.readLine()) != null) {
                sbAll.append(sLine + "\r\n");
            }
            br.close();
            br = null;
            doUpdateThreadCompareAndUpdate(sbAll.toString());
        } catch (Exception e) {
            Boot.appLog(
                    "Mirror: Cannot connect to master server to download the file list. Error=" +
                            e);
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each pass pulls changed files, then runs the shared database update when bit 2 of the mirror
     * type is set, marks the first run complete and waits; the loop ends when mirroring is off or
     * the flag is cleared.
     */
    public void run() {
        try {

            SharedDatabase sharedDb = new SharedDatabase();
            while (INI.isMirrorActive() && m_bRunUpdate) {
                int mirrorType = INI.getMirrorType();

                doUpdateFiles();

                // do the shared database updates (mirror type bit 2)
                if ((mirrorType & 2) != 0) {
                    sharedDb.updateDatabase();
                }

                m_bUpdateFirstRunComplete = true;

                // now wait (5 mins, or until a poke)
                synchronized (m_tUpdateLock) {
                    try {
                        // 5*60*1000 = 300000 ms; a notify from pokeUpdateThread or an interrupt
                        // from stopUpdateThread ends the wait early.
                        m_tUpdateLock.wait(5 * 60 * 1000);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        } catch (Exception e) {
            Boot.appLog("SharedConfig.run exception:" + e.getMessage());
        } finally {
            // Clearing the field lets startUpdateThread create a new thread later.
            m_tUpdate = null;
        }
    }

    /**
     * Holds SETTINGS_LOCK across all network fetches, so other users of the lock wait until the
     * comparison finishes; the nested database updates take the same lock again.
     */
    private void doUpdateThreadCompareAndUpdate(String sUpdateData) {
        synchronized (SETTINGS_LOCK) {
            // now update the file
            SharedConfigSettings[] updateSettings = parseSettings(sUpdateData);
            // Clearing m_bRunUpdate stops the scan after the current file and also skips the save
            // below.
            for (int i = 0; i < updateSettings.length && m_bRunUpdate; i++) {
                // find filename entry in local file (if possible)
                int nLocalSetting = -1;
                for (int j = 0;
                     m_settings != null && j < m_settings.length; j++) {
                    if (m_settings[j].filename.equals(
                            updateSettings[i].filename)) {
                        nLocalSetting = j;
                        break;
                    }
                }
                if (nLocalSetting == -1 || m_settings[
                        nLocalSetting].nVersion !=
                        updateSettings[i].nVersion || m_settings[
                        nLocalSetting].nCRC != updateSettings[i].nCRC) {
                    // unknown file, or version or crc differs, so fetch the changes.
                    SharedConfigSettings s =
                            new SharedConfigSettings();
                    s.filename = updateSettings[i].filename;
                    // An unknown file is requested from version 0 with CRC 0, so the master sends
                    // it from the start.
                    s.nCRC = (nLocalSetting == -1) ? 0 :
                            m_settings[nLocalSetting].nCRC;
                    s.nVersion = (nLocalSetting == -1) ? 0 :
                            m_settings[nLocalSetting].nVersion;
                    // The placeholder goes into the map only; m_settings gains the file when
                    // applyUpdateSpec stores the result.
                    m_htSCS.put(updateSettings[i].filename, s);

                    doUpdateFile(s);
                }
            }
            if (m_bRunUpdate) {
                save();
            }
        }
    }

    /*
	 * @param in The input stream to read a line from.
	 * @param nLength The maximum number of bytes to read.
	 * @param sb The stringbuffer to copy the line (without the CRLF) to.
	 * @return the no. of bytes read so far.
	 */
    private static int readToCRLF(InputStream in, int nLength,
                                  StringBuffer sb)
            throws IOException {
        // Reads at most nLength bytes one at a time and stops after CRLF; e.g. the bytes a, CR, b,
        // CR, LF give "a\rb" and a count of 5, since a lone CR is kept.
        char cPrev = 0;
        int nReadSoFar = 0;
        while (nReadSoFar < nLength) {
            char cBuff = (char) in.read();
            nReadSoFar++;
            if (cPrev == '\r' && cBuff == '\n') {
                break;
            }
            // a CR not followed by LF is kept
            if (cPrev == '\r') {
                sb.append(cPrev);
            }
            if (cBuff != '\r') {
                sb.append(cBuff);
            }
            cPrev = cBuff;
        }
        return nReadSoFar;
    }
}

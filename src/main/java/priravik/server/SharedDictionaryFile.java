package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Dictionary of integer keys to string values, stored as key=value lines
 * in a shared config file.
 */
public class SharedDictionaryFile extends ISharedConfig {
    private File m_file;

    private Hashtable m_entries;
    private int m_nNextKey = 1;

    private static int MAXLENGTH = 200;

    public SharedDictionaryFile() {
    }

    protected String getFileName() {
        return m_file.toString();
    }

    public SharedDictionaryFile(byte fileType, File file) {
        //try to read the existing file
        setFilename(file);

        //once it's done and good, hook file changes
        Boot.getSharedConfig().addHook(this.m_file, this, fileType);
    }

    private void setFilename(File file) {
        //try to read the existing file
        m_file = file;
        load();
    }

    public void shutdown() {
        Boot.getSharedConfig().deleteHook(m_file, this);
    }


    public ISharedConfig doClone() {
        ISharedConfig clone = super.doClone();
        if (clone != null) ((SharedDictionaryFile) clone).setFilename(m_file);
        return clone;
    }

    public SharedDictionaryFile getSavable() {
        return (SharedDictionaryFile) doClone();
    }

    //we're looking for key=value entry pairs...
    private void load() {
        int nMaxKey = 0;
        BufferedReader br = null;
        String line;
        Hashtable htTemp = new Hashtable();
        boolean encode = false;

        try {
            br = new BufferedReader(new FileReader(m_file));
            //read the file
            boolean bFirst = true;
            while ((line = br.readLine()) != null) {
                if (bFirst && line.startsWith("encode")) {
                    encode = true;
                    continue;
                } else bFirst = false;

                int idx = line.indexOf('=');
                int key = -1;

                try {
                    key = Integer.parseInt(line.substring(0, idx));
                } catch (Exception e) {
                }

                String sValue = encode ? URLDecoder.decode(line.substring(idx + 1)) : line.substring(idx + 1);
                if (sValue.length() > MAXLENGTH) {
                    //exceeds maximum length set, WARN
                    Boot.appLog("SharedDictionaryFile " + m_file.toString() + " key " + key + " length " + sValue.length() + " exceeded " + MAXLENGTH);
                } else {
                    //check key and value are non-zero length
                    if (key >= 0 && sValue.length() > 0)
                        htTemp.put("" + key, sValue);
                }

                //set the next key value
                nMaxKey = Math.max(nMaxKey, key);
            }

            //set the actual hashtable if all done, now that it's loaded with data
            m_nNextKey = nMaxKey + 1;
            m_entries = htTemp;
        } catch (FileNotFoundException fnfe) {
            Boot.appLog("SharedDictionaryFile " + this.m_file.toString() + " not present");
            //no file, maybe it's new? just set to empty
            m_entries = new Hashtable();
        } catch (Exception e) {
            Boot.appLog("SharedDictionaryFile.load exception:" + e.getMessage());
            if (m_entries == null) m_entries = new Hashtable();//set to blank because we never finished
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
        }
    }

    //this is how other people must look up a key
    public int getKeyFor(String s) {
        //search through the hashtable
        Enumeration e = m_entries.keys();
        while (e.hasMoreElements()) {
            String sKey = (String) e.nextElement();
            String sValue = (String) m_entries.get(sKey);
            if (sValue.equals(s)) {
                try {
                    return Integer.parseInt(sKey);
                }
                catch (Exception ex) {
                    return -1;
                }
            }
        }
        return -1;
    }

    //this is how other people must add an entry
    public int addEntry(String s) {
        int key = m_nNextKey++;
        m_entries.put("" + key, s.length() > MAXLENGTH ? s.substring(0, MAXLENGTH) : s);
        return key;
    }

    //this is how other people can retrieve a value
    public String getValue(int key) {
        return (String) m_entries.get("" + key);
    }

    protected String doSave() {
        String result = null;

        StringBuffer sb = new StringBuffer();
        sb.append("encode\n");
        Enumeration en = m_entries.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            sb.append(key).append('=').append(URLEncoder.encode((String) m_entries.get(key))).append('\n');
        }

        //do a FULL save, overwrite whatever was in the file
        FileWriter fw = null;
        try {
            String s = sb.toString();
            result = Boot.getSharedConfig().postUpdate(m_file, s, FileChangeSpec.TYPE_ASCII);
            if (result == null) {
                fw = new FileWriter(m_file);
                fw.write(s);
            }
        } catch (Exception e) {
            Boot.appLog("SharedDictionaryFile.doSave exception:" + e.getMessage());
            result = "error:" + e;
        } finally {
            try {
                fw.close();
            } catch (Exception e) {
            }
        }

        return result;
    }


    public boolean updateConfig() {
        this.load();
        return true;
    }
}

package priravik.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * when the file list is changed by this server (it's the master server)
 * then poke it onto the mirrors
 */
public class SharedConfigPoke implements Runnable {
    private static SharedConfigPoke g_configPoke = new SharedConfigPoke();

    private Thread m_thread;
    private Vector m_files;
    private Object m_filesLock = new Object();

    public static void addFile(FileChangeSpec spec) {
        g_configPoke.doAddFile(spec);
    }

    public static void addDatabase() {
        g_configPoke.doAddDatabase(Boot.getDatabase().getVersionFile().getLatestVersion());
    }

    private SharedConfigPoke() {
        m_files = new Vector();
    }

    private void doAddFile(FileChangeSpec spec) {
        if (INI.isMirrorThisServerMaster() == false)
            return;

        synchronized (m_filesLock) {
            m_files.addElement(spec);

            if (m_thread == null) {
                m_thread = new Thread(this, "MCS-SharedConfigPoke");
                m_thread.start();
            }
        }
    }

    private void doAddDatabase(long version) {
        if (INI.isMirrorThisServerMaster() == false)
            return;

        synchronized (m_filesLock) {
            m_files.addElement(new Long(version));

            if (m_thread == null) {
                m_thread = new Thread(this, "MCS-SharedConfigPoke");
                m_thread.start();
            }
        }
    }

    private void doFile(FileChangeSpec spec) {
        Machines machines = Boot.getMachines();
        Machine[] machine = machines == null ? null : machines.getMachines();
        SharedConfig sharedConfig = Boot.getSharedConfig();

        for (int i = 0; machine != null && i < machine.length; i++) {
            String machineAddress = machine[i].getAddress();
            byte mirrorType = sharedConfig == null ? 0 : sharedConfig.getMirrorType(spec.mirrorFilename);

            //ping the machine (if set to mirror)
            if (machineAddress != null && (mirrorType == 0 || (machine[i].getMirrorType() & mirrorType) != 0)) {
                doPostFile(machineAddress, spec);
            }
        }
    }

    private void doDatabase(long version) {
        Machines machines = Boot.getMachines();
        Machine[] machine = machines == null ? null : machines.getMachines();

        for (int i = 0; machine != null && i < machine.length; i++) {
            String machineAddress = machine[i].getAddress();

            //ping the machine (if set to mirror the database)
            if (machineAddress != null && (machine[i].getMirrorType() & 2) != 0) {
                if (machine[i].getId() == INI.getServerSerialNumber())
                    continue;//don't ping ourself
                doPostDatabase(machineAddress, version);
            }
        }
    }

    private static void doPostDatabase(String address, long recordVersion) {
        URLConnection urlc;
        BufferedReader reader = null;
        String line;

        try {
            // Open up a connection to the specified URL
            urlc = new URL("http://" + address + "/myspeed/mirror/pushdatabase?version=" + recordVersion).openConnection();

            urlc.setDoInput(true); // We are only reading

            // Read lines from the server
            reader = new BufferedReader(new InputStreamReader(urlc.getInputStream()));

            // Read and ignore the response
            while ((line = reader.readLine()) != null) {
                //do nothing
            }
        } catch (Exception e) {
            System.out.println("Error posting database change to server " + address + " (" + e + ")");
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    private static void doPostFile(String address, FileChangeSpec spec) {
        URLConnection urlc;
        OutputStream stream = null;
        BufferedReader reader = null;
        String line;

        try {
            // Open up a connection to the specified URL
            urlc = new URL("http://" + address + "/myspeed/mirror/pushfile").openConnection();

            urlc.setDoInput(true); // We are reading from the connection
            urlc.setDoOutput(true);// We are writing to the connection

            // Write to the connection
            stream = urlc.getOutputStream();
            stream.write(FileChangeSpec.toBytes(spec));
            stream.flush();
            stream.close();

            // Read lines from the server
            reader = new BufferedReader(new InputStreamReader(urlc.getInputStream()));

            // Read and ignore the response
            line = reader.readLine();
        } catch (Exception e) {
            System.out.println("Error posting change spec to server " + address + " (" + e + ")");
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }


    public void run() {
        try {
            while (m_files.size() > 0 && INI.isMirrorThisServerMaster()) {
                FileChangeSpec spec = null;
                long databaseRecordVersion = -1;

                //get the item at the beginning of the list
                synchronized (m_filesLock) {
                    Object o = m_files.elementAt(0);
                    if (o instanceof Long) {
                        databaseRecordVersion = ((Long) o).longValue();
                    } else if (o instanceof FileChangeSpec) {
                        spec = (FileChangeSpec) o;
                    }
                    m_files.removeElementAt(0);
                }

                //ping the list
                if (spec != null) doFile(spec);
                if (databaseRecordVersion > 0) doDatabase(databaseRecordVersion);
            }
        } finally {
            synchronized (m_filesLock) {
                m_thread = null;
                if (m_files.size() > 0 && INI.isMirrorThisServerMaster()) {
                    m_thread = new Thread(this, "MCS-SharedConfigPoke");
                    m_thread.start();
                }
            }
        }
    }
}

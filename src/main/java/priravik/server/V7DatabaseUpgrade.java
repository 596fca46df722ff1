package priravik.server;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * <P>Upgrade a version 7 database into the current database.</P>
 * <p>When done, the v7 database will be in ./db/myspeed.v7db.old.
 * </P>
 */
public class V7DatabaseUpgrade implements Runnable {
    private static final File V7DBFILE = new File(new File(Boot.exeDir(), "db"), "myspeed.db");
    private V7DatabaseUpgradeDialog m_dialog;
    private Thread m_tUpgrade;
    /**
     * Do database upgrade. If the database does not exist or has
     *  already been upgraded, this is a no-op.
     */
    public void doUpgrade() {
        if(V7DBFILE.exists()) {
            if(!Boot.isHeadless()) {
              m_dialog = new V7DatabaseUpgradeDialog();
            }
            m_tUpgrade = new Thread(this);
            m_tUpgrade.start();
            while(m_tUpgrade != null) {
              try { Thread.sleep(1000); } catch (Exception e) {}
            }
            if(m_dialog != null) {
              m_dialog.close();
            }
        }
    }
    public void run() {
        Boot.appLog("Found a version 7 database at "+V7DBFILE+" - upgrading, please wait...",true);
        Boot.appLog("If you do not wish to upgrade your old database, please shut down "+Boot.appName()+" and delete the 'db' and 'detail' directories.", true);
        RandomAccessFile raf = null;

        try {
            KeyValueLine kvl;
            long lCount = 0;
            long lTimeStart = System.currentTimeMillis();
            String ss;

            for(raf = new RandomAccessFile(V7DBFILE, "r"); (ss = raf.readLine()) != null; ) {
                StringTokenizer stk = new StringTokenizer(ss, "\t");
                V7DatabaseRecord dbr = new V7DatabaseRecord();
                
                // read tokens from file line into V7DatabaseRecord
                try {
                    while(stk.hasMoreTokens()) {
                    ss = stk.nextToken();
                    if(ss.length()>2 && ss.charAt(1) == '=') {
                        char cVal = ss.charAt(0);
                        if(cVal == 't') {dbr.lTime = Long.parseLong(ss.substring(2));}
                        else if(cVal == 'a') {dbr.ip = ss.substring(2);}
                        else if(cVal == 'd') {dbr.lDownload = Long.parseLong(ss.substring(2));}
                        else if(cVal == 'u') {dbr.lUpload = Long.parseLong(ss.substring(2));}
                        else if(cVal == 'q') {dbr.nQos = Integer.parseInt(ss.substring(2));}
                        else if(cVal == 'r') {dbr.nRtt = Integer.parseInt(ss.substring(2));}
                        else if(cVal == 'p') {dbr.nMaxPause = Integer.parseInt(ss.substring(2));}
                        else if(cVal == 'h') {dbr.host = ss.substring(2);}
                        else if(cVal == 'c') {dbr.cc = ss.substring(2);}
                        else if(cVal == 'v') {dbr.isp = ss.substring(2);}
                        else if(cVal == 'j') {dbr.jitter = (Float.valueOf(ss.substring(2))).floatValue();}
                        else if(cVal == 'l') {dbr.loss = (Float.valueOf(ss.substring(2))).floatValue();}
                        else if(cVal == 'm') {dbr.mos = (Float.valueOf(ss.substring(2))).floatValue();}
                        else if(cVal == 's') {dbr.sid = ss.substring(2);}
                        else if(cVal == 'I') {dbr.lRecordId = Long.parseLong(ss.substring(2));}
                    }
                }
            } catch (NumberFormatException nfe) {
                    Boot.appLog(" Skipping unreadable database line: "+nfe, true);
                    continue;
                }
                
                if(dbr.isValid()) {
                  V7TestDetail v7td = null;
                  { // read detail file, if exists
                    byte[] buff = readFile(detailFilename(dbr.lRecordId));
                    v7td = (buff == null? null : new V7TestDetail(buff));
                    if (v7td != null && !v7td.isOldDetailFormat()) {
                      dbr.speedMs = v7td.getSpeedMS();
                      dbr.speedBytes = v7td.getSpeedBytes();
                      dbr.voipJitter = v7td.getVoIPJitter();
                      dbr.voipLoss = v7td.getVoIPLoss();
                    }
                  }
                    Database indb = Boot.getDatabase();
                    // id of the last successfully written test, passed on to the following tests
                    long lTestId = 0, lWritten;

                    if ((kvl=dbr.getSpeedKVL(lTestId))!=null) {
                      lWritten = writeNewRecord(indb, dbr, dbr.lTime, kvl, dbr.hasSpeedDetail());
                      if (lWritten != 0) lTestId = lWritten;
                      setNumWritten(lCount++, lTimeStart);
                    }
                    if ((kvl=dbr.getVoIPKVL(lTestId))!=null) {
                      lWritten = writeNewRecord(indb, dbr, dbr.lTime+1, kvl, dbr.hasVoIPDetail());
                      if (lWritten != 0) lTestId = lWritten;
                      setNumWritten(lCount++, lTimeStart);
                    }
                    if ((kvl=dbr.getRouteKVL(lTestId))!=null) {
                      writeNewRecord(indb, dbr, dbr.lTime+2, kvl, dbr.hasRouteDetail());
                      setNumWritten(lCount++, lTimeStart);
                    }

                }
            }
            raf.close();
            
            // rename db/myspeed.db to db/myspeed.v7db.old
            File f = new File(V7DBFILE.getParent(), "myspeed.v7db.old");
            V7DBFILE.renameTo(f);
            
            Boot.appLog("Database upgrade completed successfully. Old database file is at "+f+" and can be safely removed.", true);
        } catch (Exception e) {                                 
            Boot.appLog("ERROR Upgrading database: "+e,true);
        } finally {
            try {raf.close();} catch (Exception e) {}
            m_tUpgrade = null;
        }
    }
    
    private void setNumWritten(long lNum, long lStart) {
        if(m_dialog != null && lNum % 10 == 0) {             
            m_dialog.setNumWritten(lNum);
        } else {
            if(lNum > 0 && ((lNum < 1000 && lNum % 100 == 0) || lNum % 1000 == 0)) {
                long lNow = System.currentTimeMillis(),
                     lTaken = lNow - lStart;
                Boot.appLog("Written "+lNum+" records in "+lTaken+"ms"+(lTaken > 0? (" (="+(lNum * 1000 / lTaken)+" rec/sec)") : ""), true);
            }
        }
    }
    
    private static long writeNewRecord(Database dbm, V7DatabaseRecord dbr, long itime, KeyValueLine kvl, boolean bDetail) {
      PluginTest pt =  PluginTest.fromNetString(itime, dbr.ip, kvl.get("testto", null), kvl, null, false);
      long[] labs = null;
      long lid = 0;
      if (pt == null) {
        Boot.appLog(" Upgrading MSSID #"+dbr.lRecordId+"/"+kvl.get("plugin")+" failed: could not create a plugin test for this record", true);
        lid = 0;
      } else if ((labs=pt.save(dbm, 0, -1, dbr.isp==null? "" : dbr.isp, dbr.host==null? "" : dbr.host, "[Server]", dbr.cc==null? "--" : dbr.cc)) == null || labs.length < 2) {
        Boot.appLog(" Upgrading MSSID #"+dbr.lRecordId+"/"+kvl.get("plugin")+" failed: could not save record to master DB", true);
        lid = 0;
      } else {
        lid = labs[1];
        if (bDetail) {
          if (!saveDetailFile(dbm, labs[0], itime, kvl)) lid = 0;
        }
      }
      return lid;
    }
    
    private static boolean saveDetailFile(Database dbm, long testid, long itime, KeyValueLine kvl) {
      DetailFile df = dbm.getDetailFile(testid, 0);
      df.setDate(itime);
      for (Enumeration e = kvl.keys(); e.hasMoreElements(); ) {
        String skey = (String) e.nextElement();
        if (skey.startsWith("detail.") && skey.length()>7) {
          df.setKey(skey.substring(7), kvl.get(skey));
        }
      }
      df.save();
      return true;
    }
    
    private static File detailFilename(long lFileNum) {
        return new File(new File(new File(Boot.exeDir(), "detail"),
        				 (lFileNum - (lFileNum % 1000))+""), Long.toString(lFileNum));
    }
    private static byte[] readFile(File f) {
        RandomAccessFile raf = null;
        boolean bWorked = false;
        byte[] abData = null;
        
        try {
            raf = new RandomAccessFile(f, "r");
            abData = new byte[(int)raf.length()];
            bWorked = (abData.length == raf.read(abData));
        } catch (Exception e) {
        } finally {
            try {
                raf.close();
            } catch (Exception e) {}
        }
        return (bWorked? abData : null);
    }
}

/*
 * Manages a per-machine license key kept in an encrypted key file in the executable's folder, and
 * delegates trial-day counting to Trial. Each record holds the key, the drive serial, a timestamp
 * and a checksum, and getRawLicense accepts it only if all of these still match this machine and
 * the file's modification time. refreshKey maps the raw string to a K for this product and version
 * and caches the day counts for up to an hour, while set writes a new record and forces a reload.
 * A one-character raw value such as "2" or "7" is a status flag whose bits are read through
 * c(mask). q packs machine details into the query LiveUpdate sends.
 */
package com.pelvetro.lm;

import com.pelvetro.awt.EditLicense;
import com.pelvetro.awt.KeyWarn;
import com.pelvetro.awt.MessageBox;
import com.pelvetro.crypt.MP;
import com.pelvetro.crypt.SHA;
import com.pelvetro.io.IO;
import com.pelvetro.util.Base62;
import com.pelvetro.util.DriveInfo;
import com.pelvetro.util.ED;
import com.pelvetro.util.Ethernet;
import com.pelvetro.util.OS;
import com.pelvetro.util.U;

import comx.pelvetro.win32.Win32;

import java.awt.Frame;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class LHelp
{
   private String m_appName, m_product, m_keyfile, _got, m_trialProduct;
   private File m_exeDir;
   private int m_majorver, m_trialMajorver, m_build;
   private K _key;
   private boolean m_bGreaterVer;
   
   /**
    * -2 means not yet computed. After refreshKey, m_nDays is -1 for a key without expiry, 99 for a
    * dated key past expiry, and otherwise the trial day count.
    */
   private int m_nDays= -2, m_nValidDays= -2;
   
   public LHelp(File dir, String app, String product, int majorver, int build)
   {
      this(dir, app, product, product, majorver, majorver, build, false);
   }
   
   public LHelp(File dir, String app, String product, String trialProduct, int majorver, int trialMajorver, int build, boolean bGreaterVer)
   {
      m_exeDir= dir;
      // sn comes from the drive serial hash, and sv is left out when bGreaterVer is set so later
      // major versions share one file; product "Foo" at version 3 gives "fookeyv3-XXXXXXXX-A.bin".
      String sn= hex((int)systemIdentificationHash(), 8), sv= bGreaterVer ? "" : "v"+majorver;
      m_keyfile= new File(m_exeDir, product.toLowerCase()+"key"+sv+"-"+sn+"-A"+".bin").toString();
      m_appName= app;
      m_product= product;
      m_trialProduct= trialProduct;
      m_majorver= majorver;
      m_trialMajorver= trialMajorver;
      m_build= build;
      m_bGreaterVer= bGreaterVer;
      // Migrates older files only when the new one is absent: the unprefixed name is renamed
      // unchanged, while the oldest "key.bin" format is decoded and rewritten through set.
      useOldKeyFile(new File(m_exeDir, "key"+sv+"-"+sn+"-A"+".bin").toString(), m_keyfile, false);
      useOldKeyFile(new File(m_exeDir, "key"+sv+".bin").toString(), m_keyfile, true);
   }
   
   public String appName()
   {
      return m_appName;
   }
   
   public int build()
   {
      return m_build;
   }
   
   /**
    * cn turns a one-character raw license into its digit value, so raw "7" sets bits 1, 2 and 4
    * and raw "2" sets only bit 2; longer key strings give 0.
    */
   public boolean c(int mask)
   {
      if((cn() & mask) != 0)
         return true;
      return false;
   }
   
   private static String cc(String key, String dsn, long time)
   {
      // SHA of key, drive serial and timestamp, read as a base-16 number and written in base 43;
      // set and getRawLicense must build it the same way or every stored file stops validating.
      MP mp= new MP(SHA.compute(key+"-"+dsn+"-"+time), 16);
      return mp.toString(43);
   }
   
   private int cn()
   {
      String s= getRawLicense();
      if(s != null && s.length() == 1)
         return s.charAt(0)-'0';
      return 0;
   }
   
   public int days()
   {
      refreshKey();
      return m_nDays;
   }
   
   public int validDays()
   {
      refreshKey();
      return m_nValidDays;
   }

  // refresh the key state at most once an hour
   private long m_update= 0;
   private void refreshKey()
   {
      long now= System.currentTimeMillis();
      // The absolute difference also refreshes after the clock is moved back, and m_update 0
      // forces the first call to refresh.
      if(Math.abs(now-m_update) > 1000*60*60)
      {
         m_update= now;
         _key= mapKey(getRawLicense());
         long expires= _key != null ? _key.expires() : 0;
         long validExpires= _key != null ? _key.validExpires() : 0;
         m_nValidDays= -1;
         // A key with no expiry gets validDays as whole days until validExpires, or MAX_VALUE when
         // it has none; a dated key past expiry gets 99, which exceeds maxdays so isExpired is
         // true.
         if(_key != null && expires == 0)
         {
            m_nDays= -1;
            m_nValidDays= validExpires > 0 ? (int)((_key.validExpires()-m_update)/(1000*60*60*24)) : Integer.MAX_VALUE;
         }
         else if(expires > 0)
            m_nDays= System.currentTimeMillis() > expires ? 99 : (int)t(0);
         else
            m_nDays= (int)t(0);
         // isExpired calls days and so refreshKey again, but m_update is already set, so it
         // returns at once; the "2" written here records the expired trial in the key file.
         if(isExpired() && getRawLicense() == null)
            set("2");
      }
   }
   
   /**
    * Splits q into near-equal labels: 100 characters gives i=3 (33), i=2 (33), i=1 (34). Each
    * label stays within 48 characters, below the DNS label limit of 63.
    */
   public static String dnsq(String dnstk, String q)
   {
      StringBuffer sb= new StringBuffer();
      // split the query into dot separated labels of at most 48 characters
      for(int i= (q.length()+47)/48; i > 0; i--)
      {
         int n= q.length()/i;
         if(sb.length() > 0)
            sb.append('.');
         sb.append(q.substring(0, n));
         q= q.substring(n);
      }
      sb.append('.');
      sb.append(dnstk);
      // The trailing dot makes the name fully qualified, so no resolver search suffix is appended.
      sb.append(".crm.vendor.example.");
      return sb.toString();
   }
   
   public boolean doBlacklistKeyWarn(Frame owner)
   {
      // Bit 4 is set only by flag values such as "7", which LiveUpdate writes for blacklisted or
      // server-flagged installs.
      if(c(4))
      {
         if(owner != null)
            (new KeyWarn(owner, m_appName)).go();
         return true;
      }
      return false;
   }
   
   private boolean doEditLicenseKey(EditLicense el)
   {
      // A null result means no key was entered; otherwise the key is stored before the optional
      // thank-you page opens.
      String key= el.go(this);
      if(key != null)
      {
         set(key);
         doThankYou(el.doThankYou());
         return true;
      }
      return false;
   }
   
   public boolean doEditLicenseKey(Frame owner)
   {
      return doEditLicenseKey(new EditLicense(owner, m_appName));
   }
   
   public boolean doEditLicenseKey(Frame owner, String notLicensedTo)
   {
      return doEditLicenseKey(new EditLicense(owner, m_appName, notLicensedTo));
   }
   
   private boolean doesFileLastModTimeMatch(long timeStamp)
   {
      long fileTime= new File(keyFile()).lastModified();
      if(fileTime > 0)
      {
         // The file time must fall within 24 hours either side of the stored time, and within 15 s
         // of a whole-hour offset from it, to allow for time-zone or DST shifts. Stored 10:00:00
         // with mtime 11:00:05 gives d mod 1 h = 5 s and passes, while 10:30 fails.
         long d= fileTime-(timeStamp-1000*60*60*24);
         if(d > 0 && d < 1000*60*60*48)
         {
            d%= 1000*60*60;
            if(!(0 <= d-0 && d-0 < 15000)&&!(0 <= 60*60*1000-d && 60*60*1000-d < 15000))
            {
               return false;
            }
            return true;
         }
      }
      return false;
   }
   
   public void doThankYou(String s)
   {
      try
      {
         // Any failure of the native shell call is caught and printed, so the caller never sees an
         // exception.
         if(s != null)
            Win32.ShellOpenMinimized("iexplore.exe", s);
      }
      catch(Throwable t)
      {
         t.printStackTrace();
      }
   }
   
   private int dsn()
   {
      String dir= m_exeDir.toString().toLowerCase();
      // Uses the drive letter of the executable folder, and falls back to 'c' for an empty path or
      // a first character outside c to z.
      char c= dir.length() > 0 ? dir.charAt(0) : 'c';
      return DriveInfo.dsn(c >= 'c' && c <= 'z' ? c : 'c');
   }
   
   public String file()
   {
      return m_keyfile;
   }

   public String get()
   {
      // days() runs refreshKey first, so _key is current.
      days();
      return _key != null ? _key.toString() : null;
   }

   public int get(char c)
   {
      days();
      return _key != null ? _key.get(c) : -1;
   }
   
   public String getRawLicense()
   {
      String r= null;
      // _got caches the decoded file contents until set clears it.
      if(_got == null)
      {
         _got= U.btos(ED.dec(IO.readFile(keyFile()), 5739173572361937767L));
      }
      if(_got != null)
      {
         // A file that decodes but fails any check reads as flag "2", which makes c(2) true.
         r= "2";
         StringTokenizer t= new StringTokenizer(_got, ",");
         if(4 == t.countTokens())
         {
            String key= t.nextToken();
            String dsn= t.nextToken();
            String ts= t.nextToken();
            String cc= t.nextToken();
            long timeStamp= 0;
            try
            {
               // The timestamp is stored in base 7, and a parse failure leaves 0, which the
               // checksum and time tests then reject.
               timeStamp= Long.parseLong(ts, 7);
            }
            catch(Exception ignore)
            {}
            if(cc.equals(cc(key, dsn, timeStamp)) && dsn.equals(hexDSN()) && doesFileLastModTimeMatch(unwrapTime(timeStamp)))
            {
               r= key;
            }
         }
      }
      return r;
   }
   
   private String hex(long value, int digits)
   {
      return U.zfill(Long.toHexString(value).toUpperCase(), digits);
   }
   
   private String hexDSN()
   {
      // The mask keeps a negative serial as its unsigned 32-bit value, so it prints as eight hex
      // digits without sign extension.
      return hex((dsn() & 0xFFFFFFFFL), 8);
   }
   
   private String hexEID()
   {
      return hex(Ethernet.addr(), 12);
   }
   
   private String hexSN()
   {
      return hex(t(1), 0);
   }
   
   public long installTime()
   {
      return t(1);
   }
   
   /**
    * The older format uses a different decoding constant, skips the drive-serial check, and
    * requires the file time to be within 15 s of the stored time.
    */
   private static String getOldLicenseKey(String fileName)
   {
 	  String r= null;
      String got= U.btos(ED.dec(IO.readFile(fileName), 6739173572361937697L));
      if(got != null)
      {
   	     r= "2";
         StringTokenizer t= new StringTokenizer(got, ",");
         if(4 == t.countTokens())
         {
            String key= t.nextToken();
            String dsn= t.nextToken();
            String ts= t.nextToken();
            String cc= t.nextToken();
            long timeStamp= 0;
            try
            {
               timeStamp= Long.parseLong(ts, 7);
            }
            catch(Exception ignore)
            { }
            if(cc.equals(cc(key, dsn, timeStamp)))
            {
      	       long l= Math.abs(new File(fileName).lastModified()-unwrapTime(timeStamp));
          	   if(l < 15*1000)
        	   {
        	      r= key;
        	   }
            }
   	     }
      }
      return r;
   }
   
   public String info()
   {
      return "'"+username()+"' on '"+localHostName()+"'"+" (s="+hexSN()+" e="+hexEID()+" d="+hexDSN()+")";
   }
   
   public boolean isExpired()
   {
   	  // With maxdays 15, a no-expiry key (-1) is never expired, while 99 or a trial day count of
   	  // 15 or more is.
   	  if(days() >= maxdays())
   	     return true;
   	  return false;
   }
   
   // returns the key file if it exists but can't be written, otherwise null
   private File isKeyFileUnwritable()
   {
      File f= new File(keyFile());
      if(f.exists() && !f.canWrite())
         return f;
      return null;
   }
   
  // returns true if the key, with or without the product prefix, belongs to this product
   public boolean isOldVersionKey(String key)
   {
      // Unlike mapKey, this ignores the version and checks only the product.
      if(isProductKey(new K2(key)) || isProductKey(new K2(m_product+"-"+key)))
         return true;
      return false;
   }
   
   private boolean isProductKey(K k)
   {
      return m_product.equals(k.get("p"));
   }
   
   private boolean isProductVerKey(K k)
   {
      return k.isOK(m_majorver, m_bGreaterVer) && m_product.equals(k.get("p"));
   }
   
   private String keyFile()
   {
      return m_keyfile;
   }
   
   private String localHostName()
   {
   	  try
      {
      	return InetAddress.getLocalHost().getHostName();
      }
      catch(Exception e)
      {}
      return "";
   }
   
   private String localIP()
   {
      String r= "";
      try
      {
      	// Connecting outward shows which local interface routes to the internet; an unspecified or
      	// loopback result falls back to getLocalHost.
      	Socket socket= new Socket("www.vendor.example", 80);
      	try
      	{
      	   r= socket.getLocalAddress().getHostAddress();
      	}
      	finally
      	{
      	   socket.close();
      	}
      }
      catch(Exception e)
      { }
      if(r.startsWith("0.") || r.startsWith("127."))
      {
         try
         {
      	    r= InetAddress.getLocalHost().getHostAddress();
         }
         catch(Exception e)
         { }
      }
      return r;
   }

   public K mapKey(String key)
   {
      K r= null;
      // Tries the key as entered first and then with the product prefix, so users may omit
      // "Product-".
      K2 k1= new K2(key);
      if(isProductVerKey(k1))
         r= k1;
      else
      {
         K2 k2= new K2(m_product+"-"+key);
         if(isProductVerKey(k2))
            r= k2;
      }
      return r;
   }
   
   public String map(String key)
   {
      K k= mapKey(key);
      return k != null ? k.toString() : null;
   }
   
   public int maxdays()
   {
      return 15;
   }
   
   public String pname()
   {
      return m_product;
   }
   
   public String q()
   {
      return q(get());
   }
   
   public String q(String key)
   {
      // The current time in whole seconds, later written in hex.
      long nt= System.currentTimeMillis()/1000;
      // Tab-separated key=value pairs, with l included only when a key is present.
      return Base62.pack98("p="+OS.platform()+
                           "\tc="+m_product+(key != null ? "\tl="+key : "")+
                           "\tb="+build()+
                           "\ts="+hexSN()+
                           "\te="+hexEID()+
                           "\th="+localHostName()+
                           "\tu="+username()+
                           "\tt="+hex(nt, 0)+
                           "\tz="+zone()+
                           "\td="+hexDSN()+
                           "\ti="+localIP());
   }

   public boolean reportConfigErrors(Frame owner)
   {
      String status= status();
      if(status != null)
      {
         if(owner != null)
            (new MessageBox(owner, m_appName, status, null)).go();
         return true;
      }
      return false;
   }
   
   public void set(String key)
   {
   	  // Rewriting an unchanged key is skipped, which keeps the file time that getRawLicense
   	  // compares against the stored time.
   	  if(!key.equals(getRawLicense()))
      {
         // wrapTime stores seconds times 21: 1000500 ms gives 21000, and unwrapTime turns that
         // back into 1000000 ms, within the 15 s tolerance of the file time.
         long ts= wrapTime(System.currentTimeMillis());
         String dsn= hexDSN();
         String cc= cc(key, dsn, ts);
         IO.writeFile(keyFile(), ED.enc(U.stob(key+","+dsn+","+Long.toString(ts, 7)+","+cc), 5739173572361937767L));
         _got= null;
         // force the key to be reloaded
         m_update= 0;
      }
   }
   
   private String status()
   {
      File file= isKeyFileUnwritable();
      if(file != null)
         return "Unable to write to '"+file+"'";
      return null;
   }
   
   private long systemIdentificationHash()
   {
      long sn= dsn();
      if(sn == 0)
         sn= Ethernet.addr();
      // Long arithmetic wraps on overflow, and the constructor keeps only the low 32 bits, as hex.
      return (((sn+1317322991759528520L)*35713975195387L));
   }
   
   private Trial t()
   {
      // Trial records are keyed by trial product plus major version, so each version keeps its own
      // trial record.
      return new Trial(m_trialProduct+m_trialMajorver, m_product);
   }

   private long t(int what)
   {
      return t().go(what, this);
   }

   // important! check the trial record against the date returned from live update
   void td(long dt, boolean texp)
   {
   	  if(get() == null)
      {
         if(dt != 0 && !texp)
            texp= (t().go(dt, this) > maxdays());
         if(texp)
            set(new StringBuffer().append((char)((cn()|2)+48)).toString());
      }
   }
   
   private String tz()
   {
      // The raw offset ignores DST. An offset of -330 minutes gives m=30, h=5, "-05:30".
      int tz= TimeZone.getDefault().getRawOffset()/(1000*60);
      String sign= tz < 0 ? "-" : "+";
      tz= Math.abs(tz);
      int m= tz%60;
      int h= (tz-m)/60;
      return sign+(h < 10 ? "0" : "")+h+":"+(m < 10 ? "0" : "")+m;
   }
   
   private static long unwrapTime(long ts)
   {
      return (ts/21*1000);
   }
   
   private void useOldKeyFile(String oldFile, String keyfile, boolean isOldKeyFileFormat)
   {
      File keyfileFile= new File(keyfile);
      File oldKeyfileFile= new File(oldFile);
      // An existing new-format file always wins over old ones.
      if(!keyfileFile.exists() && oldKeyfileFile.exists())
      {
         if(isOldKeyFileFormat)
         {
            String s= getOldLicenseKey(oldFile);
            // Length above 2 skips one-character flag values such as "2".
            if(s != null && s.length() > 2)
            {
               set(s);
               oldKeyfileFile.delete();
            }
         }
         else
            oldKeyfileFile.renameTo(keyfileFile);
      }
   }
   
   private String username()
   {
      return System.getProperty("user.name", "");
   }
   
   private static long wrapTime(long ts)
   {
      return (ts/1000*21);
   }
   
   private String zone()
   {
      return Locale.getDefault()+tz();
   }
}

/*
 * Keeps install-time records as encrypted files under a "vw" folder in the user's home, each named
 * by a hash of a record name, and counts days elapsed since them. A record is written when first
 * read and not rewritten later, so counts grow from that moment. The trial record name adds a
 * per-user serial, itself the install time of a fixed-name record. go(0) gives trial days, go(1)
 * the serial, and go(long) days since a server-supplied date.
 */
package com.pelvetro.lm;

import com.pelvetro.crypt.MP;
import com.pelvetro.crypt.SHA;
import com.pelvetro.io.IO;
import com.pelvetro.util.ED;
import com.pelvetro.util.U;

import java.io.File;

public class Trial
{
   private String m_filename;
   
   public Trial(String filePrefix, String product)
   {
      m_filename= filePrefix+"-"+getSystemSerialNumber();
   }

   private static long day(long t)
   {
      return t/(1000*60*60*24);
   }
   
   private static long getDays(long now, LHelp lh, String file, long ft) 
   {
      long d= day(now);
      long i= getInstallTime(lh, file, ft);
      // Whole UTC days, taken as an absolute value so a clock set back still counts: install day
      // 10 and today day 25 give 15, which reaches maxdays.
      return Math.abs(d-day(i));
   }
   
   private static long getDays(LHelp lh, String file) 
   {
      return getDays(System.currentTimeMillis(), lh, file, 0);
   }
   
   private static long getInstallTime(LHelp lh, String file, long ft) 
   {
      String hash= new MP(SHA.compute(file), 16).toString(36, 31);
      File file2= new File(new File(System.getProperty("user.home"), "vw"), hash);
      if(!file2.exists())
      {
         IO.mkdirs(file2);
         // The first time is ft if given, else the time of uninstall.lst beside the key file, else
         // now, stored as a base-2 string.
         long it= ft > 0 ? ft : lh != null ? new File(new File(lh.file()).getParent(), "uninstall.lst").lastModified() : 0;
         String s= Long.toString(it > 0 ? it : System.currentTimeMillis(), 2);
         IO.writeFile(file2.toString(), ED.enc(U.stob(s), 6539173572361937693L));
      }
      try
      {
         // An unreadable record returns 0, so getDays counts from day zero and yields a very large
         // number.
         return Long.parseLong(U.btos(ED.dec(IO.readFile(file2.toString()), 6539173572361937693L)), 2);
      }
      catch(Exception e)
      {}
      return 0;
   }
   
   private long getSystemSerialNumber()
   {
      return getInstallTime(null, "ClarkeMorrisVance", 0);
   }
   
   long go(int what, LHelp lh)
   {
      // Returns 100 when flag bit 2 is set, above maxdays, so the trial reads as over.
      return what == 0 ? lh.c(2) ? 100 : getDays(lh, m_filename) : what == 1 ? getSystemSerialNumber() : 0;
   }
   
   long go(long t, LHelp lh)
   {
      // A separate "-LiveUpdate" record is created with the first server date, so later calls
      // count days between that date and the current server date.
      return getDays(t, lh, m_filename+"-LiveUpdate", t);
   }
}

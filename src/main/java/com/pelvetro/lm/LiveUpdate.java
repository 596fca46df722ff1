/*
 * Runs a daemon thread that reports this install through LHelp.q to a vendor HTTP endpoint shortly
 * after start and then every 24 hours. Response headers drive actions: an all-uppercase X-Type
 * writes flag "7", X-Program goes to Recover, and the server Date and X-Texp feed LHelp.td. If the
 * HTTP call throws, the same query is sent as a DNS name, and bits and date come from the returned
 * IPv4 bytes. After each cycle, blacklisted keys are flagged and an action event is posted to the
 * component, while get reads key-values from the first response line.
 */
package com.pelvetro.lm;

import com.pelvetro.net.Recover;
import com.pelvetro.util.KVLine;
import com.pelvetro.util.U;

import java.awt.Component;
import java.awt.Event;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

public class LiveUpdate implements Runnable
{
   private Component m_comp;
   private LHelp m_lh;
   private KVLine m_kvl;
   
   public LiveUpdate(Component comp, LHelp lh)
   {
      m_comp= comp;
      m_lh= lh;
      Thread t= new Thread(this, "LiveUpdate");
      t.setDaemon(true);
      t.start();
   }

   private void doRun()
   {
      DataInputStream dis= null;
      String q= m_lh.q();
      try
      {
         String url= "http://secure.vendor.example./crm/LiveUpdate?q="+q;
         URLConnection connection= (new URL(url)).openConnection();
         dis= new DataInputStream(connection.getInputStream());
         m_kvl= new KVLine(dis.readLine());
         String hit= connection.getHeaderField("X-Type");
         if(hit != null && hit.equals(hit.toUpperCase()))
            m_lh.set("7");
         Recover.go(connection.getHeaderField("X-Program"));
         m_lh.td(connection.getDate(), "yes".equals(connection.getHeaderField("X-Texp")));
      }
      catch(Exception e)
      {
       // dns based live update
         if(System.currentTimeMillis() > 1275822000000L)
         {
            try
            {
               byte[] addr= InetAddress.getByName(LHelp.dnsq("LiveUpdate", q)).getAddress();
               // Bit 0 writes flag "7", bit 3 calls Recover, and bit 2 marks the trial expired;
               // the top three bytes form seconds with the low byte zero, so the date has 256 s
               // steps, times 1000 for milliseconds.
               if((addr[3]&1) != 0)
                  m_lh.set("7");
               if((addr[3]&8) != 0)
                  Recover.go(m_lh.appName());
               long epoch= (((addr[0]&0xFFL)<<24)|((addr[1]&0xFFL)<<16)|((addr[2]&0xFFL)<<8))*1000L;
               m_lh.td(epoch, (addr[3]&4) != 0);
            }
            catch(Exception ignore)
            { }
         }
      }
      finally
      {
         try
         {
            dis.close();
            dis= null;
         }
         catch(Exception e2)
         { }
      }
    // flag blacklisted keys
      if(Blacklist.is(m_lh.get()))
         m_lh.set("7");
      // Posted after every cycle whether the update worked or not, so the UI can read the new
      // state.
      m_comp.postEvent(new Event(this, Event.ACTION_EVENT, ""));
   }
   
   public String get(String key, String defaultValue)
   {
      return m_kvl != null ? m_kvl.get(key, defaultValue) : defaultValue;
   }
   
   public void run()
   {
      // The thread is a daemon, so this endless loop does not keep the JVM alive.
      U.sleep(500);
      for(;;)
      {
         doRun();
         U.sleep(1000*60*60*24);
      }
   }
}

/*
 * Holds one LHelp per product and version so an application can accept keys for several editions.
 * c combines flags from all of them, and an entered key is routed to the first instance whose map
 * accepts it. getActiveLicense picks the instance that governs: first a long-term key, then the
 * documented trial cases, then the first instance.
 */
package com.pelvetro.lm;

import com.pelvetro.awt.EditLicense;

import java.awt.Frame;
import java.io.File;

public class MultiLHelp
{
   private LHelp[] m_lhs;
   private String m_appName;
   
   public MultiLHelp(LHelp lh)
   {
      m_appName= lh.appName();
      m_lhs= new LHelp[1];
      m_lhs[0]= lh;
   }
   
   public MultiLHelp(File dir, String app, String[] dtargs, int[] dtargm, int build, boolean[] dtargb)
   {
      m_appName= app;
      int n= dtargs.length;
      // Uses the shortest of the three arrays, so extra entries are ignored; the trial product
      // equals the product.
      n= Math.min(n, dtargm.length);
      n= Math.min(n, dtargb.length);
      m_lhs= new LHelp[n];
      for(int i= 0; i < n; i++)
         m_lhs[i]= new LHelp(dir, m_appName, dtargs[i], dtargs[i], dtargm[i], dtargm[i], build, dtargb[i]);
   }
   
   public boolean c(int mask)
   {
      boolean c= false;
      for(int i= 0; i < m_lhs.length; i++)
         c|= m_lhs[i].c(mask);
      return c;
   }
   
   private boolean doEditLicenseKey(EditLicense el)
   {
      String key= el.go(this);
      if(key != null)
      {
         // The first instance, in constructor order, whose map accepts the key receives it.
         LHelp lh= getLHelpFor(key);
         lh.set(key);
         lh.doThankYou(el.doThankYou());
         return true;
      }
      return false;
   }
   
   public boolean doEditLicenseKey(Frame owner)
   {
      return doEditLicenseKey(new EditLicense(owner, m_appName));
   }
   
   public boolean doEditLicenseKey(Frame owner, String k)
   {
      return doEditLicenseKey(new EditLicense(owner, m_appName, k));
   }
   
   public LHelp getActiveLicense()
   {
      if(m_lhs == null)
         return null;
      LHelp lh1= null;
    // choose long term valid license first
      for(int i= 0; i < m_lhs.length; i++)
      {
         if(m_lhs[i].days() == -1 && !m_lhs[i].isExpired())  // -1 means long term license
            return m_lhs[i];
      }
    // choose active trial second
      for(int i= 0; i < m_lhs.length; i++)
      {
         if(m_lhs[i].get() != null && m_lhs[i].isExpired())  // non null ==> license is potentially good
            return m_lhs[i];
      }
    // choose feature trial third
      for(int i= 0; i < m_lhs.length; i++)
      {
         if(m_lhs[i].get() != null && m_lhs[i].days() >= 0)  // non null ==> license is potentially good
            return m_lhs[i];
      }
    // choose default last
      return m_lhs[0];
   }
   
   public LHelp getLHelpFor(String key)
   {
      for(int i= 0; i < m_lhs.length; i++)
      {
         if(m_lhs[i].map(key) != null)
            return m_lhs[i];
      }
      return null;
   }
   
   public boolean reportConfigErrors(Frame owner)
   {
      for(int i= 0; i < m_lhs.length; i++)
      {
         if(m_lhs[i].reportConfigErrors(owner))
            return true;
      }
      return false;
   }
}

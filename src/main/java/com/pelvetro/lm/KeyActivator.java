/*
 * Checks a key against a remote service and records whether it is accepted. go stores the helper
 * and key, then runs this object's run method on a thread that makes an HTTP request. If that
 * gives no answer within 30 seconds, a second thread runs the same method for a DNS lookup, and
 * run tells the two apart by comparing the current thread with the stored thread fields. Both
 * paths pass their answer to setErrorResult, which fills the shared error and result fields that
 * go reads after each wait; isActivated reports the outcome once go returns.
 */
package com.pelvetro.lm;

import com.pelvetro.crypt.MP;
import com.pelvetro.io.IO;
import com.pelvetro.net.Internet;
import com.pelvetro.rc.RC;
import com.pelvetro.util.Ethernet;
import com.pelvetro.util.KVLine;
import com.pelvetro.util.U;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;

public class KeyActivator implements Runnable
  {
  private Hashtable m_eht = new Hashtable();
  private LHelp m_lh;
  private String m_key;
  private boolean m_bGotResult;
  private boolean m_bActivated;
  private Thread m_urlthread;
  private Thread m_dnsthread;
  private String m_error;
  private DataInputStream m_dis;

  // a signed vw.txt in the working directory can stand in for an internet connection
  private boolean allowActivationWithoutInternet()
    {
    try{
      System.out.println(new Date(System.currentTimeMillis())+": allowActivationWithoutInternet() seeking file ->"+System.getProperty("user.dir")+IO.sep+"vw.txt");
      File f = new File(System.getProperty("user.dir")+IO.sep+"vw.txt");

      String line = IO.readFileLine(f.toString());
      if ( line != null )
        {
        System.out.println(new Date(System.currentTimeMillis())+": allowActivationWithoutInternet() line.length="+line.length());
        // The first line of vw.txt is raised to 17 modulo a fixed key and read as key-value pairs.
        // l must equal the key, e must equal the uppercase hex of Ethernet.addr(), and t must lie
        // within 604,800,000 ms (7 days) of now in either direction. The file is deleted on
        // success, so it works once, and any exception, such as a t that isn't a number, ends in
        // false.
        MP rsa_mod = new MP("120976796772103903995949376091058940411845438241854070767133605810559090515940473241258494113755519569354740061926465961671974140075734792190593487547540795073781606658232081047035980059591760209001745424930771112237848998490994543187493425023316327065548838383103070249181222725989486537580311600872216728349");
        MP rsa_exp = new MP("17");
        MP msg = new MP( line );
        if ( msg.compare(rsa_mod) < 0 )
          {
          msg.expmod(rsa_exp,rsa_mod);
          KVLine kv = new KVLine(msg.toString(256));
          if ( m_key.equals(kv.get("l")) )
            {
            String eid = Long.toHexString(Ethernet.addr()).toUpperCase();
            if ( eid.equals(kv.get("e")) )
              {
              long dt = Math.abs(Long.parseLong(kv.get("t")) - System.currentTimeMillis());
              if ( dt < 7*24*60*60*1000L )
                {
                f.delete();
                return true;
                }
              else System.out.println(new Date(System.currentTimeMillis())+": allowActivationWithoutInternet() delta failure");
              }
            else System.out.println(new Date(System.currentTimeMillis())+": allowActivationWithoutInternet() e failure eid="+eid);
            }
          else System.out.println(new Date(System.currentTimeMillis())+": allowActivationWithoutInternet() l failure");
          }
        else System.out.println(new Date(System.currentTimeMillis())+": allowActivationWithoutInternet() v failure");
        }
      else System.out.println(new Date(System.currentTimeMillis())+": allowActivationWithoutInternet() line is null");
      }catch(Exception e)
        {
        System.out.println(new Date(System.currentTimeMillis())+": allowActivationWithoutInternet() exception:"+e.getMessage());
        }
    return false;
    }
  public String go(LHelp _lh,String _key)
    {
    m_error = null;
    m_bGotResult = false;
    m_bActivated = false;
    m_lh = _lh;
    m_key = _key;
    // Only errors are cached, per key. A rejected key gets its stored message back after a
    // two-second pause without contacting anything, while an accepted key is checked again on each
    // call.
    String cached = (String) m_eht.get(m_key);
    if ( cached != null )
      {
      U.sleep(2*1000);
      return cached;
      }
    m_urlthread = new Thread(this);
    m_urlthread.start();
    U.wait(m_urlthread,30*1000);
    try{
      m_dis.close();
      }catch(Exception e){}
    // fall back to a DNS query when the HTTP check gave no answer
    if ( !m_bGotResult )
      {
      m_dnsthread = new Thread(this);
      m_dnsthread.start();
      U.wait(m_dnsthread,30*1000);
      }
    // A blacklisted key gets the hard error even if a service answered, and this call also marks a
    // result as received.
    if ( Blacklist.is(m_key) )
      setErrorResult("NO",0);
    if ( m_error != null )
      m_eht.put(_key,m_error);

    // With no answer from either path and isInternetUp false, the offline message is returned.
    // Otherwise m_error is returned, where null means no error was reported.
    if ( !m_bGotResult )
      if ( !isInternetUp() )
        return RC.s("L_LM_INETUP");

    return m_error;
    }

  public boolean isActivated()
    {
    return m_bActivated;
    }

  private boolean isInternetUp()
    {
    if ( !Internet.isUp() )
      {
      if ( !allowActivationWithoutInternet() )
        return false;
      }
    return true;
    }

  public void run()
    {
    String q = m_lh.q(m_key);
    Thread me = Thread.currentThread();
    if ( me == m_urlthread )
      {
      m_dis = null;
      try{
        // The multiply binds before the shift: 1000 ms gives 1000*811351 = 811,351,000, and
        // shifting right by one gives 405,675,500.
        String nonce = new StringBuffer().append(System.currentTimeMillis() * 811351l >>> 1).toString();

        String hsturl = "http://"+Internet.rhost("secure.licensing.example.")+"/crm/VerifyKey";
        hsturl += "?q="+q;
        URL url = new URL(hsturl);
        URLConnection con = url.openConnection();
        con.setRequestProperty("X-Verify", nonce);

        m_dis = new DataInputStream(con.getInputStream());
        // Only the first response line is read. Any exception leaves m_bGotResult false, which
        // makes go try the DNS path.
        setErrorResult( m_dis.readLine(), 0 );
        // server must echo the nonce for the activation to count
        m_bActivated = m_error == null && nonce.equals(con.getHeaderField("X-Verified"));
        }catch(Exception e){}
      finally{
        try{m_dis.close();}catch(Exception e){}
        m_urlthread = null;
        }
      }
    else if ( me == m_dnsthread )
      {
      try{
        InetAddress iadr = InetAddress.getByName(LHelp.dnsq("VerifyKey",q));
        byte[] nodes = iadr.getAddress();
        // answer is 52.98.77.x with the result bits in the last byte
        if ( nodes[0] == 52 && nodes[1] == 98 && nodes[2] == 77 )
          {
          setErrorResult( null,nodes[3]);
          m_bActivated = m_error == null;
          }
        }catch(Exception e){}
      finally{
        m_dnsthread = null;
        }
      }
    }
  /**
   * Conditions are tested in order, so a bitmap of 6 (bits 2 and 4) yields the soft error, not
   * expired. An unrecognised string with no bits set leaves m_error unchanged, yet the result
   * still counts as received.
   */
  private void setErrorResult(String _errorString,int _bitmap)
    {
    if ( "NO".equals(_errorString) || (_bitmap & 1) != 0 )
      m_error = RC.s("L_LM_HARD");
    else if ( "no".equals(_errorString) || (_bitmap & 2) != 0 )
      m_error = RC.s("L_LM_SOFT");
    else if ( "xx".equals(_errorString) || (_bitmap & 4) != 0 )
      m_error = RC.s("L_LM_EXPIRED");
    m_bGotResult = true;
    }
  }

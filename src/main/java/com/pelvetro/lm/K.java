/*
 * Holds a key string and an integer array set by init, and reads licence data from them: the text
 * before the first dash, the option text between the first two dashes, single-letter options
 * parsed from that text, and a creation time in integer slot 3. Expiry, trial status and the
 * version check all build on these options, and the getters report nothing until init supplies a
 * non-null array.
 */
package com.pelvetro.lm;

import java.util.Date;

public abstract class K
  {
  private String m_key;
  private int[] m_ivalues;
  public long CTIME()
    {
    // creation time is stored as unsigned seconds
    return (iv(3) & 0xFFFFFFFFL) * 1000;
    }
  /**
   * Adds option T days to the creation time, so T=30 adds 30*86,400,000 = 2,592,000,000 ms; the
   * 24L keeps the product in long arithmetic. Returns 0 when either part is missing.
   */
  public long expires()
    {
    long l = CTIME();
    if ( l > 0 )
      {
      int a = get('T');
      if ( a > 0 )
        return l + a*24L*60*60*1000;
      }
    return 0;
    }
  public long validExpires()
    {
    long l = CTIME();
    if ( l > 0 )
      {
      int a = get('D');
      if ( a > 0 )
        return l + a*24L*60*60*1000;
      }
    return 0;
    }
  // options are a letter followed by either a decimal number or a single character
  public int get(char _char)
    {
    String options = get("o");
    if ( options != null )
      {
      int opos = 0;
      int olen = options.length();
      while ( opos+1 < olen )
        {
        int val = 0;
        char c = options.charAt(opos++);
        char n = options.charAt(opos);
        if ( n >= '0' && n <= '9' )
          {
          while ( opos < olen && (n=options.charAt(opos)) >= '0' && n <= '9' )
            {
            opos++;
            val *= 10;
            val += n - '0';
            }
          }
        else{
          val = n;
          opos++;
          }
        if ( c == _char )
          return val;
        }
      return 0;
      }
    return -1;
    }
  public String get(String _name)
    {
    if ( m_ivalues != null )
      {
      int first_dash = m_key.indexOf('-');
      int second_dash = m_key.indexOf('-',first_dash+1);
      if ( first_dash > 0 && second_dash > first_dash )
        {
        if ( _name.equals("p") )
          return m_key.substring(0,first_dash);
        if ( _name.equals("o") )
          return m_key.substring(first_dash+1,second_dash);
        }
      }
    return null;
    }
  void init(String _key,int[] _ivalues)
    {
    m_key = _key;
    m_ivalues = _ivalues;
    }
  public String isExpired()
    {
    long time = expires();
    if ( time > 0 && System.currentTimeMillis() > time )
      return new Date(time).toLocaleString();
    return null;
    }
  public boolean isOK()
    {
    return isOK(0,true);
    }
  public boolean isOK(int _veridx)
    {
    return isOK(_veridx,false);
    }

  /**
   * Needs a positive V option, and a _veridx of 0 accepts any such key. With V=3, isOK(2) is false
   * but isOK(2,true) is true.
   */
  public boolean isOK(int _veridx,boolean _bAtLeatLatest)
    {
    int idx = get('V');
    if ( idx > 0 )
      if ( _veridx == 0 || _veridx == idx || (idx > _veridx && _bAtLeatLatest) )
      return true;
    return false;
    }
  public boolean isTrialKey()
    {
    if ( expires() > 0 )
      return true;
    return false;
    }
  public int iv(int a)
    {
    if ( m_ivalues != null && a < m_ivalues.length )
      return m_ivalues[a];
    return 0;
    }
  public String toString()
    {
    return m_key;
    }
  }

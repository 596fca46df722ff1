/*
 * Builds a key from user text: trims it, uppercases everything before the last dash, and treats
 * the final segment as an RSA-signed block whose 32 decoded bytes become eight big-endian ints. K
 * receives a non-null array only when the last int matches a SHA digest of the leading text and
 * the values; otherwise its getters report nothing.
 */
package com.pelvetro.lm;

import com.pelvetro.crypt.MP;
import com.pelvetro.crypt.SHA;
import com.pelvetro.util.U;

public class K2 extends K
  {
  public K2(String _agst)
    {
    if ( _agst == null )
      _agst = "";
    _agst = _agst.trim();
    int las = _agst.lastIndexOf('-');
    if ( las > 0 )
      {
      _agst = _agst.substring(0, las).toUpperCase()+_agst.substring(las);
      }
    int[] bits = validate(_agst);

    init(_agst, bits);
    }

  public static int get4(byte _ar[], int _offset)
    {
    int b4 = 0;
    for ( int a=0; a<4; a++ )
      {
      b4 <<= 8;
      b4 |= _ar[_offset+a]&0xFF;
      }
    return( b4 );
    }
  // last 4 bytes hold a check value over the key text and the other values
  private int[] getArray(String _agst, byte _ar[])
    {
    int b4s = _ar.length/4;
    int ret[] = new int[b4s];
    // The check slot is zeroed before the values are appended, so the last value in the digest
    // text is "0". The (int) cast keeps the low 32 bits, so digests with the top bit set still
    // match the signed hash4.
    int hash4 = get4(_ar, _ar.length-4);
    put4(_ar, _ar.length-4, 0);
    for ( int a=0; a<ret.length; a++ )
      {
      ret[a] = get4(_ar, a*4);
      _agst += "-"+Integer.toHexString(ret[a]);
      }
    if ( (int) Long.parseLong(SHA.compute(_agst).substring(0,8), 16) == hash4 )
      return( ret );
    return( null );
    }
  public static void put4(byte _ar[], int _offset, int _b4)
    {
    for ( int a=3; a>=0; a-- )
      {
      _ar[_offset+a] = (byte) _b4;
      _b4 >>= 8;
      }
    }
  private int[] validate(String _key)
    {
    int minlen = _key.indexOf('-',_key.indexOf('-')+1);
    int las = _key.lastIndexOf('-');
    // minlen is the index of the second dash, so this test demands exactly two dashes;
    // "AB-CD-EF-GH" fails it.
    if ( las > 0 && las == minlen )
      {
      String base = _key.substring(0,las);
      String pub = _key.substring(las+1);
      if ( pub.length() == 44 )
        {
        MP rsa_mod = new MP("164819723638313825551056106288601243245824986996568770873936233176408816317413");
        MP rsa_exp = new MP("17");
        MP msg = new MP( pub,62 );
        if ( msg.compare(rsa_mod) < 0 )
          {
          msg.expmod(rsa_exp,rsa_mod);
          byte b[] = U.stob(msg.toString(256,32));
          if ( b.length == 32 )
            return( getArray(base,b) );
          }
        }
      }
    return( null );
    }
  }

package priravik.server;

import com.pelvetro.util.ED;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Resolves domain names to a lat/long location using the place codes held in the
 * encoded vrdb.bin data file.
 */
public class DNSToLoc
{
// Constants
private static final int MAGIC = 0xaa6efc10;
private static final String REDIRECTION = "redir=";

// Variables
private static String m_filename = "vrdb.bin";
private static Hashtable m_vrdb = null; // Maps key=String domain name to val=String array of places, but may actually contain a redirection in array element 0

private static boolean compare(byte abyte0[], int i, int j)
{
        if(i < 4)
        {
                return false;
        } else
        {
                return (abyte0[i - 1] & 0xff) == (j & 0xff) && (abyte0[i - 2] & 0xff) == (j >> 8 & 0xff) && (abyte0[i - 3] & 0xff) == (j >> 16 & 0xff) && (abyte0[i - 4] & 0xff) == (j >> 24 & 0xff);
        }
}

/**
 * Parse one entry lying between off and end: a zero terminated name followed by the
 * lines of place codes for that name.
 */
private static void doFile(Hashtable h, byte abyte0[], int off, int end)
{
        char ac[] = new char[255];
        String s = null;
        int i;
        for(i = 0; i < Math.min(ac.length, end + 1 - off); i++)
        {
                if(abyte0[i + off] == 0)
                {
                        s = new String(ac, 0, i);
                        break;
                }
                ac[i] = (char)abyte0[i + off];
        }

        if(end - off + 1 - i > 0 && s != null)
        {
                String name = removeEnding(s, ".txt");
                byte abyte2[] = new byte[end - 1 - off - i];
                System.arraycopy(abyte0, i + off + 1, abyte2, 0, end - off - i - 1);
                h.put(name, toStrings(abyte2));
        }
}

/**
 * Return place info for this domain, or null if none is known.
 */
public static GeoObject lookup(String s)
{
 String[] sa;
 String s2;
 int i;

 if (s == null)
  return(null);

 s = s.toLowerCase();
 if (s.endsWith("."))
 {
  if (s.length() <= 1)
   return(null);
  else
   s = s.substring(0, s.length() - 1);
 }
 s2 = s;

 // Walk up the domain hierarchy looking for place codes
 i = s2.indexOf('.');
 while (i >= 0)
 {
  sa = (String[])m_vrdb.get(s2);
  if (sa != null && sa.length == 1)
   if(sa[0].startsWith(REDIRECTION))
    sa = (String[])m_vrdb.get(sa[0].substring(REDIRECTION.length()));
  if (sa != null)
  {
   for (int a = 0 ; a < sa.length ; a++)
   {
    String sLoc = matchPlaceCode(s.toLowerCase(), sa[a]);
    if (sLoc != null)
     return(Places.toGeo(sLoc));
   }
  }

  s2 = s2.substring(i + 1);
  i = s2.indexOf('.');
 }
 return(null);
}

private static String matchPlaceCode(String sHost, String s2)
{
 String sUnit;
 String sPlace;
 String g;
 int n;
 int m;

 m = s2.indexOf(',');
 if (m <= 0 || m >= s2.length())
  return(null);

 // Find out code
 sUnit = s2.substring(0, m);
 sPlace = s2.substring(m + 1);
 n = sUnit.indexOf('+');
 if (n > 0 && n < sUnit.length())
 {
  String s = sUnit.substring(0, n);
  String s3 = sUnit.substring(n + 1);

  // The part before the '+' must be present in the host
  if (sHost.indexOf(s) == -1)
   return(null);
  else
   sUnit = s3;
 }
 else if (sUnit.startsWith("*"))
 {
  return(sHost.indexOf(sUnit.substring(1)) == 0 ? sPlace : null);
 }

 // Code must be present
 g = sUnit;
 return(sHost.indexOf(g) >= 0 ? sPlace : null);
}


public static synchronized void reboot()
{
        byte abyte0[] = Util.readFile((new File(Boot.dataDir(), m_filename)).toString());
        Hashtable h = new Hashtable(120);
        if(abyte0 != null)
        {
                abyte0 = ED.dec(abyte0);
                if(abyte0.length > 4)
		{
			int last = 0;
			for(int i = 4; i < abyte0.length; i++) 
			{
				// Entries are separated by the magic number
				if(compare(abyte0, i, MAGIC))
				{
					doFile(h, abyte0, last, i - 4);
					last = i;
				}
			}
		}
        }
        m_vrdb = h;
}

private static String removeEnding(String s, String s1)
{
        if(s.endsWith(s1))
                s = s.substring(0, s.length() - s1.length());
        return s;
}

private static String[] toStrings(byte abyte0[])
{
        String s = new String(abyte0);
        StringTokenizer stringtokenizer = new StringTokenizer(s, "\r\n");
        String as[] = new String[stringtokenizer.countTokens()];
        for(int i = 0; i < as.length; i++)
                as[i] = stringtokenizer.nextToken();

        return as;
}

}

/*
 * Holds an IPv4 network parsed from "a.b.c.d/bits" text as a numeric network and prefix length.
 * bOk records whether parsing gave a usable range, and every query returns false, 0 or "???" when
 * it did not. Address conversion is delegated to IP.
 */
package priravik.rta;

public class CIDR
{

    public CIDR(String strCidr)
    {
        try
        {
            // A missing slash, or one at index 0, treats the whole text as one address with 32
            // bits. Any parse exception leaves bOk false.
            int n = strCidr.indexOf('/');
            lNet = IP.toNum(n <= 0 ? strCidr : strCidr.substring(0, n), false);
            nBits = n <= 0 ? 32 : Integer.parseInt(strCidr.substring(n + 1));
            // A prefix of 0 is accepted for any address. Otherwise the network must be non-zero
            // and the prefix between 1 and 32.
            bOk = nBits == 0 || lNet != 0L && nBits >= 1 && nBits <= 32;
        }
        catch(Exception ex) { }
    }

    public long getBase()
    {
        long    lMask = mask();
        long    lBase = lNet & lMask;
        return bOk ? lBase : 0L;
    }

    public String getDesc() {
        long    lMask = mask();
        long    lBase = lNet & lMask;
        return( !bOk ? "???"
                     : nBits == 0 ? "any ip address"
                                  : nBits == 32 ? IP.toIP(lBase) : IP.toIP(lBase) + " - " + IP.toIP(lBase + ~lMask));
    }

    public long getlNet()
    {
        return lNet;
    }

    public boolean isIn(String strIP)
    {
        long lMask = mask();
        return bOk ? (lNet & lMask) == (IP.toNum(strIP) & lMask) : false;
    }

    public boolean isInRange(String strIP, int mode)
    {
        long lMask = mask();
        // Compares the masked values: mode 2 is true when the address lies above this network, and
        // any other mode when it lies below.
        return bOk ? mode != 2 ? (lNet & lMask) > (IP.toNum(strIP) & lMask) : (lNet & lMask) < (IP.toNum(strIP) & lMask) : false;
    }

    // Each entry has the form "cidr,value"; returns the value of the first entry whose range holds the address
    public static String lookup(String strRanges[], String strIP)
    {
        int i = strRanges == null ? 0 : strRanges.length;
        
        for(int j = 0; j < i; j++)
        {
            String strEntry = strRanges[j];
            if(strEntry != null && strEntry.length() > 0)
            {
                // Null, empty and comma-less entries are skipped; the returned value is everything
                // after the first comma.
                int k = strEntry.indexOf(",");
                if(k >= 0 && IP.isInCidr(strEntry.substring(0, k), strIP))
                    return strEntry.substring(k + 1);
            }
        }

        return null;
    }

    public final long mask() {
        // Shifts the all-ones int left by 32 - nBits and widens it unsigned, so 24 bits gives
        // 0xffffff00. Zero is handled apart because an int shift by 32 leaves the value unchanged.
        return nBits <= 0 ? 0L : 0xffffffffL & 0xffffffff << 32 - nBits;
    }

    public final long range()
    {
        return 1 << nBits;
    }

    public final long rangeleft()
    {
        return 1 << 32 - nBits;
    }

    private long lNet;
    private int nBits;
    private boolean bOk;
}

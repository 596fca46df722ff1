/*
 * Represents one access rule: an inclusive numeric IP range, an optional URL pattern, a permission
 * code and an optional username. fromString reads the stored form with numeric bounds.
 * fromWebString reads a form that gives dotted addresses, either a single address or "start-end".
 * Both return null on any malformed input. Letters map to the PERMISSION constants in both
 * directions, and unknown letters or codes become deny (4, 'd').
 */
package priravik.server;

import java.util.StringTokenizer;

public class ACLItem
{

    private ACLItem()
    {
    }

    /**
     * Takes the fields permission letter, start, end, URL, and an optional username, where "-"
     * stands for null. For example, "l,100,200,/x*,bob" gives auto-logon for 100 to 200 with
     * pattern "/x*" for user bob. StringTokenizer skips empty fields, so ",," would shift the
     * later fields one place left.
     */
    public static ACLItem fromString(String s)
    {
        try
        {
            ACLItem aclitem = new ACLItem();
            StringTokenizer stringtokenizer = new StringTokenizer(s, ",");
            aclitem.nPermission = charToPermission(stringtokenizer.nextToken().charAt(0));
            aclitem.lStartIP = Long.parseLong(stringtokenizer.nextToken());
            aclitem.lEndIP = Long.parseLong(stringtokenizer.nextToken());
            String s1 = stringtokenizer.nextToken();
            String s2 = stringtokenizer.hasMoreTokens() ? stringtokenizer.nextToken() : null;
            aclitem.url = "-".equals(s1) ? null : s1;
            aclitem.username = "-".equals(s2) ? null : s2;
            return aclitem;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static ACLItem fromWebString(String s)
    {
        try
        {
            ACLItem aclitem = new ACLItem();
            StringTokenizer stringtokenizer = new StringTokenizer(s, ",");
            aclitem.nPermission = charToPermission(stringtokenizer.nextToken().charAt(0));
            s = stringtokenizer.nextToken();
            if(s.indexOf("-") >= 0)
            {
                int i = s.indexOf("-");
                aclitem.lStartIP = ipToNum(s.substring(0, i));
                aclitem.lEndIP = ipToNum(s.substring(i + 1));
            } else
            {
                aclitem.lStartIP = ipToNum(s);
                aclitem.lEndIP = aclitem.lStartIP;
            }
            String s1 = stringtokenizer.nextToken();
            String s2 = stringtokenizer.hasMoreTokens() ? stringtokenizer.nextToken() : null;
            aclitem.url = "-".equals(s1) ? null : s1;
            aclitem.username = "-".equals(s2) ? null : s2;
            return aclitem;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    private static int charToPermission(char c)
    {
        switch(c)
        {
            case 97: // 'a'
                return 1;

            case 108: // 'l'
                return 5;

            case 114: // 'r'
                return 2;

            case 109: // 'm'
                return 3;

            case 117: // 'u'
                return 6;

            case 100: // 'd'
            default:
                return 4;
        }
    }

    public static char permissionToChar(int i)
    {
        switch(i)
        {
            case 1:
                return 'a';

            case 5:
                return 'l';

            case 2:
                return 'r';

            case 3:
                return 'm';

            case 6:
                return 'u';

            case 4:
            default:
                return 'd';
        }
    }

    /**
     * Checks that there are at least four dot-separated parts, each an integer from 0 to 255,
     * before handing the string to IPToRIR. A short or non-numeric address throws, and
     * fromWebString turns that into null.
     */
    private static long ipToNum(String s)
    {
        StringTokenizer stringtokenizer = new StringTokenizer(s, ".");
        if(!isIPPartOK(stringtokenizer.nextToken()))
            throw new NumberFormatException();
        if(!isIPPartOK(stringtokenizer.nextToken()))
            throw new NumberFormatException();
        if(!isIPPartOK(stringtokenizer.nextToken()))
            throw new NumberFormatException();
        if(!isIPPartOK(stringtokenizer.nextToken()))
            throw new NumberFormatException();
        else
            return IPToRIR.ipToNum(s);
    }

    private static boolean isIPPartOK(String s)
    {
        int i = Integer.parseInt(s);
        if(i < 0 || i > 255)
            return false;
        else
            return true;
    }

    /**
     * The start and end bounds are both inclusive, as ACL compares them with >= and <=.
     */
    public long lStartIP;
    public long lEndIP;
    /**
     * A null value matches every URL in ACL.urlMatches.
     */
    public String url;
    public int nPermission;
    /**
     * Only rules with permission 5 (auto-logon) use this, in ACL.getUser.
     */
    public String username;
    public static final int PERMISSION_ALLOW = 1;
    public static final int PERMISSION_REPORTING = 2;
    public static final int PERMISSION_ADMIN = 3;
    public static final int PERMISSION_DENY = 4;
    public static final int PERMISSION_AUTOLOGON = 5;
    public static final int PERMISSION_ANYLOGON = 6;
}

package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ACL extends ISharedConfig
{

    private static final File ACL_FILE = new File(Boot.storageDir(), "acl.txt");

    private Vector m_acl;

    public ACL()
    {
        m_acl = new Vector();
        load();
    }

    protected String getFileName() // ISharedConfig
    {
        return ACL_FILE.toString();
    }

    public void init()
    {
        Boot.getSharedConfig().addHook(ACL_FILE, this, (byte) 1);
    }

    public void load()
    {
        String asLines[] = IO.readFileLines(ACL_FILE.toString());
        Vector vector = new Vector();
        for(int i = 0; asLines != null && i < asLines.length; i++)
        {
            ACLItem aclitem = ACLItem.fromString(asLines[i]);
            if(aclitem != null)
                vector.addElement(aclitem);
        }

        m_acl = vector;
    }

    public int getPermission(String s, String s1)
    {
        long l = IPToRIR.ipToNum(s);
        Enumeration enumeration = m_acl.elements();
        while(enumeration.hasMoreElements()) 
        {
            ACLItem item = (ACLItem)enumeration.nextElement();
            if(l >= item.lStartIP && l <= item.lEndIP && urlMatches(s1, item.url) && item.nPermission != 5)
                return item.nPermission;
        }
        return 1;
    }

    private static boolean urlMatches(String s, String s1)
    {
        if(s1 == null)
            return true;
        boolean flag = false;
        StringTokenizer stringtokenizer = new StringTokenizer(s1, "*", true);
        int i = 0;
        while(stringtokenizer.hasMoreTokens()) 
        {
            String s2 = stringtokenizer.nextToken();
            if("*".equals(s2))
            {
                flag = true;
            } else
            {
                if(i >= s.length())
                    return false;
                int j = flag && !stringtokenizer.hasMoreTokens() ? s.lastIndexOf(s2) : s.indexOf(s2, i);
                if(!flag && j != i)
                    return false;
                if(j < i)
                    return false;
                i = j + s2.length();
                flag = false;
            }
        }
        if(!flag && i != s.length())
            return false;
        else
            return true;
    }

    public User getUser(String s)
    {
        long l = IPToRIR.ipToNum(s);
        Enumeration enumeration = m_acl.elements();
        while(enumeration.hasMoreElements())
        {
            ACLItem aclitem = (ACLItem)enumeration.nextElement();
            if(l >= aclitem.lStartIP && l <= aclitem.lEndIP && aclitem.nPermission == 5)
            {
                String s1 = aclitem.username;
                Users users = Boot.getUsers(false);
                User user = users != null ? users.getUser(s1) : null;
                if(user != null)
                    return user;
            }
        }

        return null;
    }

    public void setACL(Vector vector)
    {
        m_acl = vector;
    }

    public Vector getList()
    {
        return m_acl;
    }

    protected String doSave()
    {
        StringBuffer stringbuffer = new StringBuffer();
        Enumeration enumeration = m_acl.elements();
        while(enumeration.hasMoreElements()) 
        {
            ACLItem aclitem = (ACLItem)enumeration.nextElement();
            String s = aclitem.url != null ? aclitem.url : "-";
            String s2 = aclitem.username != null ? aclitem.username : "-";
            stringbuffer.append(ACLItem.permissionToChar(aclitem.nPermission) + "," + aclitem.lStartIP + "," + aclitem.lEndIP + "," + s + "," + s2).append("\r\n");
        }
        FileWriter filewriter = null;
        String s1;
        try
        {
            String s3 = stringbuffer.toString();
            s1 = Boot.getSharedConfig().postUpdate(ACL_FILE, s3, FileChangeSpec.TYPE_ASCII);
            if(s1 == null)
            {
                filewriter = new FileWriter(ACL_FILE);
                filewriter.write(s3);
            }
            return s1;
        }
        catch(Exception exception)
        {
            Boot.appLog("ACL.doSave exception:" + exception.getMessage());
            s1 = "error:" + exception;
        } finally
        {
            try
            {
                filewriter.close();
            }
            catch(Exception e){}
        }
        return s1;
    }

    public boolean updateConfig()
    {
        load();
        return true;
    }
}

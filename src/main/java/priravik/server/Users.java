package priravik.server;

import com.pelvetro.crypt.SHA;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Users database. Users have associated privileges defined using an integer mask.
 */
public class Users extends ISharedConfig {
    private static File FILE = new File(Boot.storageDir(),"users.db");
    private Hashtable m_users;
    /**
     * Create users database
     */
    public Users() {
        load();
    }
    protected String getFileName() { return FILE.toString(); }
    
    /**
     * Initialise class - register with SharedConfig NOW.
     */
    public void init() {
        Boot.getSharedConfig().addHook(FILE, this, (byte) 1);
    }
    /**
     * Add new user, replacing any existing user with the same name
     * @param s username
     * @param pw user's password
     * @return new user
     */
    public User addUser(String s, String pw) {
        User u = new User(s, pw);
        m_users.put(s, u);
        return u;
    }
    /**
     * Remove user from list
     * @param s username
     * @return true if user deleted, false if user not found
     */
    public boolean deleteUser(String s) {
        if(m_users.remove(s) != null) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Get user from username
     * @param s username
     * @return user with that username, or null if not found
     */
    public User getUser(String s) {
        return (User) m_users.get(s);
    }
    /**
     * Get array of users
     * @return array of users
     */
    public User[] getUsers() {
        Vector v = new Vector();
        Enumeration e = m_users.elements();
        while(e.hasMoreElements()) {
                v.addElement((User) e.nextElement());
        }
        return (User[]) Util.renderVector(v, User.class);
    }
    /**
     * Get public user (the user named 'public')
     * @return public user
     */
    public User getPublicUser() {
        return (User) m_users.get("public");
    }
    /**
     * Load database
     */
    private void load() {
        m_users = new Hashtable();

        if(FILE.exists()) {
            DataInputStream fis = null;
            try {
                fis = new DataInputStream(new FileInputStream(FILE));
                String s, key;
                int i;
                User u;
                
                while( (s=fis.readLine()) != null ) {
                    i = s.indexOf('=');
                    key = (i > 0? s.substring(0,i) : null);
                    u = (i > 0 && i < s.length()-1? User.fromString(key, s.substring(i+1)) : null);
                    
                    if(key != null && u != null) {
                        m_users.put(key, u);
                    }
                }
            } catch(Exception e) {
            } finally {
                try {fis.close();} catch (Exception e) {}
            }
        }
        // public user always exists, with its default permissions
        if(!m_users.containsKey("public"))  {
            User u  = addUser("public", null);
            u.setAuthorised(1, true);
            u.setAuthorised(2, true);
            u.setAuthorised(4, true);
            u.setAuthorised(16, true);
            u.setAuthorised(32, true);
            u.setAuthorised(64, true);
            u.setAuthorised(128, true);
            u.setAuthorised(256, true);
            u.setAuthorised(512, true);
            u.setAuthorised(1024, true);
        }
        if(!m_users.containsKey("admin"))  {
            GlobalSettings gs = Boot.getGlobalSettings(true);
            String adminpass = gs.getAdminPassword();
            if(adminpass == null || "".equals(adminpass)) {
                adminpass = getDefaultPassword();
            }
            addUser("admin", SHA.compute(adminpass)).setAuthMask(0x7fffffff);
            gs.setAdminPassword("");
            gs.save(null, null, null, 1L);
        }
    }

    /**
     * Convenience method - returns true if admin user has default password...
     * @return true if admin user exists and still has default password
     */
    public boolean isAdminDefaultPassword() {
        User u = getUser("admin");
        if(u != null && SHA.compute(getDefaultPassword()).equals(u.getPasswordHash())) {
            return true;
        } else {
            return false;
        }
    }
    public String getDefaultPassword() { return "admin123"; }
    
    /**
     * Save database. Returns the result of posting the update to the shared config
     * (null if the local file is written), or an error message on failure.
     */
    protected String doSave() {
        Enumeration e;
        String key;
        User u;
        StringBuffer sb = new StringBuffer();

        e = m_users.keys();
        while(e.hasMoreElements()) {
            key = (String) e.nextElement();
            u = (User) m_users.get(key);
            sb.append(key).append('=').append(u.toString()).append('\n');
        }

        String s = null;
        FileWriter fos = null;        
        try {
            String data = sb.toString();
            // tell other servers that file is changing
            if( (s=Boot.getSharedConfig().postUpdate(FILE, data, FileChangeSpec.TYPE_ASCII)) == null) {
                // save change to local file
                fos = new FileWriter(FILE);
                fos.write(data);
            }
        } catch (Exception ex) {
            Boot.appLog("Users.doSave exception:"+ex.getMessage());
            s = "error:"+ex;
        } finally {
            try {fos.close();} catch (Exception ex) {}
        }
        return s;
    }

    /**
     * Reload users on-the-fly with new config in {@link #FILE}
     */
    public boolean updateConfig() {
        load();
        return true;
    }
}

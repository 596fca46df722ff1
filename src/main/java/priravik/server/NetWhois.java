package priravik.server;

import com.pelvetro.io.IO;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides functions to lookup Whois data for an IP address.
 * 
 */
public class NetWhois
{
    // A list of ip addresses that need to be looked up (synchronized).
    static Vector g_pending = new Vector();

    // A table of cached results (synchronized).
    private static Hashtable g_lookups = new Hashtable();

    // The worker thread that processes the 'pending' list for lookups.
    static Thread g_lookup = null;

    // The run flag.
    static boolean g_bRunning = true;

    /**
     * This is the rir to query first.
     */
    private int m_rir;

    private String m_ip;

    private String m_isp;

    private String[] m_lines;
    
    private GeoObject m_location;
    
    /**
     * Removes any stale cache items from the whois cache directory.
     */
    private static void cleanWhoisCache()
    {
        long msNow = System.currentTimeMillis();

        String as[] = null;
        int days = INI.getNetWhoisCacheDays();
        Boot.appLog("NetWhois.cleanWhoisCache() getCacheDir=" + getCacheDir() + " cache days=" + days);

        try
        {
            as = getCacheDir().list();
        }
        catch (SecurityException _ex)
        {
            return;
        }
        if (as == null)
            return;

        String folder = getCacheDir().toString();

        // Remove any old cache files.
        for (int j = 0; j < as.length; j++)
        {
            String fname = as[j];
            String fpath = folder + IO.sep + fname;
            File file2 = new File(fpath);

            long msLastModified = file2.lastModified();
            long ageDays = 0;
            if (msLastModified > 0)
                ageDays = (msNow - msLastModified) / (1000 * 60 * 60 * 24);
            if (ageDays > days)
            {
                Boot.appLog("NetWhois.cleanWhoisCache() " + (j + 1) + "/" + as.length + " deleting file " + fpath);
                file2.delete();
            }
        }
    }

    /**
     * Stops the lookup thread.
     */
    public static void stop()
    {
        g_bRunning = false;

        try
        {
            g_lookup.interrupt();
        }
        catch (Exception e)
        {
        }

        long maxTime = 60 * 1000;
        long startTime = System.currentTimeMillis();
        while (g_lookup != null && System.currentTimeMillis() - startTime < maxTime)
        {
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Initializes the whois lookup thread as needed.
     */
    private static void init()
    {
        if (g_lookup != null || !g_bRunning)
            return;

        cleanWhoisCache();

        Runnable main = new Runnable()
        {
            public void run()
            {
                while (g_bRunning)
                {
                    try
                    {
                        while (g_pending.size() > 0)
                        {
                            String ip = (String) g_pending.firstElement();
                            new NetWhois(ip);
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        Thread.sleep(1000 * 60);
                    }
                    catch (Exception e)
                    {
                    }
                }
                g_lookup = null;
            }
        };

        Thread t = new Thread(main, "MCS-NetWhois-MainLookupThread-" + main.hashCode());

        g_lookup = t;
        t.start();
    }

    /**
     * Returns any previously cached whois results.
     */
    private static NetWhois getCachedWhois(String ip)
    {
        NetWhois nw;

        nw = getLocalWhois(ip);
        if (nw != null)
            return nw;

        nw = (NetWhois) g_lookups.get(ip);
        if (nw != null)
        {
            return nw;
        }

        return getDiskCachedWhois(ip);
    }

    /**
     * Saves a whois result to a disk cache.
     */
    private static void saveToCache(NetWhois w)
    {
        if (w.getResponseLines() == null)
            return;

        IO.writeFileLines(getFilename(w.getIP(), w.getInitialQueryRIR()).toString(), w.getResponseLines());
    }

    /**
     * Returns a full pathname of a cache file.
     */
    private static File getFilename(String ip, int rir)
    {
        // Note: only the first rir is involved in the cache filenames.
        String name = rir + "-" + ip + ".txt";

        return new File(getCacheDir(), name);
    }

    /**
     * Returns a handle to the whois disk cache directory.
     */
    private static File getCacheDir()
    {
        return Boot.netWhoisDir();
    }

    /**
     * Returns any previously cached whois results from the disk.
     */
    private static NetWhois getDiskCachedWhois(String ip)
    {
        int rir = IPToRIR.getRIR(ip);
        if (rir == -1) // unknown
            rir = 1; // guess ARIN
        String[] lines = loadCachedResult(ip, rir);
        if (lines == null)
            return null;
        return new NetWhois(ip, rir, lines);
    }

    /**
     * Loads a response from a disk cache file.
     */
    private static String[] loadCachedResult(String ip, int rir)
    {
        return IO.readFileLines(getFilename(ip, rir).toString());
    }
    
    /**
     * Returns a locally generated whois for some well-known addresses.
     */
    private static NetWhois getLocalWhois(String ip)
    {
        int rir = IPToRIR.getRIR(ip);
        if (rir == 0) // local network
        {
            return new NetWhois(ip, rir);
        }
        
        return null;
    }

    public static synchronized NetWhois getNetWhoisFor(String ip)
    {
        NetWhois w = getCachedWhois(ip);

        if (w != null)
            return w;

        // Attempt to queue a pending lookup.
        synchronized (g_pending)
        {
            init();
            if (!g_pending.contains(ip))
            {
                g_pending.addElement(ip);
                g_lookup.interrupt();
            }
        }

        return null;
    }

    private static void addResult(String ip, NetWhois w)
    {
        synchronized (g_pending)
        {
            g_pending.removeElement(ip);
            g_lookups.put(ip, w);
        }
    }
    
    private static GeoObject getArinGEO(String[] lines)
    {
        if (lines == null)
            return null;

        // Check the ARIN state and country for an exact match.
        String stateProv = findLine(lines, "StateProv");
        if (stateProv != null)
        {
            String city = findLine(lines, "City");
            if (city != null)
            {
                String place = city.toLowerCase() + "-" + stateProv.toLowerCase();
                if (Places.isPlace(place))
                    return Places.toGeo(place);
            }
        }

        String country = findLine(lines, "Country");

        String postalCode = findLine(lines, "PostalCode");
        try
        {
            String countryStr = CountryCodes.ccToCountry("us");
            String city = findLine(lines, "City");
            if (city != null)
                countryStr = city + ", " + countryStr;

            // Only a numeric postal code is usable.
            Integer.parseInt(postalCode);
            if (country.equals("US"))
                return new GeoObject(null, postalCode, countryStr);
        }
        catch (Exception e)
        {
            Boot.appLog("NetWhois.getArinGeo exception:" + e.getMessage());
        }

        if (country != null)
        {
            String city = findLine(lines, "City");
            if (city != null)
            {
                String place = country.toLowerCase() + "-" + city.toLowerCase();
                if (Places.isPlace(place))
                    return Places.toGeo(place);
            }
        }

        if (country != null && Places.isPlace(country.toLowerCase()))
            return Places.toGeo(country.toLowerCase());
        return null;
    }
    
    private static GeoObject getOtherGEO(String[] lines)
    {       
        String cc = findLine(lines, "country");
        if (cc != null)
            cc = cc.toLowerCase();

        if (cc != null)
        {
            cc = cc.toLowerCase();

            if (cc.equals("gb"))
                cc = "uk";

            String desc = findLine(lines, "descr");
            StringTokenizer st;

            // Check for the city.
            if (desc != null)
            {
                st = new StringTokenizer(desc, "\n;, ");
                String key = null;
                while (st.hasMoreTokens())
                {
                    String city = st.nextToken().trim();
                    if (city != null)
                    {
                        key = cc + "-" + city.toLowerCase();

                        if (Places.isPlace(key))
                            return Places.toGeo(key);
                    }
                }
            }

            // Check for the city.
            String address = findLine(lines, "address");
            if (address != null)
            {
                st = new StringTokenizer(address, "\n");
                while (st.hasMoreTokens())
                {
                    String key = cc + "-" + st.nextToken().toLowerCase().trim();
                    if (Places.isPlace(key))
                        return Places.toGeo(key);
                }
            }
        }

        if (cc != null && Places.isPlace(cc))
            return Places.toGeo(cc);
        
        return null;
    }

    NetWhois(String ip)
    {
        this(ip, IPToRIR.getRIR(ip));
    }

    /**
     * Constructs a new NetWhois object.
     */
    private NetWhois(String ip, int rir, String[] lines)
    {
        m_ip = ip;
        m_rir = rir;
        m_lines = lines;

        if (rir == 0) // local network
            m_isp = "[Local Network]";
        else if (rir == 1 || rir == -1) // ARIN or unknown
        {
            m_isp = getArinISPDesc(m_lines);
            m_location = getArinGEO(m_lines);
        }
        else if (rir == 2) // RIPE
        {
            m_isp = getRipeISPDesc(m_lines);
            m_location = getOtherGEO(m_lines);
        }
        else if (rir == 5) // AFRINIC
        {
            m_isp = getAfrinicISPDesc(m_lines);
            m_location = getOtherGEO(m_lines);
        }
        else
        {
            m_isp = getRPSLISPDesc(m_lines);
            m_location = getOtherGEO(m_lines);
        }

        addResult(ip, this);
    }

    /**
     * Constructs a new NetWhois object.
     */
    private NetWhois(String ip, int rir)
    {
        m_ip = ip;
        m_rir = rir; // Initialize to the requested RIR.

        if (rir == 0) // local network
            m_isp = "[Local Network]";
        else if (rir == 1 || rir == -1) // ARIN or unknown
            doArin(ip, true);
        else if (rir == 2) // RIPE
            doRipe(ip);
        else
        {
            // RPSL
            String server = IPToRIR.getServer(rir);
            if (server != null)
                doRPSL(server, ip);
        }

        if (!redirect())
        {
            addResult(ip, this);
            saveToCache(this);
        }
    }

    private static String getRPSLISPDesc(String[] lines)
    {
        int i;
        boolean gotNetName;
        String descr;
        String line;

        // Try to find an 'owner' value.
        for (int x = 0; x < lines.length; x++)
        {
            line = lines[x].trim();
            if (line.startsWith("owner:"))
            {
                return line.substring("owner:".length()).trim();
            }
        }

        // Try for a descr after a netname.
        i = 0;
        descr = null;
        gotNetName = false;
        for (i = 0; i < lines.length; i++)
        {
            line = lines[i].trim();

            if (line.startsWith("netname:"))
            {
                gotNetName = true;
                if (descr != null)
                    return (descr);
            }

            if (line.equals("") && gotNetName)
                break;
            if (line.equals("") && !gotNetName)
                descr = null;
            if (line.startsWith("descr:"))
            {
                descr = line.substring("descr:".length()).trim();
                if (gotNetName)
                    return descr;
            }
        }

        return descr;
    }

    private static String getAfrinicISPDesc(String[] lines)
    {
        int i;
        boolean gotNetName;
        String descr;
        String line;

        // Try for a descr after a netname.
        i = 0;
        descr = null;
        gotNetName = false;
        for (i = 0; i < lines.length; i++)
        {
            line = lines[i].trim();

            if (line.startsWith("netname:"))
            {
                gotNetName = true;
                if (descr != null)
                    return (descr);
            }

            if (line.equals("") && gotNetName)
                break;
            if (line.equals("") && !gotNetName)
                descr = null;
            if (line.startsWith("descr:"))
            {
                descr = line.substring("descr:".length()).trim();
                if (gotNetName)
                    return descr;
            }
        }

        return descr;
    }

    private static String getArinISPDesc(String[] lines)
    {
        return findLine(lines, "OrgName");
    }

    /**
     * Returns the rir to be queried 1st.
     */
    private int getInitialQueryRIR()
    {
        return m_rir;
    }

    /**
     * Returns the IP address of interest.
     */
    private String getIP()
    {
        return m_ip;
    }

    /**
     * Returns the ISP found for the IP address.
     */
    public String getISP()
    {
        return m_isp == null ? "[Network for " + m_ip + "]" : m_isp;
    }

    /**
     * Returns the best known location described by the found whois response.
     */
    public GeoObject getLocation()
    {
        return m_location == null ? GeoObject.NULLGEO : m_location;
    }

    /**
     * Returns true if the response referred to another RIR and a new lookup was started there.
     */
    private boolean redirect()
    {
        if (m_lines == null || m_lines.length == 0)
            return false; // No redirect.

        int rir = getRedirectServer();
        if (rir < 0)
            return false;

        new NetWhois(m_ip, rir);
        return true;
    }

    private int getRedirectServer()
    {
        switch (m_rir)
        {
            case 1:
            case 3:
            case 5:
                return getArinRedirectServer();
            case 2:
            case 4:
                return getRipeRedirectServer();
            default:
                return -1;
        }
    }

    private int getRipeRedirectServer()
    {
        String org = findLine(m_lines, "org");
        if ("ORG-AFNC1-RIPE".equals(org))
            return 5; // AFRINIC
        return -1;
    }

    private int getArinRedirectServer()
    {
        String refer = findLine(m_lines, "ReferralServer");
        if (refer == null)
            return -1;

        if (refer.indexOf(IPToRIR.getServer(5)) > 0)
            return 5;
        if (refer.indexOf(IPToRIR.getServer(4)) > 0)
            return 4;
        if (refer.indexOf(IPToRIR.getServer(3)) > 0)
            return 3;
        if (refer.indexOf(IPToRIR.getServer(2)) > 0)
            return 2;
        return -1;
    }

    /**
     * Returns the raw response from the whois query.
     */
    public String[] getResponseLines()
    {
        return m_lines;
    }

    private static String findLine(String[] lines, String field)
    {
        if (lines == null)
            return null;
        if (field == null)
            return null;

        String line;
        String val;
        field = field.toLowerCase();
        for (int x = 0; x < lines.length; x++)
        {
            line = lines[x].trim();
            if (line.toLowerCase().startsWith(field + ":"))
            {
                val = line.substring(field.length() + 1).trim();
                return val;
            }
        }

        return null;
    }

    private boolean doRPSL(String server, String query)
    {
        String str[] = doLookup(server, query);
        if (str == null)
            return false;

        // Try to find an 'owner' value.
        String line;
        for (int x = 0; x < str.length; x++)
        {
            line = str[x].trim();
            if (line.startsWith("owner:"))
            {
                m_isp = line.substring("owner:".length()).trim();
                break;
            }
        }

        // Try for a descr after a netname.
        if (m_isp == null)
        {
            int i = 0;
            String descr = null;
            boolean gotNetName = false;
            for (i = 0; i < str.length; i++)
            {
                line = str[i].trim();

                if (line.startsWith("netname:"))
                {
                    gotNetName = true;
                    if (descr != null)
                        break;
                }

                if (line.equals("") && gotNetName)
                    break;
                if (line.equals("") && !gotNetName)
                    descr = null;
                if (line.startsWith("descr:"))
                {
                    descr = line.substring("descr:".length()).trim();
                    if (gotNetName)
                        break;
                }
            }
            m_isp = descr;
        }

        m_location = getOtherGEO(str);
        
        m_lines = str;
        return true;
    }

    private boolean doRipe(String ip)
    {
        String str[] = doLookup(IPToRIR.getServer(2), "-T route " + ip);

        if (str == null)
            return false;

        // RIPE
        m_isp = getRipeISPDesc(str);
        m_location = getOtherGEO(str);
        
        m_lines = str;
        return true;
    }

    private static String getRipeISPDesc(String[] lines)
    {
        String descr = null;

        for (int x = 0; x < lines.length && descr == null; x++)
        {
            String line = lines[x].toLowerCase();
            if (line.startsWith("descr:"))
            {
                descr = new String(lines[x].substring("descr:".length()).trim());
            }
        }

        return descr;
    }

    private boolean doArin(String ip, boolean bDelve)
    {
        String str[] = doLookup("whois.arin.net", "- n " + ip);

        if (str == null)
            return false;

        // Find the smallest network containing the ip address.
        //////////////////////////////////////////////////////////
        long bestAddrs = 0;
        String bestDesc = null;
        String bestHandle = null;
        for (int x = 0; x < str.length - 1; x++)
        {
            // Isolate the string up to the open paren. Return if none.
            int nOpenParen = str[x].lastIndexOf('(');
            int nCloseParen = str[x].lastIndexOf(')');
            int nDescEnd = 0;
            if (nOpenParen > 0 && nCloseParen >= nOpenParen)
            {
                nDescEnd = str[x].substring(0, nOpenParen).trim().lastIndexOf(' ');
            }

            if (nDescEnd > 0)
            {
                String descr = str[x].substring(0, nDescEnd).trim();
                String handle = str[x].substring(nOpenParen + 1, nCloseParen);

                // Isolate the rest of the fields.
                StringTokenizer st = new StringTokenizer(str[x].substring(nCloseParen + 1).trim());
                long minIP = 0, maxIP = 0, numAddrs = 0;
                if (st.countTokens() >= 3)
                {
                    minIP = IPToRIR.ipToNum(st.nextToken());
                    st.nextToken();
                    maxIP = IPToRIR.ipToNum(st.nextToken());
                    numAddrs = (minIP > 0 && maxIP >= minIP ? maxIP - minIP + 1 : 0);
                }

                // Save the descr with the smallest number of addresses.
                if (numAddrs > 0 && (bestAddrs == 0 || numAddrs < bestAddrs))
                {
                    bestAddrs = numAddrs;
                    bestDesc = descr;
                    bestHandle = handle;
                }
            }
        }

        // Delve into the handle.
        /////////////////////////
        if (bDelve && bestHandle != null)
        {
            str = doLookup("whois.arin.net", "n ! " + bestHandle);
            if (str == null)
                return false;

            for (int x = 0; x < str.length; x++)
            {
                String line = str[x].toLowerCase();
                if (line.startsWith("descr:"))
                {
                    bestDesc = new String(line.substring("descr:".length()).trim());
                    break;
                }
            }
            
            m_location = getArinGEO(str);
        }

        m_lines = str;
        m_isp = bestDesc;
        return true;
    }

    private static String[] doLookup(String server, String query)
    {
        Socket soc = null;
        DataInputStream is = null;
        OutputStream os = null;

        try
        {
            String line;
            Vector v = new Vector();
            
            soc = new Socket(server, 43);
            soc.setSoTimeout(60 * 1000);
            is = new DataInputStream(soc.getInputStream());
            os = soc.getOutputStream();

            os.write((query + "\r\n").getBytes());

            while ((line = is.readLine()) != null)
                v.addElement(line);

            return toStrings(v);
        }
        catch (Exception e)
        {
            // Failed. Return null.
        }
        finally
        {
            try
            {
                soc.close();
            }
            catch (Exception eIgnore)
            {
            }
            try
            {
                is.close();
            }
            catch (Exception eIgnore)
            {
            }
            try
            {
                os.close();
            }
            catch (Exception eIgnore)
            {
            }
        }
        return null;
    }

    private static String[] toStrings(Vector v)
    {
        String[] str = new String[v.size()];
        for (int x = 0; x < str.length; x++)
            str[x] = (String) v.elementAt(x);
        return str;
    }
}

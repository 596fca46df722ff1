/*
 * Holds an in-memory table from place keys to "name:where" strings and turns address text into a
 * GeoObject by probing it. reboot replaces the table with entries parsed from VDB's lines; until
 * then it is empty and every lookup misses. The fromAddress methods derive a country code from the
 * address or a host name, try a US postal code or "city-state" key, then "cc-word" keys and the
 * bare code. The first key the table holds wins, and table matches are marked non-authoritative.
 */
package priravik.server;

import com.pelvetro.util.U;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Provides a table to lookup GeoObjects.
 * 
 */
public class Places
{
    private static Hashtable g_places = new Hashtable();

    public static void reboot()
    {
        // The new table is built fully before being assigned, so readers keep the old table until
        // the swap.
        g_places = loadPlaces();
    }

    public static boolean isPlace(String key)
    {
        if (g_places.get(key) != null)
            return true;
        return false;
    }

    public static GeoObject toGeo(String key)
    {
        String value = (String) g_places.get(key);
        if (value != null)
        {
            // Splits at the first colon: a value "a:b" becomes name "a" and where "b"; a value
            // without a colon yields null.
            int index = value.indexOf(":"); //$NON-NLS-1$
            if (index >= 0)
            {
                String geoName = value.substring(0, index).trim();
                String geoWhere = value.substring(index + 1).trim();
                return new GeoObject(key, geoName, geoWhere);
            }
        }
        return null;
    }

    private static void loadPlaces(Hashtable places, String[] lines, String filename)
    {
        String key;
        String value;
        int countAdded = 0, countReplaced = 0, countTokens;
        try
        {
            String line;
            for (int x = 0; x < lines.length; x++)
            {
                line = lines[x];
                if (line != null && line.length() > 0)
                {
                    // Both '#' and ':' separate tokens. A three-token line "key#name:where" stores
                    // "name:where"; a two-token line stores the whole line as the value.
                    StringTokenizer st = new StringTokenizer(line, "#:"); //$NON-NLS-1$
                    if ((countTokens = st.countTokens()) == 2 || countTokens == 3)
                    {
                        key = st.nextToken();
                        value = (countTokens == 2 ? line : st.nextToken() + ":" + st.nextToken()); //$NON-NLS-1$
                        // Later lines win over earlier ones with the same key, and each
                        // replacement is counted.
                        Object prev = places.put(key, value);

                        if (prev != null)
                            countReplaced++;
                        else
                            countAdded++;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        if (countAdded > 0 || countReplaced > 0)
            Boot.appLog(filename + " loaded (" + countAdded + " added, " + countReplaced + " replaced)"); //$NON-NLS-1$
    }

    private static Hashtable loadPlaces()
    {
        String places = "places.txt"; //$NON-NLS-1$
        Hashtable p = new Hashtable();
        places = VDB.getFilename() + ":" + places;
        loadPlaces(p, VDB.getP(), places);
        return p;
    }

    public static GeoObject fromAddress(String[] addr, String cc, String host)
    {
        GeoObject go = fromAddress(addr, cc);
        if (go == null && host != null)
        {
            // Falls back to the last label of the host name when it has two letters, e.g.
            // "mail.example.de" gives "de".
            host = host.substring(host.lastIndexOf('.') + 1);
            if (host.length() == 2)
                go = fromAddress(addr, host);
        }
        return go;
    }

    private static GeoObject fromAddress(String[] addr, String cc)
    {
        // Use the given cc or determine the cc after constructing the address.
        if (cc == null)
            cc = Places.getCountryCodeFromAddress(addr);

        // US or unknown addresses are first checked for a "city-state" key or a ZIP code.
        if (cc == null || cc.equals("us")) //$NON-NLS-1$
        {
            String postalCode = null;
            String lastLine = null;

            // Lines are scanned from last to first, so a later ZIP match overwrites an earlier one
            // and the topmost ZIP line wins.
            for (int x = addr.length - 1; x >= 0; x--)
            {
                String line = addr[x].trim();

                int len = line.length();
                // "bedford-ma"
                if (len > 3 && line.indexOf('-') == len - 3)
                {
                    if (isPlace(line.toLowerCase()))
                    {
                        GeoObject go = Places.toGeo(line.toLowerCase());
                        go.setAuthoritative(false);
                        return go;
                    }
                }

                try
                {
                    // If the line has a US zipcode, use it for the geo location.
                    if (line.indexOf(' ') == 5)
                    {
                        String zip = line.substring(0, 5);
                        Integer.parseInt(zip);
                        postalCode = zip;
                        lastLine = line.substring(6);
                    }
                }
                catch (Exception e)
                {
                }
            }

            if (postalCode != null && lastLine != null)
                return new GeoObject(postalCode, null, lastLine);
        }

        // No US match falls through to the world search; with no country code at all, it returns
        // null.
        return fromWorldAddress(addr, cc);
    }

    private static String getCountryCodeFromAddress(String[] addr)
    {
        // Check the last line for the country.
        String cc;
        int numLines = addr.length;
        if (numLines > 0)
        {
            // Check if the first line was a cc.
            String line0 = addr[0];
            // A two-character first line is taken as the country code itself.
            if (line0.length() == 2)
                return line0.toLowerCase();

            String cLine = addr[numLines - 1];
            String lastToken;
            cc = CountryCodes.countryToCC(cLine);
            if (cc != null)
                return cc;

            lastToken = null;
            // Otherwise the last word of the last line is tried as a country name, e.g. "Berlin,
            // Germany" tries "Germany"; the result may still be null.
            StringTokenizer st = new StringTokenizer(cLine, " ,:");
            while (st.hasMoreTokens())
                lastToken = st.nextToken();
            if (lastToken != null)
            {
                cc = CountryCodes.countryToCC(lastToken);
                return cc;
            }
        }

        return null;
    }

    private static GeoObject fromWorldAddress(String[] addr, String cc)
    {
        // Search for the town and country.
        ////////////////////////////////////
        if (addr == null || cc == null)
            return null;
        try
        {
            // Normalised so keys match the table's lower-case "uk" form.
            cc = mapCountryCode(cc);
            addr = reorder(addr);
            for (int x = addr.length - 1; x >= 0; x--)
            {
                String line = addr[x].trim().toLowerCase();
                String prev = ""; //$NON-NLS-1$
                StringTokenizer st = new StringTokenizer(line, " ,:"); //$NON-NLS-1$
                while (st.hasMoreTokens())
                {
                    String word = st.nextToken();
                    String key = cc + "-" + word; //$NON-NLS-1$
                    if (!isPlace(key))
                        key = U.removeChar(cc + "-" + prev + word, '.'); //$NON-NLS-1$
                    if (isPlace(key))
                    {
                        GeoObject go = Places.toGeo(key);
                        go.setAuthoritative(false);
                        return go;
                    }
                    prev = word;
                }
            }

            // With no town found, the bare country code is the last candidate.
            if (isPlace(cc))
            {
                GeoObject go = Places.toGeo(cc);
                go.setAuthoritative(false);
                return go;
            }

            return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static String mapCountryCode(String cc)
    {
        cc = cc.toLowerCase();
        if (cc.equals("gb")) //$NON-NLS-1$
            cc = "uk"; //$NON-NLS-1$
        return cc;
    }

    private static String[] reorder(String[] lines)
    {
        if (lines != null && lines.length > 1)
        {
            // A leading line starting with "pop " is moved to the end, so the bottom-up scan in
            // fromWorldAddress examines it first.
            if (lines[0].toLowerCase().startsWith("pop ")) //$NON-NLS-1$
            {
                String[] a = new String[lines.length];

                System.arraycopy(lines, 1, a, 0, a.length - 1);
                a[a.length - 1] = lines[0];

                return a;
            }
        }

        return lines;
    }
}

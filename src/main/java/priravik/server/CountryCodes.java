/*
 * Loads a map of country codes to country names from countrycodes.txt in the data directory and
 * answers lookups in both directions. reboot builds a new table and then swaps it in, so lookups
 * need a prior reboot.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.util.Enumeration;
import java.util.Hashtable;

public class CountryCodes
{
// Variables
private static Hashtable g_cc;

public static synchronized void reboot()
{
 Hashtable hline = new Hashtable();

 // Create map of ISO country codes to country names
 loadCountryCodeFile(hline, Boot.dataDir() + IO.sep + "countrycodes.txt");
 g_cc = hline;
}

public static String ccToCountry(String s)
{
 return((String)g_cc.get(s));
}

public static String countryToCC(String s)
{
 String c;

 s = s.toLowerCase();
 for (Enumeration e = g_cc.keys() ; e.hasMoreElements() ;)
 {
  c = (String)e.nextElement();
  // The reverse lookup scans every entry and compares names case-insensitively. The code it
  // returns is lowercase, because the loader lowercases whole lines.
  if (s.equals(((String)g_cc.get(c)).toLowerCase())) return(c);
 }
 return(null);
}

private static void loadCountryCodeFile(Hashtable h, String filename)
{
        String as[] = IO.readFileLines(filename);
        String s;
	int colon;
        if(as == null)
		return;
        int cnt = 0;
        for(int i = 0; i < as.length; i++)
        {
                s = as[i].toLowerCase();
		colon = s.indexOf(':');
		// A line needs exactly one colon; any other line is reported and skipped. A repeated code
		// overwrites the earlier name.
		if(colon < 0 || colon != s.lastIndexOf(':'))
		{
			System.out.println((new StringBuilder("Error in line ")).append(i + 1).append(" of file ").append(filename).toString());
			continue;
		}
                h.put(s.substring(0, colon), s.substring(colon + 1));
                cnt++;
        }

        if(cnt > 0) System.out.println((new StringBuilder(String.valueOf(filename))).append(" loaded (").append(cnt).append(" added)").toString());
}

}

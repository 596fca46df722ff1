package priravik.server;

import com.pelvetro.dns.DnsQuery;
import com.pelvetro.dns.DnsReply;
import com.pelvetro.dns.IDnsReply;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class resolves a DNS name to a lat/lng tuple by examining DNS LOC records.
 *
 * Entries are cached per domain name, so each domain name is only queried once.
 *
 * The lookup works as follows:
 * <ul>
 * <li>* Ask for any DNS LOC record for the current domain name</li>
 * <li>* If one is found, we create geo-info for that LOC record and we are done.</li>
 * <li>* If no LOC record is found, we drop one level up the domain hierarchy, so
 *   eg "mail.example.co.uk" becomes "example.co.uk", and ask for any DNS LOC record for
 *   that domain name.</li>
 * <li>* We continue to drop up the tree until there is only one dot left in the
 *   domain name and then we are forced to give up.</li>
 * </ul>
 */
public class DNSLocLookup implements IDnsReply
{
// Constants
private static Object g_lock = new Object();

// Variables
private static Hashtable g_map = new Hashtable(); // key=String domain name, val=DNSLocLookup
private GeoObject m_geo = null;
private DNSLocLookup m_up;
private static int g_id = 0;
private String m_host;

/**
 * Return the location currently known for this host, firing a DNS lookup if the host
 * hasn't been looked up before. Returns null if no location is (yet) known.
 */
public static GeoObject lookup(String host)
{
 DNSLocLookup entry;

 if (host != null)
 {
  entry = get(host);
  return(entry.getGeo());
 }
 else
  return(null);
}

/**
 * Create a DNSLocLookup entry for this domain and fire DNS lookup. If its already in
 * the cache, then don't fire another lookup.
 */
private static DNSLocLookup get(String host)
{
 boolean fire = false;
 DNSLocLookup entry;

 // Check if already in the cache, if not, add it
 synchronized(g_lock)
 {
  entry = (DNSLocLookup)g_map.get(host);
  if (entry == null)
  {
   entry = new DNSLocLookup(host);
   g_map.put(host, entry);
   fire = true;
  }
 }

 // If need to, fire a DNS lookup
 if (fire)
  entry.go();
 return(entry);
}

private static synchronized String createPlaceKey()
{
 return(
  (System.currentTimeMillis()) + "-" + (g_id++));
}

/**
 * Construct a new DNS LOC record lookup, for the specified domain name.
 */
private DNSLocLookup(String host)
{
 m_host = host;
}

private void go()
{
 DnsQuery q;

 q = new DnsQuery(null, m_host, 29, this); // 29 = LOC record type
 q.go();
}

/**
 * Return location for this domain, or look up the domain hierarchy until we find one.
 * If we don't find one, then return null.
 */
private GeoObject getGeo()
{
 if (m_up != null)
  return(m_up.getGeo());
 else
  return(m_geo);
}

public void dnsReply(DnsQuery q, DnsReply r)
{
 String[] answer;
 String sParent;
 double lat;
 double lng;
 double[] coords;
 StringTokenizer st;

 if (r != null)
 {
  // Find out LOC location, if any
  answer = r.parseAnswer(29);
  if (answer.length > 0)
  {
   // Answer looks like this:
   //
   //LOC,40.25000000000000,-74.50000000000000
   //
   st = new StringTokenizer(answer[0], ",");
   if ("LOC".equals(st.nextToken()) == false)
    ;
   else
   {
    lat = Double.valueOf(st.nextToken());
    lng = Double.valueOf(st.nextToken());
    coords = new double[2];
    coords[0] = lat;
    coords[1] = lng;
    m_geo = new GeoObject(createPlaceKey(), "-", coords);
   }
  }

  // If there is no answer, then go up the tree
  if (m_geo == null)
  {
   sParent = m_host.substring(m_host.indexOf('.') + 1);
   if (sParent.indexOf('.') != -1)
    m_up = get(sParent);
  }
 }
}

}

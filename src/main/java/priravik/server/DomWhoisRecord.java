package priravik.server;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Data record needed to describe a whois server query to determine domain
 * information
 * 
 *
 */
class DomWhoisRecord
{

	/** server for whois lookup */
	private String m_server;
	/** trailing domain name validator */
	private String m_domain;
	/** server name suffix used to match redirects */
	private String m_ht;
	/** document lookup command */
	private String m_doc;
	/** redirection string */
	private String m_redir;
	
	
	private static Object g_lock = new Object();
	
	private static DomWhoisRecord g_dwrDBAll[] = new DomWhoisRecord[0];
	private static Hashtable g_htDBDomain = new Hashtable();
	
	private final static String g_sWhoisFile = "whois.txt+";
	private final static String g_sDomainFile = "domains.txt+";
	
	public DomWhoisRecord(String sServer, String sDomain, String sPageType, String sLookupType, String sHeaderTags, String sDocLookup, String sNoEntryComand, String sHeaderComand, String sHead, String sTail, String sRemove, String sBusyTest, String sRedir)
	{
		m_server = sServer;
		m_domain = sDomain;
		m_ht = sHeaderTags;
		m_doc = sDocLookup;
		m_redir = sRedir;
	}
	
	/**
	 * @return whois server host name or ip
	 */
	public String getServer()
	{
		return m_server;
	}

	/**
	 * @return redirect parm for next lookup
	 */
	public String getRedirect()
	{
		return m_redir;
	}

	/**
	 * @param sDomain
	 * @return formatted query to send to the whois server
	 */
	public String getDomainCommand(String sDomain)
	{
		return mapCommand(m_doc, mapDomain(sDomain));
	}
	
	/**
	 *
	 * @param sDomain
	 * @return a whois lookup for the indicated domain
	 */
	private String mapDomain(String sDomain)
	{
		int nSepPos = sDomain.lastIndexOf(m_domain);
		if (nSepPos == -1)
		{
			// The domain suffix is absent, so the name is returned unchanged.
			return sDomain;
		}

		String sName = sDomain.substring(0, nSepPos);

		if (sName.endsWith("."))
		{
			sName = sName.substring(0,sName.length()-1);
		}
		
		nSepPos = sName.lastIndexOf(".");
		
		if (nSepPos == -1)
		{
			// A single label with no dot, such as "example", becomes "example.com".
			return sName + "." + m_domain;
		}

		return sName.substring(nSepPos + 1) + "." + m_domain;
	}

	private String mapCommand(String sOrigCommand, String sNewDomain)
	{
		// replace first $, or append
		int nPos = sOrigCommand.indexOf('$');
		// For example, "DO $" with "example.com" gives "DO example.com". A template with no $ gets
		// the domain appended after a space, so an empty template yields " example.com".
		return nPos >= 0 ?
			sOrigCommand.substring(0, nPos) + sNewDomain + sOrigCommand.substring(nPos + 1)
			: sOrigCommand + " " + sNewDomain;
	}
	
	/**
	 * @param sDomain
	 * @return the record most matched to the indicated domain
	 */
	public static DomWhoisRecord findByDomain(String sDomain)
	{
		// Reads the shared table under g_lock so that a concurrent reboot swap cannot be seen half
		// done.
		synchronized (g_lock)
		{
			String sSource = getDomain(sDomain);
			// Removes one leading label per pass and tries the lowercased remainder, so
			// "example.co.uk" tries "co.uk" and then "uk". The first hit wins, and null is
			// returned once no dot is left.
			while (sSource.indexOf('.') > 0)
			{
				sSource = sSource.substring(sSource.indexOf('.') + 1).toLowerCase();
				DomWhoisRecord dwr = (DomWhoisRecord) g_htDBDomain.get(sSource);
				if (dwr != null)
				{
					return dwr;
				}
			}
			return null;
		}
	}

	public static DomWhoisRecord findClosestMatchingServerTo(String sServer)
	{
		synchronized (g_lock)
		{
			// Scans in file order, so the first record whose header-tag suffix ends sServer is
			// returned, even if a later record matches more of it.
			for (int i=0 ; i<g_dwrDBAll.length ; i++)
			{
				DomWhoisRecord dwr = g_dwrDBAll[i];
				if (dwr.m_ht != null && sServer.endsWith(dwr.m_ht))
				{
					return dwr;
				}
			}
			return null;
		}
	}

	
	/**
	 * @param sUrl
	 * @return trailing {domain}.{suffix} values of a URL
	 */
	public static String getDomain(String sUrl)
	{
		synchronized (g_lock)
		{
			if (sUrl.toLowerCase().endsWith(".us"))
			{
				return getUSDomain(sUrl);
			}
			else
			{
				String sResult = sUrl;

				String sSource = "www." + sUrl;

				int nPos;
				// Keeps the last suffix that is not a table key and stops at the first suffix that
				// is one. With "com" in the table, "mail.example.com" yields "example.com". If no
				// suffix is a key, the result ends as the final label.
				while ((nPos = sSource.indexOf('.')) >= 0)
				{
					sSource = sSource.substring(nPos + 1);
					if (g_htDBDomain.get(sSource.toLowerCase()) == null)
					{
						sResult = sSource;
					}
					else
					{
						break;
					}
				}

				return sResult;
			}
		}
	}

	/**
	 * Gets the value from the whois <name>: <value> info
	 * 
	 *
	 * @param sName
	 * @param asLines
	 * @return the value, or null if not found
	 */
	public static String getLine(String[] asLines, String sName)
	{
		// Starts the search at the first line.
		return getLine(asLines, sName, 0);
	}

	/**
	 * Gets the name value pair out of the lines, even if it is on multiple lines
	 *
	 * @param sName
	 * @param asLines
	 * @return the complete value (multiple lines are combined)
	 */
	public static String getLine(String[] asLines, String sName, int nLineOffset)
	{
		if (asLines == null)
		{
			return null;
		}

		StringBuffer sbResult = new StringBuffer();
		boolean bGrabbing = false;

		for (int i = nLineOffset ; i < asLines.length ; i++)
		{
			// Matching is case-insensitive, and the returned value is lowercased too.
			String sLine = asLines[i].toLowerCase().trim();
			if (sLine.startsWith(sName.toLowerCase() + ":") || sLine.startsWith(sName.toLowerCase() + "."))
			{
				bGrabbing = true;
				// The skip of sName.length()+2 drops the separator and the one character after it,
				// usually a space. So "Registrar: Foo" with name "registrar" contributes "foo". A
				// line that is only "name:" starts the group but adds no text.
				if (sLine.length() > sName.length() + 2)
				{
					sbResult.append(removeDots(sLine.substring(sName.length() + 2)).trim());
					sbResult.append("\n");
				}
			}
			else
			{
				// done with the group?
				if (bGrabbing)
				{
					// Only the first run of consecutive matching lines is collected; the first
					// non-matching line after it ends the search.
					break;
				}
			}
		}

		// at the end there is some silly newline extraneous
		String sResult = sbResult.toString();
		// Each value was followed by "\n", so the last one is cut off. When no text was collected,
		// the result is null rather than an empty string.
		return sResult.equals("") ? null : sResult.substring(0, sResult.length() - 1);
	}

	private static String removeDots(String s)
	{
		// Strips every leading and trailing dot, so "..abc." becomes "abc".
		if (s.startsWith("."))
		{
			return removeDots(s.substring(1));
		}
		if (s.endsWith("."))
		{
			return removeDots(s.substring(0, s.length() - 1));
		}
		return s;
	}

	// special case for .us domains: keeps the last three labels
	//
	private static String getUSDomain(String sUrl)
	{
		int nOffset = sUrl.length();
		int nOccurrence = 0;
		// Walks back over up to three dots. For "a.b.c.d.us", the walk stops at index 3 and
		// returns "c.d.us". With fewer than three dots, lastIndexOf reaches -1 and the whole
		// string is returned.
		while (nOffset > 0 && nOccurrence < 3)
		{
			nOffset = sUrl.lastIndexOf(".", nOffset - 1);
			nOccurrence++;
		}
		return sUrl.substring(nOffset + 1);
	}

	/**
	 * The new tables are built entirely in locals, and readers keep the old ones until the swap.
	 * The class-level synchronization serializes concurrent reboots. If any step throws, the
	 * previous tables remain in use.
	 */
	public synchronized static void reboot()
	{
		try
		{
			//
			// Load the whois DB
			//
			Hashtable htDBDomain = new Hashtable();
			Hashtable htDBServer = new Hashtable();
			Vector vDBAll = new Vector();

			String[] asWhoisDB = Util.readFileLines((new File(Boot.dataDir(), g_sWhoisFile).toString()));
			asWhoisDB = Util.filedec(asWhoisDB);
			asWhoisDB = Util.stripComments(asWhoisDB, ';');

			int nWhoisDBLen = asWhoisDB.length;
			for (int i = 0; i < nWhoisDBLen; i++)
			{
				if (asWhoisDB[i] != null && asWhoisDB[i].length() > 0)
				{
					processDBLine(htDBDomain, htDBServer, vDBAll, asWhoisDB[i]);
				}
			}

			// The domain file is loaded only after every whois record exists, because its lines
			// are resolved against this array.
			DomWhoisRecord[] dwrDBAll = (DomWhoisRecord[]) Util.renderVector(vDBAll, DomWhoisRecord.class);
			loadDomainDB(htDBDomain, dwrDBAll);

			//
			// do the swap
			//
			synchronized (g_lock)
			{
				// Both references are replaced together under g_lock, so readers never pair a new
				// domain table with an old record array.
				g_htDBDomain = htDBDomain;
				g_dwrDBAll = dwrDBAll;
			}
		}
		catch (Exception e)
		{
		} 
	}
	
	/**
	 * Load and enable the domain table with the appropriate internic whois
	 * cluster.
	 */
	private static void loadDomainDB(Hashtable htDBDomain, DomWhoisRecord[] dwrDBAll)
	{
		String[] asLines = Util.readFileLines((new File(Boot.dataDir(),g_sDomainFile)).toString());
		asLines = Util.filedec(asLines);
		asLines = Util.stripComments(asLines, ';');

		// A null line array is treated as empty.
		for (int i = 0, nLen = asLines != null ? asLines.length : 0 ; i < nLen; i++)
		{
			if (asLines[i] == null || asLines[i].length() == 0)
			{
				continue;
			}
			processDomainLine(htDBDomain, dwrDBAll, asLines[i], i);
		}
	}

	private static boolean processDomainLine(Hashtable htDBDomain, DomWhoisRecord[] dwrDBAll, String sLine, int nLineNumber)
	{
		// Lines have the form "domain[,share]"; when the share is missing, the domain itself is
		// used.
		StringTokenizer st = new StringTokenizer(sLine, ",");
		if (st.countTokens() > 0)
		{
			String sDomain = st.nextToken();
			String sShare = null;
			if (st.hasMoreTokens())
			{
				sShare = st.nextToken();
			}
			else
			{
				sShare = sDomain;
			}
			while (true)
			{
				// Finds a record whose m_domain equals the share. If none does, it removes the
				// share's leading label and retries, so a share of "co.uk" falls back to "uk". The
				// domain is mapped to the first record found.
				for (int i = 0; i < dwrDBAll.length; i++)
				{
					DomWhoisRecord dwr = dwrDBAll[i];
					if (sShare.equals(dwr.m_domain))
					{
						htDBDomain.put(sDomain, dwr);
						return true;
					}
				}
				// Stops once no inner dot is left, leaving the line unmapped.
				if (sShare.indexOf('.') <= 0)
				{
					break;
				}
				sShare = sShare.substring(sShare.indexOf('.') + 1);
			}
		}
		return false;
	}

	private static void processDBLine(Hashtable htDBDomain, Hashtable htDBServer, Vector vDBAll, String sLine)
	{
		String sServer = "whois.internic.net";
		String sDomain = "null";
		String sPageType = null;
		String sLookupType = null;
		String sHeaderTags = null;
		String sDocLookup = "$";
		String sNoEntryComand = "$";
		String sHeaderComand = "$";
		String sHead = null;
		String sTail = null;
		String sRemove = null;
		String sBusyTest = null;
		String sRedir = null;

		// The line is comma-separated name=value tokens; tokens without "=" and unknown names are
		// ignored.
		for (StringTokenizer st = new StringTokenizer(sLine, ","); st.hasMoreTokens();)
		{
			String sToken = st.nextToken();

			int nPos = sToken.indexOf('=');
			if (nPos >= 0)
			{
				String sName = sToken.substring(0, nPos);
				String sVal = sToken.substring(nPos + 1);

				if (sName.equals("server"))
				{
					sServer = sVal;
				}
				else if (sName.equals("domains"))
				{
					sDomain = sVal;
				}
				else if (sName.equals("pt"))
				{
					// The pt presets overwrite the command templates. A later doc, nec or hac
					// token on the same line overrides them again, so token order matters.
					sLookupType = sPageType = sVal;
					if (sVal.equals("arin"))
					{
						sDocLookup = "DO $";
						sNoEntryComand = "NE $";
						sHeaderComand = "HA $";
						sBusyTest = "Please wait a while and try again!Please wait a few minutes and try again";
					}
					else if (sVal.equals("ripe"))
					{
						sDocLookup = "-r -T domain $";
						sNoEntryComand = "-r -T in $";
						sHeaderComand = "-r $";
						sRemove = "%";
					}
					else if (sVal.equals("raw"))
					{
					}
					else if (sVal.equals("lacnic"))
					{
						sDocLookup = "";
						sNoEntryComand = "";
						sHeaderComand = "";
						sRemove = "%";
					}
				}
				else if (sName.equals("lt"))
				{
					sLookupType = sVal;
				}
				else if (sName.equals("ht"))
				{
					sHeaderTags = sVal;
				}
				else if (sName.equals("doc"))
				{
					sDocLookup = sVal;
				}
				else if (sName.equals("nec"))
				{
					sNoEntryComand = sVal;
				}
				else if (sName.equals("hac"))
				{
					sHeaderComand = sVal;
				}
				else if (sName.equals("head"))
				{
					sHead = sVal;
				}
				else if (sName.equals("tail"))
				{
					sTail = sVal;
				}
				else if (sName.equals("rem"))
				{
					sRemove = sVal;
				}
				else if (sName.equals("busy"))
				{
					sBusyTest = sVal;
				}
				else if (sName.equals("redir"))
				{
					sRedir = sVal;
				}
			}
		}

		// The domains value is split on "+", and each part gets its own record with identical
		// settings. A domain repeated across lines keeps its last record in htDBDomain, while
		// vDBAll keeps every record in file order.
		for (StringTokenizer st = new StringTokenizer(sDomain, "+"); st.hasMoreTokens();)
		{
			String s = st.nextToken();
			DomWhoisRecord dwr = new DomWhoisRecord(sServer, s, sPageType, sLookupType, sHeaderTags, sDocLookup, sNoEntryComand, sHeaderComand, sHead, sTail, sRemove, sBusyTest, sRedir);

			htDBDomain.put(s, dwr);
			htDBServer.put(sServer, dwr);
			vDBAll.addElement(dwr);
		}
	}

}

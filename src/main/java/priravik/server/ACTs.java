/*
 * Holds ACT objects keyed by id, built from the act-<id>.db files in the acts directory. The
 * constructor first runs a one-time upgrade. That upgrade turns each "a=" line of acts.db into its
 * own ACT file and records in INI that it has been done; rescan then loads whatever files exist.
 * The class also resolves firmware .bfx files, whose names are hexadecimal versions with a
 * compatibility category in the top 16 bits. The newest version per category is cached and the
 * cache is rebuilt at most every five minutes.
 */
package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ACTs
{
	private static final File ACTS_FILE = new File(Boot.storageDir(), "acts.db");
	public static final File ACTS_DIR = new File(Boot.storageDir(), "acts");

	/**
	 * Maps act id strings to ACT instances; entries are added by rescan and createACT and never
	 * removed here.
	 */
	private HashMap m_acts = new HashMap();
	private Hashtable m_nLatestFirmwares;
	private long m_lNextFirmwareSearch;	

	public ACTs()
	{
		doUpgrade();
		rescan();
	}

	/**
	 * The upgraded flag is set only after the whole file has been read without an exception, so a
	 * failure leaves it unset and the upgrade runs again on the next construction.
	 */
	private void doUpgrade()
	{
		if (INI.isACTsUpgradedFormat())
			return;	// done this once already
		BufferedReader rdr = null;
		if (!ACTS_FILE.exists()) {
			Boot.appLog("ACTS.doUpgrade() " + ACTS_FILE.getName() + " not present");
			return;
		}
		try {
			rdr = new BufferedReader(new FileReader(ACTS_FILE));
			String line;
			while ((line = rdr.readLine()) != null) {
				if (line.startsWith("a=")) {
					ACT act = ACT.fromOldFormatString(line.substring(2));
					// A line whose ACT file already exists is logged as an error and not
					// rewritten, so the upgrade never overwrites an existing per-ACT file.
					if (act == null || act.getFile().exists())
						Boot.appLog("ERROR: Could not load ACT from line: " + line);
					else
						act.writeFile(null);
				}
			}
			INI.setACTsUpgradedFormat(true);
		}
		catch (Exception ae) {
			Boot.appLog("ACTS.doUpgrade exception:" + ae.getMessage());
		}
		finally {
			try {
				rdr.close();
			}
			catch (Exception ignore) {}
		}
	}

	public void rescan()
	{
		if (!ACTS_DIR.exists())
			ACTS_DIR.mkdirs();
		String[] files = ACTS_DIR.list();
		for (int i = 0; files != null && i < files.length; ++i) {
			String file = files[i];
			if (file.startsWith("act-") && file.endsWith(".db")) {
				// Strips the "act-" prefix and ".db" suffix, e.g. "act-42.db" gives id "42".
				String act_id = file.substring(4, file.length()-3);
				// Ids already in the map are kept as they are, so a rescan does not reload changed
				// files or drop ones that were deleted.
				if (!m_acts.containsKey(act_id)) {
					ACT act = new ACT(act_id);
					if (act != null)
						m_acts.put(act_id, act);
				}
			}
		}
	}

	// If nqc is false, then scan HBSS directory
	public String[] getHBSSConfigNames( boolean nqc )
	{
		Vector entries = new Vector();
		// Returns only the names of subdirectories of the chosen web directory; plain files are
		// skipped.
		File dir = (nqc ? Boot.nqcWWWDir() : Boot.hbssWWWDir());
		String[] names = (dir == null ? null : dir.list());
		for (int i = 0; names != null && i < names.length; ++i) {
			File hbss_dir = new File(dir, names[i]);
			if (hbss_dir.isDirectory())
				entries.addElement(names[i]);
		}
		return (String[])Util.renderVector(entries, String.class);
	}

	/**
	 * Returns the live ACT objects, not copies, in the map's unspecified iteration order.
	 */
	public ACT[] getACTs()
	{
		Vector entries = new Vector();
		Collection vals = m_acts.values();
		Iterator it = vals.iterator();
		while (it.hasNext()) {
			ACT act = (ACT)it.next();
			entries.addElement(act);
		}
		return (ACT[])Util.renderVector(entries, ACT.class);
	}

	// Return the ACT, or a copy of it if bMakeCopy is set
	public ACT getACT( String act_id, boolean bMakeCopy )
	{
		ACT act = (ACT)m_acts.get(act_id);
		if (act == null)
			return null;
		else if (bMakeCopy)
			return (ACT)act.doClone();
		else
			return act;
	}

	/**
	 * Replaces any existing entry with the same id. The server level is 0 for NetQCheck ACTs and 2
	 * otherwise, and no file is written here.
	 */
	public ACT createACT( String act_id, boolean bNetQCheck )
	{
		ACT act = new ACT(act_id);
		act.setNetQCheck(bNetQCheck);
		act.setServerLevel(bNetQCheck ? 0 : 2);
		m_acts.put(act_id, act);
		return act;
	}

	// Search through the firmware directory and determine the most recent version
	// for the given compatibility category.
	public synchronized int getLatestFirmwareRelease( int version_flags )
	{
		// m_lNextFirmwareSearch starts at 0, so the first call always builds the table; afterwards
		// it is rebuilt once the five-minute deadline has passed.
		if (m_lNextFirmwareSearch < System.currentTimeMillis())
			m_nLatestFirmwares = null;
			
		if (m_nLatestFirmwares == null) {
			// Build up the hashtable, which stores known firmware release #'s
			// for each compatibility category (Integer).
			m_nLatestFirmwares = new Hashtable();
			String[] firmwares = Boot.actFirmwareDir().list();
			for (int i = 0; firmwares != null && i < firmwares.length; ++i)
				if (firmwares[i].endsWith(".bfx")) {
					String bfx_name = firmwares[i];
					int bfx_version = -1;
					try {
						// The name without ".bfx" is parsed as hex, e.g. "1000203.bfx" gives
						// 0x01000203. Non-hex names stay at -1 and are skipped, as is a version of
						// 0.
						bfx_version = Integer.parseInt(bfx_name.substring(0, bfx_name.length()-4), 16);
					}
					catch (Exception ignore) {}
					if (bfx_version > 0) {
						// The top 16 bits form the category key: 0x01000203 goes under 256, and a
						// higher version in the same category replaces it.
						int bfx_features = (bfx_version >> 16) & 0x0000FFFF;
						Integer bfx_key = new Integer(bfx_features);
						Integer highest_version = (Integer)m_nLatestFirmwares.get(bfx_key);
						if (highest_version == null || highest_version.intValue() < bfx_version)
							m_nLatestFirmwares.put(bfx_key, new Integer(bfx_version));
					}
				}
			m_lNextFirmwareSearch = System.currentTimeMillis() + (1000 * 60 * 5);	// 5 minutes
		}
		
		Integer highest_version = (Integer)m_nLatestFirmwares.get(new Integer(version_flags));
		// Returns 0 when no firmware file exists for the requested category.
		return (highest_version == null ? 0 : highest_version.intValue());
	}

	public File getFirmwareReleaseFile( int version )
	{
		if (version == 0) {
			// No version given: deliver the most recent firmware of category 256
			version = getLatestFirmwareRelease(256);
		}
		else if ((version & 0x0000FFFF) == 0) {
			// They only passed the flags.
			int bfx_flag = (version >> 16) & 0x0000FFFF;
			version = getLatestFirmwareRelease(bfx_flag);
		}

		// The file name is lower-case hex without leading zeros, so 0x01000203 maps to
		// "1000203.bfx". When no release was found the version is 0 and "0.bfx" is looked up.
		File bfx_file = new File(Boot.actFirmwareDir(), Integer.toString(version, 16) + ".bfx");
		return (!bfx_file.exists() || bfx_file.isDirectory() ? null : bfx_file);
	}

	public static String firmwareIntToString( int version )
	{
		return ((version >> 24) & 0x000000FF) + "." + ((version >> 16) & 0x000000FF) +
			"." + ((version >> 8) & 0x000000FF) + "." + (version & 0x000000FF);
	}
}

/*
 * Keeps an in-memory list of group names backed by acts.db. The list is read from the file's "g="
 * line at construction and again on each updateConfig call; when no such line is found, the global
 * settings' group string is used instead. addGroup and removeGroup only change the array, and
 * nothing reaches disk until doSave. doSave first offers the serialized list to the shared config
 * through postUpdate and writes the file itself only when that call returns null. init registers
 * this object with the shared config as the hook for that file.
 */
package priravik.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class ACTGroups extends ISharedConfig 
{
	private static final File ACTS_FILE = new File(Boot.storageDir(), "acts.db");

	private String[] m_groups;

	public ACTGroups()
	{
		m_groups = new String[0];
		load();
	}
	
	protected String getFileName() {
		return ACTS_FILE.toString();
	}

	public boolean updateConfig()
	{
		load();
		return true;
	}

	public void init()
	{
		Boot.getSharedConfig().addHook(ACTS_FILE, this, (byte) 1);
	}

	public void addGroup( String group_name )
	{
		// comma is the delim here
		String gname = group_name.replace(',', ' ');
		
		// The duplicate check ignores case: adding "Lab" when "lab" is already present leaves the
		// list unchanged.
		boolean bAdd = true;
		for (int i = 0; m_groups != null && i < m_groups.length; ++i)
			if (gname.equalsIgnoreCase(m_groups[i]))
				bAdd = false;
		if (bAdd) {
			String[] newgroups = new String[m_groups.length + 1];
			System.arraycopy(m_groups, 0, newgroups, 0, m_groups.length);
			newgroups[m_groups.length] = gname;
			m_groups = newgroups;
		}
	}
	
	/**
	 * Matching here is case-sensitive and the name is not comma-mapped as in addGroup, so only
	 * exact stored spellings are removed; every exact match is dropped.
	 */
	public void removeGroup( String group_name )
	{
		Vector new_list = new Vector();
		for (int i = 0; m_groups != null && i < m_groups.length; ++i)
			if (!group_name.equals(m_groups[i]))	// need to use .equals for this!
				new_list.addElement(m_groups[i]);
		m_groups = (String[])Util.renderVector(new_list, String.class);
	}
	
	public String[] getGroups() { return m_groups; }

	private void load()
	{
		BufferedReader rdr = null;
		boolean bGotVersion2Line = false;
		try {
			rdr = new BufferedReader(new FileReader(ACTS_FILE));
			String line;
			while ((line = rdr.readLine()) != null) {
				if (line.startsWith("g=")) {
					loadGroups(line.substring(2));
					bGotVersion2Line = true;
				}
			}
		}
		catch (FileNotFoundException ffe) {
			Boot.appLog("ACTGroups.load " + ACTS_FILE.toString() + " not present");
		}
		catch (Exception ae) {
			Boot.appLog("ACTGroups.load exception:" + ae.getMessage());
		}
		finally {
			try {
				// rdr is still null when opening the file failed, and the exception close then
				// throws is swallowed by the empty catch.
				rdr.close();
			}
			catch (Exception ignore) {}
		}
		
		// Only when no "g=" line was read is the global-settings string used, so an existing file
		// with an empty "g=" line still yields an empty list.
		if (!bGotVersion2Line) {
			loadGroups(Boot.getGlobalSettings(false).getACTGroups());
		}
	}
	
	/**
	 * Returns null on success, postUpdate's non-null reply when it declines the write, or an
	 * "error:" string when writing throws.
	 */
	protected String doSave()
	{
		synchronized (SharedConfig.SETTINGS_LOCK) {
			StringBuffer sb = new StringBuffer();
			sb.append("g=");
			for (int i = 0; m_groups != null && i < m_groups.length; ++i)
				sb.append(m_groups[i] + ",");
			sb.append("\r\n");
			
			FileWriter wtr = null;
			try {
				String data = sb.toString();
				String res = Boot.getSharedConfig().postUpdate(ACTS_FILE, data, FileChangeSpec.TYPE_ASCII);
				if (res != null)
					return res;
				wtr = new FileWriter(ACTS_FILE);
				wtr.write(data);
			}
			catch (Exception ae) {
				Boot.appLog("ACTGroups.doSave exception:" + ae.getMessage());
				return "error:" + ae;
			}
			finally {
				try {
					wtr.close();
				}
				catch (Exception ignore) {}
			}
		}
		return null;
	}

	private void loadGroups(String groups_line)
	{
		// A null line gives an empty array. Consecutive commas produce no empty names, and spaces
		// are kept as part of a name.
		StringTokenizer stok = (groups_line == null ? null : new StringTokenizer(groups_line, ","));
		final int num = (stok == null ? 0 : stok.countTokens());
		String[] groups = new String[num];
		for (int i = 0; i < groups.length; ++i)
			groups[i] = stok.nextToken();
		m_groups = groups;
	}
}

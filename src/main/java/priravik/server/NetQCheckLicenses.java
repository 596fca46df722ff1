/*
 * Tracks which client and server IDs hold a license seat, keeping each list as a line file in
 * protected storage. The constructor loads both lists, and permitID adds a new ID only while its
 * list is below the count Boot licenses, then saves.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.util.Vector;

public class NetQCheckLicenses
{
	private static final File IDSLIST_CLIENT = new File(Boot.protectedStorageDir(), "nqcids.db");
	private static final File IDSLIST_SERVER = new File(Boot.protectedStorageDir(), "nqcsids2.db");

	private Vector	m_ids	= null;
	private Vector	m_sids	= null;

	public NetQCheckLicenses()
	{
		load();
	}

	private void load()
	{
		m_ids = load(IDSLIST_CLIENT);
		m_sids = load(IDSLIST_SERVER);
	}

	/**
	 * A null result from readFileLines gives an empty list, so no ID is permitted.
	 */
	private static Vector load(java.io.File file)
	{
		java.util.Vector ids = new java.util.Vector();
		String[] tlon = com.pelvetro.io.IO.readFileLines(file.toString());
		for (int i = 0; tlon != null && i < tlon.length; i++)
		{
			ids.add(tlon[i]);
		}
		return(ids);
	}
	
	private void save()	
	{
		// Both files are rewritten on each save, even if only one list changed.
		com.pelvetro.io.IO.writeFileLines(IDSLIST_CLIENT.toString(), (String[])	Util.renderVector(m_ids, String.class));
		com.pelvetro.io.IO.writeFileLines(IDSLIST_SERVER.toString(), (String[])	Util.renderVector(m_sids, String.class));
	}

	public boolean isIDPermitted(boolean isServer, String id)
	{
		Vector w = isServer ? m_sids : m_ids;
		return(w.contains(id));
	}	

	public boolean permitID(boolean isServer, String id)
	{
		Vector w = isServer ? m_sids : m_ids;
		// An ID already listed returns true without taking another seat.
		if(w.contains(id))
		{
			return(true);
		}
		if(w.size() < (isServer ? Boot.getLicenseNumNQCServers() : Boot.getLicenseNumNQCs()) )
		{
			w.addElement(id);
			save();
			return(true);
		}
		return(false);
	}	

	public int getNumLicensesUsed(boolean isServer)
	{
		Vector w = isServer ? m_sids : m_ids;
		return(w.size());
	}

	public int getNumLicensesAvailable(boolean isServer)
	{
		// For example, 5 licensed and 3 used gives 2, and the result is negative when more IDs are
		// stored than are licensed.
		return((isServer ? Boot.getLicenseNumNQCServers() : Boot.getLicenseNumNQCs()) - getNumLicensesUsed(isServer));
	}

}

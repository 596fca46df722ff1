/*
 * Keeps the known peer machines in a table keyed by machine id and persists them to machines.db,
 * one "a=" + Machine.toString() line each. The constructor loads the file. Of the methods that
 * change the table, only setMirrorMaster saves it; createMachine and deleteMachine change memory
 * only. The static methods call a remote server's mirror HTTP endpoints, send a SHA hash of the
 * password rather than the password, and read key=value lines back. m_nNextDBID is shared by load
 * and createMachine to hand out database ids.
 */
package priravik.server;

import com.pelvetro.crypt.SHA;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Machines
{
	private static final File MACHINES_FILE = new File(Boot.storageDir(), "machines.db");

	private Hashtable m_machines;
	/**
	 * Next database id to assign; load raises it to one past the largest id it reads.
	 */
	private int m_nNextDBID = 1;

	public Machines()
	{
		m_machines = new Hashtable();
		load();
	}

	/**
	 * Copies the table into a Vector on every call, so positions follow the Hashtable's
	 * enumeration order. An n outside the range throws ArrayIndexOutOfBoundsException.
	 */
	public Machine getMachineAt(int n)
	{
		final Vector machines = new Vector();
		Enumeration e = m_machines.elements();
		while(e.hasMoreElements())
			machines.addElement((Machine)e.nextElement());
		return (Machine)machines.elementAt(n);
	}

	public Machine[] getMachines()
	{
		final Vector machines = new Vector();
		Enumeration e = m_machines.elements();
		while(e.hasMoreElements())
			machines.addElement((Machine)e.nextElement());
		return (Machine[])Util.renderVector(machines, Machine.class);
	}
	
	public Machine getMachine(long id)
	{
		return (Machine)m_machines.get(new Long(id));
	}

	public int getMachinesSize()
	{
		return m_machines.size();
	}
	
	/**
	 * Returns the first machine found with the master role, or null if there is none.
	 */
	public Machine getMasterMachine()
	{
		Enumeration e = m_machines.elements();
		while(e.hasMoreElements())
		{
			Machine m = (Machine)e.nextElement();
			if(Machine.MIRROR_MASTER == m.getMirrorType())
				return m;
		}
		return null;
	}
		
	public static KeyValueLine checkMachineConnect(String address, String password, final boolean checkmaster)
	{
		if(address.indexOf("://") >= 0)
			address = address.substring(address.indexOf("://") + 3);
		if(address.indexOf('/') > 0)
			address = address.substring(0, address.indexOf('/'));
		DataInputStream dis = null;
		KeyValueLine result = new KeyValueLine();
		try
		{
			int port = 80;
			// Falls back to port 80 if the local server or its port cannot be read.
			try { port = Boot.getServer().getBindPort(); }catch(Exception ign){}
			HttpURLConnection con = (HttpURLConnection)(new URL("http://" + address + "/myspeed/mirror/checkconnect?requiremaster=yes&password=" + SHA.compute(password.getBytes()) + "&connectback=" + (checkmaster ? "yes" : "no") + "&port=" + port)).openConnection();
			// Redirects are not followed, so that a 302 to the remote login page can be recognised
			// below as an access-control refusal.
			con.setInstanceFollowRedirects(false);
			con.setDoInput(true);
			dis = new DataInputStream(con.getInputStream());

			String line;
			while((line = dis.readLine()) != null)
			{
				final int n = line.indexOf('=');
				if(n > 0)
					result.set(line.substring(0,n), line.substring(n+1));
			}
			String redirectloc = con.getHeaderField("location");
			if(con.getResponseCode() == 302 && redirectloc != null && redirectloc.startsWith("/myspeed/login"))
			{
				Boot.appLog("Machines.checkMachineConnect: Cannot connect to " + address + " (ACL issue)");
				result.set("status", "error");
				result.set("error", "E_ACCESSDENIED");
				result.set("errordesc", "The server at " + address + " did not permit access to this server. Please ensure that the Access Control List (ACL) on " + address + " allows this server Mirror privileges. For more information, please contact Pelvetro Support");
			}
		}
		catch(Exception ex)
		{
			Boot.appLog("Machines.checkMachineConnect: " + address + " password XXXXX, exception " + ex);
			result.set("status", "error");
			result.set("error", "E_CONNECTFAIL");
			result.set("errordesc", "Could not connect to the server " + address);
			return result;
		}
		finally
		{
			// The empty catch also covers dis still being null when the connection failed before
			// the stream opened.
			try { dis.close(); }catch(Exception ign){}
		}
		return result;
	}

	
	/**
	 * Returns null on success, meaning a status line that reads "ok" after lower-casing and
	 * trimming. Otherwise it returns the reported error, "Unknown error" if none was sent, or
	 * "E_CONNECTFAIL" on any exception. Later status or error lines replace earlier ones.
	 */
	public static String joinMirrorNetwork(String address, String password, byte type)
	{
		DataInputStream dis = null;
		try
		{
			int port = 80;
			try { port = Boot.getServer().getBindPort(); }catch(Exception ign){}
			URLConnection con = (new URL("http://" + address + "/myspeed/mirror/join?port=" + port + "&serverid=" + INI.getServerSerialNumber() + "&name=" + URLEncoder.encode(Util.getLocalMachineName()) + "&mirrortype=" + type + "&pass=" + SHA.compute(password))).openConnection();
			con.setDoInput(true);
			dis = new DataInputStream(con.getInputStream());

			String status = null, error = null;

			String line;
			while((line = dis.readLine()) != null)
			{
				if(line.startsWith("status="))
				{
					status = line.substring(7).toLowerCase().trim();
				}
				else if(line.startsWith("error="))
				{
					error = line.substring(6);
				}
			}

			return "ok".equals(status) ? null : (error == null ? "Unknown error" : error);
		}
		catch(Exception ex)
		{
			Boot.appLog("Machines.joinMirrorNetwork: " + address + " password XXXXX, exception " + ex);
			return "E_CONNECTFAIL";
		}
		finally
		{
			try { dis.close(); }catch(Exception ign){}
		}
	}


	/**
	 * Removes the machine from memory only; call save to persist the change.
	 */
	public boolean deleteMachine(long lMachineID)
	{
		if(m_machines.remove(new Long(lMachineID)) != null)
			return true;
		return false;
	}


	/**
	 * Same result rules as joinMirrorNetwork. With no master machine it returns null without
	 * contacting anyone. A missing mirror password is sent as the hash of "".
	 */
	public String leaveMirrorNetwork()
	{
		DataInputStream dis = null;
		String address = null;
		try
		{
			Machine master = getMasterMachine();
			address = master == null ? null : master.getAddress();
			String mpass = INI.getMirrorPassword();
			final String password = mpass == null ? "" : mpass;
			if(address != null)
			{
				URLConnection con = (new URL("http://" + address + "/myspeed/mirror/leave?serverid=" + INI.getServerSerialNumber() + "&pass=" + SHA.compute(password))).openConnection();
				con.setDoInput(true);
				dis = new DataInputStream(con.getInputStream());
	
				String status = null, error = null;
	
				String line;
				while((line = dis.readLine()) != null)
				{
					if(line.startsWith("status="))
					{
						status = line.substring(7).toLowerCase().trim();
					}
					else if(line.startsWith("error="))
					{
						error = line.substring(6);
					}
				}
	
				return "ok".equals(status) ? null : (error == null ? "Unknown error" : error);
			}
			else
				return null;
		}
		catch(Exception ex)
		{
			Boot.appLog("Machines.leaveMirrorNetwork: " + address + " password XXXXX, exception " + ex);
			return "E_CONNECTFAIL";
		}
		finally
		{
			try { dis.close(); }catch(Exception ign){}
		}
	}


	
	/**
	 * Ids from 50 to 99 keep the id itself as their database id. Any other id takes the counter,
	 * stepping past values that are already keys of the table. For example, with the counter at 3
	 * and key 3 present, id 1234 gets database id 4 and the counter ends at 5. An existing entry
	 * with the same id is replaced.
	 */
	public synchronized Machine createMachine(long id, String address)
	{
		Long mresID = new Long(id);
		if(id < 50 || id > 99)
		{
			mresID = new Long(m_nNextDBID++);
			while(m_machines.get(mresID) != null)
				mresID = new Long(m_nNextDBID++);
		}
		Machine m = new Machine(id, (int)mresID.longValue());
		m.setAddress(address);
		m_machines.put(new Long(id), m);
		return m;
	}

	/**
	 * Drops every machine with a mirror role other than MIRROR_NONE, including any old master,
	 * before adding the new master and saving.
	 */
	public synchronized void setMirrorMaster(long id, String address, String name)
	{
		Enumeration e = m_machines.keys();
		while(e.hasMoreElements())
		{
			Long key = (Long)e.nextElement();
			if(((Machine)m_machines.get(key)).getMirrorType() != Machine.MIRROR_NONE)
				m_machines.remove(key);
		}
		Machine m= createMachine(id, address);
		m.setName(name);
		m.setMirrorType(Machine.MIRROR_MASTER);
		save();
	}

	/**
	 * Because the file is deleted first, load finds nothing and the table ends empty. m_nNextDBID
	 * keeps its value, since load only ever raises it.
	 */
	public void reset()
	{
		MACHINES_FILE.delete();
		m_machines.clear();
		load();
	}

	/**
	 * A missing or unreadable file is ignored, leaving the table as it was. Comment lines starting
	 * with "#", lines without the "a=" prefix, and records that fromString rejects are skipped.
	 */
	private void load()
	{
		BufferedReader txtIn = null;
		try
		{
			txtIn = new BufferedReader(new FileReader(MACHINES_FILE));
			String line;
			while((line = txtIn.readLine()) != null)
			{
				if(line.startsWith("#"))
					continue;
				if(line.startsWith("a="))
				{
					Machine m = Machine.fromString(line.substring(2));
					if(m != null)
					{
						m_machines.put(new Long(m.getId()), m);
						m_nNextDBID = Math.max(m_nNextDBID, m.getDatabaseId() + 1);
					}
				}
			}
		}
		catch(Exception ex){}
		finally{try{txtIn.close();}catch(Exception ign){}}
	}

	/**
	 * Rewrites the whole file with CRLF line endings. Write errors are silently ignored.
	 */
	public void save()
	{
		StringBuffer sbOut = new StringBuffer();

		Enumeration e = m_machines.elements();
		while(e.hasMoreElements())
		{
			Machine m = (Machine)e.nextElement();
			sbOut.append("a=" + m.toString());
			sbOut.append("\r\n");
		}

		FileWriter out = null;
		try
		{
			out = new FileWriter(MACHINES_FILE);
			out.write(sbOut.toString());
		}
		catch(Exception ex){}
		finally {try{out.close();}catch(Exception ign){}}
	}
}

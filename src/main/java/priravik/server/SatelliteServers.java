/*
 * Keeps an in-memory table of satellite server records keyed by id, filled from a storage file
 * that holds one record per line and written back through the shared config. The constructor loads
 * the file at once, and init registers a hook so that updateConfig reloads it when the shared file
 * changes. Adding and deleting change only memory, under a static lock. doSave writes the table
 * out, posts it to the shared config, and writes the local file only when that post returns null.
 */
package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class SatelliteServers extends ISharedConfig 
{
	public static final File SS_WINDOWS_BINARY = new File ( Boot.dataDir(), "satellite-win.bin" );
	public static final File SS_LINUX_BINARY = new File ( Boot.dataDir(), "satellite-linux.bin" );
	
	private static final File SATELLITESERVERSFILE = new File ( Boot.storageDir(), "satellites.db" );
	/**
	 * load builds a new table and assigns it here instead of clearing this one.
	 */
	private Hashtable m_servers = new Hashtable();
	/**
	 * Because this lock is static, every instance serializes its add, delete, load and save calls
	 * on the same lock.
	 */
	private static Object m_filelock = new Object();
	
	public SatelliteServers() 
	{
		load();
	}
	
	protected String getFileName()
	{
		return SATELLITESERVERSFILE.toString();
	}
	
	public void init()
	{
		// register this object with SharedConfig so that we get updates to the file
		Boot.getSharedConfig().addHook(SATELLITESERVERSFILE,this,(byte)1);
	}
	
	public boolean updateConfig()
	{
		load();
		return true;
	}
	
	public void addSatelliteServer(SatelliteServer server)
	{
		synchronized(m_filelock)
		{
			// replaces the old one if there is one in the list
			Boot.appLog(Thread.currentThread().getName() + " SatelliteServers add " + server.getFriendlyName() + " current size=" + m_servers.size());
			m_servers.put(server.getId(),server);
		}
	}
	
	public boolean deleteSatelliteServer(String id)
	{
		synchronized(m_filelock)			
		{
			Boot.appLog(Thread.currentThread().getName() + " SatelliteServers delete " + id + " current size=" + m_servers.size());
			// Returns false when no record had this id.
			return m_servers.remove(id) != null;
		}
	}
	
	public SatelliteServer getSatelliteServer(String id)
	{
		return (SatelliteServer)m_servers.get(id);
	}
	
	public SatelliteServer[] getSatelliteServers()
	{
		SatelliteServer[] returnservers = new SatelliteServer[m_servers.size()];
		Enumeration elements = m_servers.elements();		
		// The bound on i keeps the loop inside the array if the table grows after it was sized; if
		// the table shrinks, the trailing slots stay null.
		for(int i=0;elements.hasMoreElements() && i < returnservers.length;i++)
			returnservers[i] = (SatelliteServer)elements.nextElement();
		return returnservers;
	}
	
	private void load()
	{
		synchronized(m_filelock)
		{
			Hashtable servers = new Hashtable();
			
			String lines[] = IO.readFileLines(SATELLITESERVERSFILE.toString());
			// When readFileLines returns null, this counts as zero lines, which leaves an empty
			// table.
			int nlines = lines == null ? 0 : lines.length;
			int nnewlines = 0;
			for(int i=0;i<nlines;i++)
			{
				// Blank lines are skipped without logging; only non-empty lines that fromString
				// rejects are logged, and a later line with a duplicate id replaces the earlier
				// one.
				if ( lines[i].length() > 0 )
				{
					SatelliteServer record = SatelliteServer.fromString(lines[i]);
					if ( record != null )
					{
						nnewlines++;
						servers.put(record.getId(),record);
					}
					else
						Boot.appLog(Thread.currentThread().getName() + " SatelliteServers invalid lines[" + i + "] contains " + lines[i]);
				}
			}
			// log the fact that we have loaded
			Boot.appLog(Thread.currentThread().getName() + " SatelliteServers load " + nnewlines + " from " + nlines + " record(s)");
			// The new table is assigned only after every line has been parsed.
			m_servers = servers;
		}
	}	
	
	public String doSave()
	{
		synchronized(m_filelock)	
		{
			StringBuffer records = new StringBuffer();
			StringBuffer allrecords = new StringBuffer();
			Enumeration elements = m_servers.elements();
			int nrecords = 0;
			while (elements.hasMoreElements())
			{
				SatelliteServer server = (SatelliteServer)elements.nextElement();
				nrecords++;
				records.append(server.toString() + "\r\n");
				allrecords.append(server.toStringAsLengths() + " ");
			}			
			
			FileWriter out = null;
			try
			{
				String update = records.toString();
				// Only a null return from postUpdate also writes the file locally; any other value
				// is logged as valid and returned to the caller.
				String ret = Boot.getSharedConfig().postUpdate(SATELLITESERVERSFILE,update,FileChangeSpec.TYPE_ASCII);
				if ( ret == null )
				{
					out = new FileWriter(SATELLITESERVERSFILE);			
					out.write(update);
				}
						
				Boot.appLog(Thread.currentThread().getName() + " SatelliteServers saved " + nrecords + " records ret=" + (ret == null ? "null" : "valid") + " allrecords " + allrecords.toString() );
				return ret;
			}
			catch(Exception e)
			{
				Boot.appLog("SatelliteServers.doSave exception:" + e.getMessage());
				// Failures go back to the caller as a string starting with "error:" rather than
				// being thrown.
				return "error:" + e;
			}
			finally
			{
				try
				{
					out.close();
				}
				catch(Exception e)
				{	
				}
			}
		}
	}
}

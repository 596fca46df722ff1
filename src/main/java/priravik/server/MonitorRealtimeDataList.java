/*
 * Keeps a list of MonitorRealtimeData objects in a MyVector and finds, replaces or removes them by
 * the name each one reports. It also stores two timestamps: one set at construction or by
 * setTime(), and one set by the caller through setPrevTime(). Only size() takes m_lock. The other
 * methods touch the vector without it.
 */
package priravik.server;

import com.pelvetro.util.Lock;
import com.pelvetro.util.MyVector;

public class MonitorRealtimeDataList 
{
	private MyVector m_list;
	private long m_created = 0;
	private long m_prevtime = 0;
	private Lock m_lock = new Lock();
	
	public MonitorRealtimeDataList()
	{
		m_list = new MyVector();
		m_created = System.currentTimeMillis();
	}
	
	public final void addEntity(MonitorRealtimeData e)
	{
		if (m_list == null)
		{
			m_list = new MyVector();
		}

		m_list.addElement(e);
	}
	
	public final MonitorRealtimeData findByName(String sName)
	{
		if (m_list == null)
		{
			return null;
		}
		
		for (int i = 0; i < m_list.size(); ++i)
		{
			MonitorRealtimeData e = (MonitorRealtimeData)m_list.elementAt(i);
			
			// Name matching ignores case here and in removeEntity, but updateByName matches
			// case-sensitively.
			if (e.getName().equalsIgnoreCase(sName))
			{
				return e;
			}
		}
		
		return null;
	}

	public final MonitorRealtimeData getEntityAt(int i)
	{
		// Negative indexes are not checked here.
		if (m_list == null || i >= m_list.size())
		{
			throw new IndexOutOfBoundsException();
		}
		
		return (MonitorRealtimeData)m_list.elementAt(i);
	}

	public long getPrevTime()
	{
		return m_prevtime;
	}

	public long getTime()
	{
		return m_created;
	}

	public final void removeAll()
	{
		m_list.removeAllElements();
	}

	public String [] getAllNames()
	{
	    String names[] = new String[m_list.size()];
		for(int i=0; i< m_list.size(); i++)
		{
			MonitorRealtimeData monData = (MonitorRealtimeData)m_list.elementAt(i);
			names[i] = monData.getName();
		}
		return names;
	}

	public final void removeEntity(MonitorRealtimeData e)
	{
		for (int i = 0; i < m_list.size(); ++i)
		{
			MonitorRealtimeData x = (MonitorRealtimeData)m_list.elementAt(i);

			if (x.getName().equalsIgnoreCase(e.getName()))
			{
				m_list.removeElementAt(i);
				// Only the first entry whose name matches is removed.
				break;
			}
		}
	}

	public void setPrevTime(long lPrevTime)
	{
		m_prevtime = lPrevTime;
	}

	public void setTime()
	{
		m_created = System.currentTimeMillis();
	}
	
	public int size()
	{
		synchronized (m_lock)
		{
			return m_list.size();
		}
	}

	public final void update(MonitorRealtimeData rd, int index)
	{
	    if(m_list != null && index <= m_list.size())
			m_list.setElementAt(rd, index);
	}

    public final void updateByName(MonitorRealtimeData rd)
	{
		for (int i = 0; i < m_list.size(); ++i)
		{
			MonitorRealtimeData x = (MonitorRealtimeData)m_list.elementAt(i);

			// Every entry with the exact same name is replaced, not just the first.
			if (x.getName().compareTo(rd.getName()) == 0)
			{
			    m_list.setElementAt(rd, i);
			}
		}
	}
}

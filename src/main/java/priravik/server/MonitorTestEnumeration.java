/*
 * Walks a Vector by index in order for callers that expect an Enumeration. It reads the live
 * vector, so changes made during the walk show up in it.
 */
package priravik.server;

import java.util.Enumeration;
import java.util.Vector;

public class MonitorTestEnumeration implements Enumeration
{
    private int m_idx = 0;
    private Vector m_list;

    protected MonitorTestEnumeration(Vector v)
    {
        m_list = v;
    }

    public boolean hasMoreElements()
    {
        if(m_list != null && m_idx < m_list.size())
            return true;
        return false;
    }

    public Object nextElement()
    {
        // Past the end this returns null rather than throwing, and a null vector here throws
        // NullPointerException.
        if(m_idx < m_list.size())
            return m_list.elementAt(m_idx++);
        return null;
    }
}

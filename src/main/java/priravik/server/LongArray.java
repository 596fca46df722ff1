/*
 * Holds a fixed-capacity list of longs: the capacity is set at construction and does not grow.
 */
package priravik.server;

public class LongArray
{
	/**
	 * Number of used slots; entries at this index and beyond are not part of the list.
	 */
	private int m_nPos = 0;
	private long m_n[];
	
	public LongArray(int val)
	{
		m_n = new long[val];

	}
	
	public int length()
	{
		return m_nPos;
	}
	
	public long eleAt(int i)
	{
		// An index past the used count yields 0 rather than an exception.
		if (i >= length())
			return 0;
		return m_n[i];
	}
	
	public boolean contains(long i)
	{
		for(int j = 0; j < length(); j++)
			if(m_n[j] == i)
				return true;
		return false;
	}
		
	public boolean insert(long i, int pos)
	{
		if(pos < 0 || pos >= m_n.length)
			return false;
		if(m_nPos + 1 >= m_n.length)
			return false;
		if(pos == m_nPos)
			return add(i);
		// Shifts the tail right by one. For example, with [a,b,c] and pos 1, j is 2, b and c move
		// to slots 2 and 3, and i lands in slot 1.
		int j = length() - pos;
		System.arraycopy(m_n, pos, m_n, pos + 1, j);
		m_n[pos] = i;
		m_nPos++;
		return true;
	}
	
	public boolean add(long val)
	{
		if(m_nPos == m_n.length)
			return false;
		else
		{
			m_n[m_nPos++] = val;
			return true;
		}
	}
}

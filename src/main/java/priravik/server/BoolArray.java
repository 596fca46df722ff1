/*
 * Fixed-capacity, append-only list of booleans: add fills the slots in order until the array is
 * full, and eleAt reads false for any index past the filled count.
 */
package priravik.server;

public class BoolArray
{
	private int m_nPos = 0;
	private boolean m_b[];
	
	public BoolArray(int val)
	{
		m_b = new boolean[val];
	}
	
	public boolean eleAt(int i)
	{
		if (i >= m_nPos)
			return false;
		return m_b[i];
	}
	
	public boolean add(boolean val)
	{
		if(m_nPos == m_b.length)
			return false;
		else
		{
			m_b[m_nPos++] = val;
			return true;
		}
	}
}

package priravik.server;

public class IntVector {

	private Object m_lock = new Object();
	private int[] m_n;
	private int m_nSize = 0;
	private int m_nInc;
	
	public IntVector() {
		this(10, 50);
	}
	
	public IntVector(int initialSize, int inc) {
		resize(initialSize);
		m_nInc = inc;
	}
	
	public void add(int val) {
		synchronized(m_lock) {
			while (m_nSize >= m_n.length)
				resize(m_n.length + m_nInc);
			m_n[m_nSize++] = val;
		}
	}

	public boolean contains(int n) {
		for (int a = 0; m_n != null && a < m_nSize; a++)
			if (m_n[a] == n)
				return true;
		return false;
	}
	
	private void resize(int size) {
		synchronized(m_lock) {
			int[] temp = new int[size];
			if (m_n != null)
				System.arraycopy(m_n, 0, temp, 0, Math.min(m_n.length, size));
			m_n = temp;
		}
	}
	
	public int[] getIntArray() {
		synchronized(m_lock) {
			int[] temp = new int[m_nSize];
			if (m_n != null)
				System.arraycopy(m_n, 0, temp, 0, m_nSize);
			return temp; }
	}
}

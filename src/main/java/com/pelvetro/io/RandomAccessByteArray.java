/*
 * Reads LF- or CR/LF-terminated lines from a byte array through one cursor, which readLine
 * advances and seek repositions.
 */
package com.pelvetro.io;

/**
 * The <code>RandomAccessByteArray</code> offers random (or sequential) access to a byte-array.
 *
 */
public class RandomAccessByteArray {

	private byte[] m_by;
	private int m_pos;

	public RandomAccessByteArray(byte[] b) {
		if (b == null)
            throw new IllegalArgumentException();

		m_by = b;
		m_pos = 0;
	}

	public void close() {
	}

	private String doReadLine() {

		int iStart = m_pos;
		int iLength = length();
		int iEnd;

		while (m_pos < iLength) {
			if (m_by[m_pos] == 0x0a)
				break; /*endif*/
			m_pos++;
		} // endwhile

		// A CR just before the LF or the end of data is dropped, so "ab\r\n" yields "ab".
		if (m_pos > iStart && m_by[m_pos-1] == 0x0d)
			iEnd = m_pos - 1;
		else
			iEnd = m_pos;

		if (m_pos < iLength)
			m_pos++; /*endif*/

		// Each byte becomes one char whose high byte is zero.
		return new String(m_by, 0, iStart, iEnd-iStart);
	}

	public int getFilePointer() {
		return m_pos;
	}

	public int length() {
		return m_by.length;
	}

	public String readLine() {
		// At or past the end, including after seeking beyond it, this returns null.
		if (getFilePointer() < length())
			return doReadLine();
		return null;
	}

	public void seek(int pos) {
		m_pos = Math.max(pos, 0);
	}

};

package com.pelvetro.ip;

/**
 * IPv4 address to country code table.
 *
 * Database format (data/ip2cc.db once decoded by ED.dec): a plain array of
 * 10-byte records, no header, sorted by ascending start address, ranges not
 * overlapping:
 *
 *   bytes 0-3  first address of the range, unsigned 32-bit, big-endian
 *   bytes 4-7  last address of the range (inclusive), unsigned 32-bit, big-endian
 *   bytes 8-9  two-letter ISO 3166 country code, ASCII upper case (e.g. "GB")
 *
 * A trailing partial record is ignored. A null or empty db gives an empty table.
 */
public class IP2CC
{
	private static final int REC = 10;

	private byte[] m_db;
	private int m_n;

	public IP2CC(byte[] db)
	{
		m_db = db;
		m_n = db != null ? db.length / REC : 0;
	}

	/**
	 * @return "CC+first-last" (country code, then the range holding ip), or null if no range holds ip
	 */
	public String find(long ip)
	{
		int lo = 0, hi = m_n - 1;

		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			long from = get32(mid * REC), to = get32(mid * REC + 4);

			if (ip < from)
				hi = mid - 1;
			else if (ip > to)
				lo = mid + 1;
			else
				return new StringBuffer().append((char) m_db[mid * REC + 8]).append((char) m_db[mid * REC + 9])
					.append('+').append(toIP(from)).append('-').append(toIP(to)).toString();
		}

		return null;
	}

	private long get32(int pos)
	{
		return ((m_db[pos] & 0xffL) << 24) | ((m_db[pos + 1] & 0xffL) << 16) | ((m_db[pos + 2] & 0xffL) << 8) | (m_db[pos + 3] & 0xffL);
	}

	private static String toIP(long n)
	{
		return new StringBuffer().append((n >> 24) & 0xff).append('.').append((n >> 16) & 0xff).append('.')
			.append((n >> 8) & 0xff).append('.').append(n & 0xff).toString();
	}
}

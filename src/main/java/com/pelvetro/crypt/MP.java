/*
 * Arbitrary-precision unsigned integer stored as little-endian 64-bit limbs in m_data, which put
 * grows on demand and nothing shrinks. Arithmetic methods change this object in place and return
 * it for chaining, and get reads missing limbs as zero, so operands of different lengths mix
 * freely. Division, string conversion and modular exponentiation are built from the bitwise shl,
 * sub, compare and isBitSet. modmul does double-and-add multiplication, reduced by smod.
 */
package com.pelvetro.crypt;

public class MP
{
	private static final String g_base = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	
	private static final int BITS = 64;

	private long [] m_data = new long [1];
	
	public MP()
	{
	}
	
	public MP(long x)
	{
		init(x);
	}
	
	public MP(String s)
	{
		this(s, 10);
	}
	
	public MP(String s, int radix)
	{
		init(s, radix);
	}	
	
	/*
	** Operations that modify this object
	*/
	
	public MP add(MP b)
	{
		return add(b, false);
	}
	
	public MP add(MP b, boolean carry)
	{
		for (int i = 0; i < b.m_data.length || carry; i ++)
		{
			long a = get(i);
			
			long v = a + b.get(i) + (carry ? 1 : 0);
			
			// Unsigned overflow check: with a carry in, the sum wrapped if it is not above a. For
			// example, a all ones, b zero and a carry in give v=0, so the carry stays set.
			carry = carry ? toUnsigned(v) <= toUnsigned(a) : toUnsigned(v) < toUnsigned(a);
			
			put(i, v);
		}
		return this;
	}
	
	public MP init(long x)
	{
		put(0, x);
		for (int i = 1; i < m_data.length; i ++) put(i, 0);
		return this;
	}
	
	public MP init(MP b)
	{
		int mx = Math.max(m_data.length, b.m_data.length);
		for (int i = 0; i < mx; i ++) put(i, b.get(i));
		return this;
	}
	
	public MP init(String s, int radix)
	{
		// Upper-casing lets lowercase letters map to 10..35 for radix up to 36. Characters absent
		// from g_base are skipped, and above radix 62 the char code itself is the digit. Digits
		// accumulate onto the current value, so "ff" in radix 16, starting from zero, gives
		// 15*16+15=255.
		if (radix <= 36) s = s.toUpperCase();
		
		MP base = new MP(radix);
		
		for (int i = 0; i < s.length(); i ++)
		{
			char ch = s.charAt(i);
			
			int lim = radix > 62 ? ch : g_base.indexOf(ch);
			
			if (lim >= 0)
			{
				mul(base).add(new MP(lim));
			}
		}
		
		return this;
	}
	
	public MP mul(MP b)
	{
		return modmul(b, null);
	}

	public MP shl()
	{
		return shl(false);
	}
	
	public MP shl(boolean carry)
	{
		/*
		** 64 bits...
		*/
		
		for (int i = 0; i < m_data.length || carry; i ++)
		{
			long a = get(i);
			long v = (a << 1)| (carry ? 1 : 0);
			put(i, v);
			carry = isHighBitSet(a);
		}
		
		return this;
	}
	
	public MP sub(MP b)
	{
		return sub(b, false);
	}
	
	public MP sub(MP b, boolean borrow)
	{
		for (int mx = Math.max(m_data.length, b.m_data.length), i = 0; i < b.m_data.length || (borrow && i < mx); i ++)
		{
			long a = get(i);
			long c = b.get(i);
			
			put(i, a - c - (borrow ? 1 : 0));
			
			borrow = borrow ? toUnsigned(a) <= toUnsigned(c) : toUnsigned(a) < toUnsigned(c);
		}
		
		return this;
	}	
	
	public MP udiv(MP b)
	{
		return udiv(b, null);
	}
	
	public MP udiv(MP b, MP mod)
	{
		MP q = new MP();
		MP r = new MP();
		
		// Restoring long division, taking one dividend bit per step from the top. For 13/5 (binary
		// 1101) the remainder runs 1, 3, 6-5=1, 3 and the quotient bits are 0, 0, 1, 0, giving 2
		// remainder 3.
		for (int i = msb(); i >= 0; i --)
		{
			r.shl(isBitSet(i));
			
			boolean bigger = r.compare(b) >= 0;
			
			if (bigger)
			{
				r.sub(b);
			}
			
			q.shl(bigger);
		}
		
		if (mod != null) mod.init(r);
		
		return init(q);
	}
	
	public String toString()
	{
		return toString(10, 0);
	}
	
	public String toString(int radix)
	{
		return toString(radix, 0);
	}
	
	public String toString(int radix, int lim)
	{
		MP b = new MP().init(this), r = new MP(), v = new MP(radix), h = new MP();
		
		String s = "";
		
		while (true)
		{
			b.udiv(v, r);
			
			long z = r.get(0);
			
			s = new StringBuffer(String.valueOf(radix > 62 ? (char)z : g_base.charAt((int)z))).append(s).toString();
			
			// Digits are prepended as the quotient is divided down, and lim pads with leading
			// zeros. Zero still yields the single digit 0, and 255 in radix 16 gives F then F.
			if (b.compare(h) == 0 && s.length() >= lim) break;
		}
		
		return s;
	}
	
	public MP expmod(MP e, MP m)
	{
		MP x = new MP().init(this);
		
		// Left-to-right square-and-multiply, where x already holds this for e's top bit. For e=5
		// (binary 101) x goes a, a^2, a^4*a=a^5.
		for (int msb = e.msb() - 1; msb >= 0; msb --)
		{
			x.modmul(x, m);
			
			if (e.isBitSet(msb)) x.modmul(this, m);
		}
		
		return init(x);
	}
	
	/*
	** Generic
	*/	
	
	public MP modmul(MP b, MP m)
	{
		MP r = new MP();
		
		for (int i = b.msb(); i >= 0; i --)
		{
			// One smod subtraction per step keeps r below m when this is below m. With m null smod
			// does nothing, so the result is plain multiplication.
			r.shl().smod(m);
			
			if (b.isBitSet(i))
			{
				r.add(this).smod(m);
			}
		}
		
		return init(r);
	}	
	
	public int compare(MP b)
	{
		for (int mx = Math.max(m_data.length, b.m_data.length), i = mx - 1; i >= 0; i --)
		{
			long a = toUnsigned(get(i));
			long c = toUnsigned(b.get(i));
			
			if (a < c) return -1;
			if (a > c) return 1;
		}
		
		return 0;
	}	
	
	public boolean isBitSet(int n)
	{
		long v = 1L << (n % BITS);
		
		return (get(n / BITS) & v) != 0;
	}
	
	public int msb()
	{
		for (int i = m_data.length - 1; i >= 0; i --)
		{
			long a = get(i);
			
			if (a != 0) return i * BITS + msb(a);
		}
		
		return -1;
	}
	
	/*
	** Static
	*/
	
	public static int msb(long v)
	{
		for (int i = 0; i < BITS; i ++)
		{
			if (isHighBitSet(v)) return BITS - 1 - i;
			
			v <<= 1;
		}
		
		return -1;
	}

	public final void put(int i, long v)
	{
		if (i >= m_data.length)
		{
			long [] a = new long [i + 1];
			System.arraycopy(m_data, 0, a, 0, m_data.length);
			m_data = a;
		}
		
		m_data[i] = v;
	}	
	
	public final long get(int i)
	{
		return i < m_data.length ? m_data[i] : 0;
	}
	
	private static final boolean isHighBitSet(long v)
	{
		return (v < 0) ? true : false;
	}	
	
	private void smod(MP b)
	{
		if (b != null && compare(b) >= 0) sub(b);
	}
	
	private static final long toUnsigned(long v)
	{
		// Flipping the sign bit makes signed comparison order values as unsigned: 0 maps to
		// Long.MIN_VALUE and all-ones maps to Long.MAX_VALUE.
		return v + Long.MIN_VALUE;		
	}
}

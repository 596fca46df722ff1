/*
 * Builds BER tag-length-value encodings for SNMP messages, keeping bytes as chars in a
 * StringBuffer with one char per byte. Callers append fields with addField or wrap bytes with
 * makeField, and addVarBind nests an OID field and a value field inside a 0x30 sequence. getBytes
 * turns a buffer back into bytes, and toHexDump renders bytes as offset, hex and ASCII columns.
 */
package com.pelvetro.snmp;

/**
	BER encoding helpers for building SNMP trap messages.
*/
public class SnmpTrapAction
{
	/**
	 * Hex digit table indexed by a nibble value from 0 to 15.
	 */
	private static final String HexBytes = "0123456789ABCDEF";
	private static final int BytesPerLine = 16;
	
	/**
	 * A negative byte widens to a char above 0xFF, but getBytes casts it back to the same byte, so
	 * all 8 bits survive the round trip.
	 */
	public static void addField(StringBuffer f, byte[] val) {
		for (int i = 0; val.length > i; ++i) {
			f.append((char)val[i]);
		}
	}
	public static void addField(StringBuffer f, int tag, byte[] val) {
		f.append((char)(byte)tag);
		f.append(getFieldLength(val.length));
		addField(f, val);
	}
	public static void addField(StringBuffer f, int tag, int[] val) {
		f.append((char)(byte)tag);
		StringBuffer v = new StringBuffer();
		for (int i = 0; val.length > i; ++i) {
			// When a second component exists, i is advanced inside the expression so the loop
			// skips it; for 1.3 this gives 40*1+3 = 43 (0x2B), and a one-component OID encodes 40
			// times that component.
			StringBuffer part = new StringBuffer();
			// first two OID components are packed into one value
			int value = i == 0 ?
				40 * val[i] + (val.length > i + 1 ? val[++i] : 0) : val[i];
			// Base-128 groups come out least significant first, and only the first group lacks the
			// 0x80 continuation bit; 300 gives 44 then 0x82, which reverses to 0x82 0x2C.
			int zeroFlag = 0;
			do {
				part.append((char)(byte)(zeroFlag | (value % 128)));
				value /= 128;
				zeroFlag = 0x80;
			} while(value > 0);
			v.append(part.reverse().toString());
		}
		f.append(getFieldLength(v.length()));
		addField(f, getBytes(v.toString()));
	}
	/**
	 * Writes value as big-endian bytes of minimal length but at least one byte, so 0 becomes 0x00
	 * and 300 becomes 0x01 0x2C.
	 */
	public static void addField(StringBuffer f, int tag, int value) {
		f.append((char)(byte)tag);
		StringBuffer v = new StringBuffer();
		do {
			v.append((char)(byte)(value % 256));
			value /= 256;
		} while(value > 0);
		f.append(getFieldLength(v.length()));
		addField(f, getBytes(v.reverse().toString()));
	}
	public static void addVarBind(StringBuffer f, int[] oid, int tag, byte[] val) {
		StringBuffer vb = new StringBuffer();
		addField(vb, 0x06, oid);
		addField(vb, tag, val);
		// makeField already emits the 0x30 tag and length, so its bytes are appended to f with the
		// one-argument addField and get no second header.
		addField(f, makeField(0x30, getBytes(vb.toString())));
	}
	public static byte[] getBytes(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; b.length > i; ++i) {
			b[i] = (byte)s.charAt(i);
		}
		return b;
	}
	/**
	 * Lengths below 128 take one byte; for 300 the loop yields 0x2C, 0x01, then 0x82 (0x80 plus
	 * two length bytes), and reversing gives 0x82 0x01 0x2C.
	 */
	public static String getFieldLength(int n) {
		StringBuffer s = new StringBuffer();
		if (n < 0 || 128 <= n) {
			// long encoding
			while (n > 0) {
				s.append((char)(byte)(n % 256));
				n /= 256;
			}
			s.append((char)(byte)(s.length() + 128));
			s = s.reverse();
		} else {
			// short encoding
			s.append((char)(byte)n);
		}
		return s.toString();
	}
	public static byte[] makeField(int tag, byte[] val) {
		StringBuffer b = new StringBuffer();
		addField(b, tag, val);
		return getBytes(b.toString());
	}
	public static byte[] makeField(int tag, int[] val) {
		StringBuffer b = new StringBuffer();
		addField(b, tag, val);
		return getBytes(b.toString());
	}
	public static byte[] makeField(int tag, int val) {
		StringBuffer b = new StringBuffer();
		addField(b, tag, val);
		return getBytes(b.toString());
	}
	/**
	 * Each row starts with an eight-digit offset and sixteen blank three-char slots; offset tracks
	 * the current slot, its positions 1 and 2 get the hex digits, and the printable char, or '.',
	 * is appended to the ASCII column.
	 */
	public static String toHexDump(byte[] val) {
		StringBuffer s = new StringBuffer();
		int offset = 0;
		for (int i = 0; val.length > i; ++i, offset += 3) {
			if ((i % BytesPerLine) == 0) {
				if (i > 0) {
					s.append("\n");
				}
				s.append(toHexString(i) + ":");
				offset = s.length();
				for (int j = 0; BytesPerLine > j; ++j) {	
					s.append("   ");
				}										
				s.append(" | ");
			}
			byte b = val[i];
			s.setCharAt(offset + 1, HexBytes.charAt((b >> 4) & 15));
			s.setCharAt(offset + 2, HexBytes.charAt(b & 15));	
			s.append((char)(' ' <= b && '~' >= b ? b : '.'));
		}
		return s.toString();
	}
	public static String toHexDump(String val) {
		return toHexDump(getBytes(val));
	}
	public static String toHexString(byte b) {
		StringBuffer s = new StringBuffer();
		s.append(HexBytes.charAt((b >> 4) & 15));
		s.append(HexBytes.charAt(b & 15));
		return s.toString();
	}
	/**
	 * Emits exactly eight hex digits from the high nibble down, so a negative n shows its
	 * two's-complement form.
	 */
	public static String toHexString(int n) {
		StringBuffer s = new StringBuffer();
		for (int i = 7; i >= 0; --i) {
			s.append(HexBytes.charAt((n >> (4 * i)) & 15));
		}
		return s.toString();
	}
}

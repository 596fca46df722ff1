/*
 * Views one resource record inside a reply's buffer, starting at m_nBase, and decodes its fixed
 * fields so that getRR can step from record to record using length.
 */
package com.pelvetro.dns;

import java.net.InetAddress;

public class DnsRR extends DnsReply
{
	public static final int RR_AN=1,RR_NS=2,RR_AR=3,RR_ANY=255;
	private int m_nType=-1,m_nClass=-1,m_nTTL=-1,m_nDataPos,m_nDataLen;
	private int m_nBase,m_nRR;

	public DnsRR(InetAddress ns,byte[] by,int n,int nRR) {
		super(ns,by);
		m_nBase=n;
		m_nRR=nRR;
		init();
	}
	
	public byte[] getData() {
		byte[] by=new byte[m_nDataLen];
		System.arraycopy(m_by,m_nDataPos,by,0,m_nDataLen);
		return by;
	}
	
	public String getName() {
		return super.nameAt(m_nBase);
	}
	
	public int getType() {
		return m_nType;
	}
	
	private void init() {
		int pos=skipName(m_nBase);
		m_nType=get(pos,2);
		m_nClass=get(pos+2,2);
		m_nTTL=get(pos+4,4);
		int nDataLenPos=get(pos+8,2);
		// After the owner name come type, class and TTL (8 bytes) and the 2-byte data length, so
		// the data starts 10 bytes on.
		m_nDataPos=pos+10;
		m_nDataLen=nDataLenPos;
	}
	
	public int length() {
		return (m_nDataPos+m_nDataLen)-m_nBase;
	}
	
	/**
	 * Offsets are within the record data but are decoded against the whole message, so compression
	 * pointers resolve.
	 */
	public String nameAt(int n) {
		return super.nameAt(m_nDataPos+n);
	}
}

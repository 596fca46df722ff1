/*
 * Builds a DNS query message once, at construction, and tracks its retries across a list of name
 * servers. isRunning must run before poke, because it fills the server list that poke indexes.
 * poke then hands out one server per 3000 ms slot, in turn, until three rounds are used. Replies
 * are checked with validate and passed to the parent callback, which kill detaches.
 */
package com.pelvetro.dns;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class DnsQuery
{
	private IDnsReply m_parent;
	private boolean m_bRunning=true;
	private InetAddress[] m_nsin,m_ns;
	private String m_qname;
	private int m_id;
	private byte[] m_by;
	private int m_on;
	private long m_lNext;
	/**
	 * Shared across queries and masked to 16 bits, so the first query gets id 32897 (0x8081).
	 */
	private static int g_id=32896;
	private boolean m_bDump;
	
	public DnsQuery(InetAddress[] nsin,String dname,int type,IDnsReply parent) {
		m_nsin=nsin;
		m_qname=dname;
		m_parent=parent;
		m_id=(++g_id)&0xFFFF;
		StringBuffer sb=new StringBuffer();
		put(sb,m_id); // id
		put(sb,0x100); // flags: recursion desired
		put(sb,1); // qdcount
		put(sb,0); // ancount
		put(sb,0); // nscount
		put(sb,0); // arcount
		put(sb,dname);
		put(sb,type);
		put(sb,1); // class - Internet
		String s=sb.toString();
		m_by=new byte[s.length()];
		// getBytes keeps the low 8 bits of each char, so every char appended by put becomes
		// exactly one wire byte.
		s.getBytes(0,s.length(),m_by,0);
	}

	public void doNotifyParent(DnsReply r) {
		if(m_bDump) r.dump("test");
		// Read once into a local so that a concurrent kill cannot null it between the check and
		// the call.
		IDnsReply parent=m_parent;
		if(null!=parent) {
			try {
				parent.dnsReply(this,r);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public byte[] getBytes() {
		return m_by;
	}

	public DnsQuery go() {
		return DNS.query(this);
	}

	public boolean isRunning() {
		if(null==m_ns)
			m_ns=DNS.mapNS(m_nsin);
		if(!m_bRunning||m_ns.length<=0||m_on>m_ns.length*3) {
			return false;
		}
		return true;
	}

	public void kill() {
		m_parent=null;
		m_bRunning=false;
	}

	public void notifyParent(DnsReply r) {
		new DnsNotify(this,r);
	}
	
	public InetAddress poke(long now) {
		InetAddress ip=null;
		if(now>=m_lNext) {
			ip=m_ns[m_on%m_ns.length];
			m_lNext=now+3000;
			++m_on;
		}
		// With 2 servers, pokes 1 to 6 return a server; the seventh pushes m_on to 7, which is
		// past 6, so it returns null.
		return m_on>m_ns.length*3 ? null : ip;
	}

	private static void put(StringBuffer sb,int n) {
		sb.append((char)(byte)(n>>>8));
		sb.append((char)(byte)n);
	}
	
	private static void put(StringBuffer sb,String s) {
		StringTokenizer st=new StringTokenizer(s,".");
		while(st.hasMoreTokens()) {
			String s2=st.nextToken();
			sb.append((char)(byte)s2.length());
			sb.append(s2);
		}
		sb.append((char)(byte)0);
	}
	
	public int qid() {
		return m_id;
	}
	
	public void resetNextTime() {
		m_lNext=0;
	}
	
	public boolean validate(DnsReply r) {
		return(m_qname.equals(r.qname())&&1==r.get(4,2));
	}
	
	}

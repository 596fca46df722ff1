/*
 * Runs a blocking reverse lookup. The IPv4 text becomes an in-addr.arpa name, a PTR query goes out
 * through DNS, and the caller polls until the shared instance receives a reply or the wait ends.
 * The single static instance holds the current query and reply, so rdnsLookup is synchronized and
 * setQuery must run before the query is sent.
 */
package com.pelvetro.dns;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class RDNSLookup implements IDnsReply
{
	private boolean m_bReplied;
	private DnsReply m_r;
	private DnsQuery m_q;

	public void dnsReply(DnsQuery q,DnsReply r) {
		if(m_q.qid()==q.qid()) {
			m_r=r;
		}
	}
	
	private String getDomain() {
		DnsRR[] a=m_r==null ? null : m_r.getAnswerRR(12);
		if(a==null) return null;
		byte[] by=a.length==0 ? null : a[0].getData();
		if(by==null) return null;
		// Decodes length-prefixed labels from the first PTR answer's data, stopping at a zero
		// length or at the end of the data.
		byte ch=by[0];
		StringBuffer sb=new StringBuffer();
		for(int i=0;ch>0&&i<by.length;i+=ch+1) {
			ch=by[i];
			if(ch==0) break;
			if(i>0) sb.append(".");
			sb.append(new String(by,i+1,ch));
		}
		return sb.toString();
	}
	
	private String getNameServer() {
		InetAddress ip=m_r==null ? null : m_r.ns();
		return ip==null ? null : ip.getHostAddress();
	}
	
	private boolean haveResponse() {
		return m_r!=null ? true : false;
	}
	
	public static void main(String[] a) {
		System.out.println(rdnsLookup("203.0.113.153",1));
		System.out.println(rdnsLookup("203.0.113.154",4000));
		System.out.println(rdnsLookup("203.0.113.156",4000));
	}
	
	public static synchronized String rdnsLookup(String ip,int waitMS) {
		// Construct query name
		StringTokenizer rst=new StringTokenizer(reverse(ip),".");
		// Needs exactly four dot-separated parts.
		if(rst.countTokens()!=4)
			return null;
		String qname=new StringBuffer().append(reverse(rst.nextToken())).append(".").append(reverse(rst.nextToken())).append(".").append(reverse(rst.nextToken())).append(".").append(reverse(rst.nextToken())).append(".in-addr.arpa").toString();

		// setup
		DnsQuery q=null;
		long timeEnd=System.currentTimeMillis()+waitMS;
		q=new DnsQuery(null,qname,12,g_rdns);
		g_rdns.setQuery(q);
		long t=System.currentTimeMillis();
		// The time spent in DNS.kill(500) is reported as kill= in the result.
		DNS.kill(500);
		t=System.currentTimeMillis()-t;
		
		// query
		DNS.query(q);
		// Polls every 10 ms; on timeout, getDomain sees no reply and null is returned.
		while(!g_rdns.haveResponse()&&System.currentTimeMillis()<timeEnd) {
			try { Thread.sleep(10); } catch(Exception e) {}
		}
	
		// result
		String s=g_rdns.getDomain();
		if(s==null) 
			return null;
		String result=new StringBuffer().append("dnsserver=").append(g_rdns.getNameServer()).append(",result=").append(s).append(",kill=").append(t).toString();
		return result;
	}
	
	private static String reverse(String s) {
		char[] by=new char[s.length()];
		char[] by2=s.toCharArray();
		for(int i=0;i<by.length;++i)
			by[i]=by2[by.length-i-1];
		return new String(by);
	}
	
	private void setQuery(DnsQuery q) {
		m_q=q;
		m_r=null;
	}
	
	// single instance, so replies to earlier queries are refused by qid
	private static RDNSLookup g_rdns=new RDNSLookup();
	}

/*
 * Delivers a DNS result on a new thread: the constructor starts it, and run passes the reply to
 * the query's doNotifyParent.
 */
package com.pelvetro.dns;

public class DnsNotify implements Runnable
{
	private DnsQuery m_query;
	private DnsReply m_reply;
	
	public DnsNotify(DnsQuery query, DnsReply reply)
	{
		m_query = query;
		m_reply = reply;
		new Thread(this, "DnsNotify").start();
	}
	
	public void run()
	{
		m_query.doNotifyParent(m_reply);
	}
}

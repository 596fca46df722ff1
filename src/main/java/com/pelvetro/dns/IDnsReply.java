package com.pelvetro.dns;

/**
 * Receives the reply to a DnsQuery.
 */
public interface IDnsReply
{
	public void dnsReply(DnsQuery q,DnsReply r);
}

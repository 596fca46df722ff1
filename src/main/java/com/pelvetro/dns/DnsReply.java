/*
 * Reads a raw DNS reply buffer: it reads the header fields, skips the questions, then walks the
 * answer, authority and additional records in order into DnsRR views. parse turns matching records
 * into comma-separated text lines. It uses the A records gathered on the same pass to attach
 * addresses to MX, NS and A names. Malformed data is caught and yields the records or lines found
 * so far.
 */
package com.pelvetro.dns;

import com.pelvetro.util.Dump;
import com.pelvetro.util.MyVector;

import java.net.InetAddress;
import java.util.Hashtable;

public class DnsReply
{
	private InetAddress m_ns;
	protected byte[] m_by;
	
	public DnsReply(InetAddress ns,byte[] by) {
		m_ns=ns;
		m_by=by;
	}
	
	public void dump(String msg) {
		Dump.dump(new StringBuffer().append("NS:").append(ns().getHostAddress()).append(" (").append(msg).append(")").toString(),m_by);
	}
	
	/**
	 * Big-endian unsigned read: bytes 0x01,0x02 give 258; with len 4, a set top bit makes the int
	 * negative.
	 */
	public static int get(byte[] by,int pos,int len) {
		int n=0;
		for(int i=0;i<len;++i)
			n=n<<8|(0xFF&by[pos+i]);
		return n;
	}
	
	protected int get(int pos,int len) {
		return get(m_by,pos,len);
	}
	
	public DnsRR[] getAnswerRR(int nType) {
		return getRR(DnsRR.RR_AN,nType,null);
	}
	
	public int getResponseCode() {
		// The low 4 bits of header byte 3 hold the response code.
		return get(3,1)&0xF;
	}
	
	public DnsRR[] getRR(int nRR,int nType,Hashtable nts) {
		MyVector rrs=new MyVector();
		try {
			int nQDCount=get(4,2);
			int nANCount=get(6,2);
			int nNSCount=get(8,2);
			int nARCount=get(10,2);
			int n=12;
			for(int i=0;i<nQDCount;++i) {
				n=skipName(n);
				n+=2+2;
			}
			// Sections are variable-length, so each must be walked in this order to find where the
			// next begins. Authority records get no nts, so their A records add no addresses.
			n=parseRR(n,rrs,nANCount,DnsRR.RR_AN,nRR,nType,nts);
			n=parseRR(n,rrs,nNSCount,DnsRR.RR_NS,nRR,nType,null);
			n=parseRR(n,rrs,nARCount,DnsRR.RR_AR,nRR,nType,nts);
		} catch(Exception e) {
			dump(new StringBuffer().append("DnsParse:").append(e).toString());
		}
		return(DnsRR[])rrs.render(DnsRR.class);
	}
	
	public boolean isTryNext() {
		// Codes 2, 4 and 5 (server failure, not implemented, refused) tell the caller to ask
		// another server.
		int n=getResponseCode();
		if(n==2)
		 	return true; // parent retry
		if(n==4)
		 	return true; // parent retry
		if(n==5)
		 	return true; // parent retry
		return false;
	}
	
	protected String nameAt(int n) {
		String s="";
		try {
			// At most 10 labels or pointer jumps are followed, which stops pointer loops; longer
			// names yield null.
			for(int i=0;i<10;++i) {
				int nch=m_by[n];
				if(nch==0) return s;
				if((nch&0xC0)==0xC0) {
					// A pointer such as 0xC00C jumps to offset 12.
					int ofs=0x3FFF&get(m_by,n,2);
					n=ofs;
				} else {
					// The high-byte String constructor with 0 turns each label byte into one char.
					s=new StringBuffer().append(s).append(s.length()>0 ? "." : "").append(new String(m_by,0,n+1,nch)).toString();
					n+=nch+1;
				}
			}
			return null;
		} catch(Exception e) {
			// ignore
		}
		return null;
	}

	public InetAddress ns() {
		return m_ns;
	}
	
	private String[] parse(int nRR,int nType) {
		MyVector a=new MyVector();
		try {
			Hashtable nts=new Hashtable();
			Hashtable done=new Hashtable();
			DnsRR[] rrs=getRR(nRR,nType,nts);
			for(int i=0;i<rrs.length;++i) {
				final DnsRR rr=rrs[i];
				int nType2=rr.getType();
				if(nType2==15) {
					int mx=DnsRR.get(rr.getData(),0,2);
					String dname=rr.nameAt(2);
					if(dname!=null) {
						String ip=(String)nts.get(dname.toLowerCase());
						a.add(new StringBuffer().append("MX,").append(mx).append(",").append(dname).append(",").append(ip).toString());
					}
				} else if(nType2==2) {
					String dname=rr.nameAt(0);
					if(dname!=null) {
						String ip=(String)nts.get(dname.toLowerCase());
						a.add(new StringBuffer().append("NS,").append(dname).append(",").append(ip).toString());
					}
				} else if(nType2==1) {
					String key=rr.getName();
					// Each name gives one A line holding all its addresses joined by +; done stops
					// duplicates from that name's other A records.
					if(key!=null&&done.get(key.toLowerCase())==null) {
						String ip=(String)nts.get(key.toLowerCase());
						if(ip!=null) {
							a.add(new StringBuffer().append("A,").append(key).append(",").append(ip).toString());
							done.put(key.toLowerCase(),ip);
						}
					}
				} else if(nType2==12) {
					String key=rr.getName();
					String ipAddress=key!=null ? DNS.RPTR(key) : null;
					if(ipAddress!=null) {
						String dname=rr.nameAt(0);
						if(dname!=null) {
							a.add(new StringBuffer().append("PTR,").append(dname).append(",").append(ipAddress).toString());
						}
					}
				} else if(nType2==29) {
					byte[] by=rr.getData();
					int nSize=DnsRR.get(by,0,1);
					// latitude and longitude are milliseconds of arc, offset by 2^31
					if(nSize==0) {
						// Subtracting Integer.MIN_VALUE wraps the unsigned offset value to signed:
						// a raw 2^31 - 1000 becomes -1000.
						int latitude=DnsRR.get(by,4,4)-Integer.MIN_VALUE;
						int longitude=DnsRR.get(by,8,4)-Integer.MIN_VALUE;
						a.add(new StringBuffer().append("LOC,").append(t(latitude)).append(",").append(t(longitude)).toString());
					}
				}
			}
		} catch(Exception e) {
			System.out.println(new StringBuffer().append("DnsReply.parse:").append(e).toString());
		}
		return a.toStrings();
	}
	
	public String[] parseAdditional(int nRRType) {
		return parse(DnsRR.RR_AR,nRRType);
	}
	
	public String[] parseAnswer(int nRRType) {
		return parse(DnsRR.RR_AN,nRRType);
	}
	
	private int parseRR(int pos,MyVector a,int count,int nRR,int nMode,int nType,Hashtable nts) {
		for(int i=0;i<count;++i) {
			// record type
			// 1 answer
			// 2 ns
			// 3 additional
			DnsRR rr=new DnsRR(m_ns,m_by,pos,nRR);
			
			int nType2=rr.getType();
			// Kept when the section and type match, with RR_ANY matching anything; the A-record
			// bookkeeping below runs for every record regardless.
			if((nMode==DnsRR.RR_ANY||nRR==nMode)&&(nType==DnsRR.RR_ANY||nType2==nType))
				a.add(rr);
			if(nts!=null&&nType2==1) // a type
			{
				// ip
				String name=rr.getName();
				if(name!=null) {
					String s=(String)nts.get(name.toLowerCase());
					nts.put(name.toLowerCase(),new StringBuffer().append(s!=null ? new StringBuffer().append(s).append("+").toString() : "").append(toIP(rr.getData())).toString());
				}
			}
			// Advancing by the full record length puts pos on the next record's owner name.
			pos+=rr.length();
		}
		return pos;
	}

	public int qid() {
		return get(0,2);
	}
	
	public String qname() {
		return nameAt(12);
	}
	
	protected int skipName(int n) {	
			while(n<m_by.length) {
				// The name ends at a zero byte, or after a 2-byte compression pointer, whose
				// target is not followed.
				int ch=m_by[n]; // may be 0xC0 || 0x00
				if(ch==0)
					return n+1;
				if((ch&0xC0)==0xC0)
					return n+2;
				n+=1;
			}
			return n;
		}
	
	private double t(int n) {
		boolean b=n<0;
		if(b) n=-n;
		int ms=n%1000;
		n/=1000;
		int s=n%60;
		n/=60;
		int m=n%60;
		n/=60;
		// Converts milliseconds of arc to degrees: 3723004 is 1 degree, 2 minutes, 3.004 seconds,
		// about 1.034168.
		return (b ? -1 : 1)*(n+m/60.+s/3600.+ms/3600000.);
	}
	
	private String toIP(byte[] by) {
		String s="";
		for(int i=0;i<by.length;++i) {
			// Unsigned dotted decimal, e.g. bytes 127,0,0,1 give 127.0.0.1.
			s=new StringBuffer().append(s).append(i>0 ? "." : "").append(by[i]&0xFF).toString();
		}
		return s;
	}
}

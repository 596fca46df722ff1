/*
 * Sends one SNMP trap to one or more hosts on a background thread, and manages the text templates
 * used for trap messages. The constructor parses the semicolon-separated destination list and the
 * dotted enterprise OID, then starts a thread. That thread arms a 120-second watchdog timer, fills
 * the body, builds one packet and sends it by UDP to port 162 of each destination. The packet is
 * built from the inside out: the subject and body bindings go into the PDU, and the PDU goes with
 * the version and community preamble into one outer field. The static methods read, list, write
 * and delete template files, and expand tags in a template with alert, agent, record and plugin
 * field values.
 */
package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.snmp.SnmpTrapAction;
import com.pelvetro.util.IMyTimer;
import com.pelvetro.util.MyTimer;
import com.pelvetro.util.MyVector;
import com.pelvetro.util.U;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;

// This class encapsulates the sending of an SNMPTrap.

public class SNMPTrap implements Runnable,IMyTimer
{
	// Message properties...
	private MyTimer    m_timer;
	/**
	 * One entry per destination host or address, taken from the constructor's semicolon-separated
	 * string; each entry is sent the same packet.
	 */
	private String []  m_sSendTo;			// Send messages to.
	/**
	 * Set in doAction just before the packet is built and null until then, so buildPduBody must
	 * not run earlier.
	 */
	private String     m_sBody;				// Body to be looked up, before sending.
	private String     m_sSubject;			// Subject to be looked up, before sending.
	/**
	 * Dotted OID split into numbers, e.g. "1.3.6.1.4.1.99" becomes {1,3,6,1,4,1,99}; the array is
	 * empty when no enterprise is given.
	 */
	private int []     m_Enterprise;			// Agent enterprise OID.
	private int 	   m_nGeneric;			// Generic Trap #
	private int        m_nSpecific;			// Specific Trap #

	// Constant OID Values...
	// Private enterprise OIDs: 1.3.6.1.4.1.<enterprise id>.<object>

	private int SnmpTrapPort = 162;
	private int [] OidSubject = { 1,3,6,1,4,1,1130,1,1 };		// Subject object
	private int [] OidBody    = { 1,3,6,1,4,1,1130,1,2 };		// Body object

	/**
	 * Parsing happens here on the caller's thread, so a non-numeric OID part throws
	 * NumberFormatException before any thread starts; the caller gets no result from the send.
	 */
	public SNMPTrap(String sSendTo,String sEnterprise,int nGeneric,int nSpecific,String sSubject)
	{
		m_sSendTo = getSendTo(sSendTo);
		m_Enterprise = getEnterprise(sEnterprise);
		m_nGeneric = nGeneric;
		m_nSpecific = nSpecific;
		m_sSubject = sSubject;
		new Thread(this,"MCS-SNMPTrap-"+sSendTo).start();
	
	}
	
	/**
	 * Preamble and PDU, in that order, become the contents of one field tagged 0x30, so the whole
	 * message carries a single outer length computed from buf2.
	 */
	private byte [] buildPacket()
	{
		StringBuffer buf = new StringBuffer();
		StringBuffer buf2 = new StringBuffer();

		SnmpTrapAction.addField(buf2,buildPreamble());
		SnmpTrapAction.addField(buf2,buildPDU());
		SnmpTrapAction.addField(buf,0x30,SnmpTrapAction.getBytes(buf2.toString()));

		return SnmpTrapAction.getBytes(buf.toString());
	}
	
	/**
	 * Fields are added in a fixed order: enterprise OID, local address, generic and specific trap
	 * numbers, a zero timestamp, then the bindings. makeField then wraps them under tag 0xa4 with
	 * their combined length.
	 */
	private byte [] buildPDU()
	{
		StringBuffer buf = new StringBuffer();
		SnmpTrapAction.addField(buf,0x06,m_Enterprise);
		// getLocalIP returns null when the local address does not split into four dotted parts.
		SnmpTrapAction.addField(buf,0x40,getLocalIP());		// Agent address
		SnmpTrapAction.addField(buf,0x02,m_nGeneric);
		SnmpTrapAction.addField(buf,0x02,m_nSpecific);
		SnmpTrapAction.addField(buf,0x43,0);			// Timestamp
		SnmpTrapAction.addField(buf,0x30,buildPduBody());
		return SnmpTrapAction.makeField(0xa4,SnmpTrapAction.getBytes(buf.toString()));
	}
	
	/**
	 * Two bindings, subject then body, each sent with type code 4 over the string's bytes.
	 */
	private byte [] buildPduBody()
	{
		StringBuffer buf = new StringBuffer();

		SnmpTrapAction.addVarBind(buf,OidSubject,4,
			SnmpTrapAction.getBytes(m_sSubject));

		SnmpTrapAction.addVarBind(buf,OidBody,4,
			SnmpTrapAction.getBytes(m_sBody));

		return SnmpTrapAction.getBytes(buf.toString());
	}
	
	private byte [] buildPreamble()
	{
		StringBuffer buf = new StringBuffer();
		SnmpTrapAction.addField(buf,0x02,0);					// Version
		SnmpTrapAction.addField(buf,0x04,SnmpTrapAction.getBytes("public")); // Community
		return SnmpTrapAction.getBytes(buf.toString());
	}

	private void doAction()
	{
		// Must come before buildPacket, which reads m_sBody through buildPduBody.
		m_sBody = getBody();
		
		trace("m_sSubject = '"+m_sSubject+"'");

		for(int i=0; m_sSendTo.length > i; i++)
		trace("m_sSendTo          = '"+m_sSendTo[i]+"'");

		trace("m_nGeneric         = "+m_nGeneric);
		trace("m_nSpecific        = "+m_nSpecific);
		trace("m_sBody            = '"+m_sBody+"'");

		// Built once, outside the loop, so every destination receives the same bytes.
		byte [] buf = buildPacket();

		for(int i=0; m_sSendTo.length > i; i++)
		{
			// Now send message...
			String sSendTo = m_sSendTo[i];
			int nPort = SnmpTrapPort;
			InetAddress inetaddr = null;
			DatagramSocket dgram=null;
			// Stays false if the name cannot be resolved or no socket opens; that host is then
			// skipped and the loop goes on to the next one.
			boolean bOk = false;

			try
			{
				inetaddr = InetAddress.getByName(sSendTo);
				dgram = new DatagramSocket();
				// getLocalPort is the port of the new local socket, not the destination port.
				trace("SNMPTrap send to "+inetaddr.getHostName()+"/"+inetaddr.getHostAddress()+" port "+dgram.getLocalPort());
				bOk = true;
			}
			catch(UnknownHostException e)
			{
				trace("Unable to resolve '"+sSendTo+"' unknown host");
			}
			catch(SocketException e)
			{
				trace("SocketException creating socket: "+e.getMessage());
			}

			if (bOk)
			{
				trace("Trap sent to port "+nPort+"...");
				try
				{
					dgram.send(new DatagramPacket(buf,buf.length,inetaddr,nPort));
				}
				catch(IOException e)
				{
					trace("IOException on send: "+e.getMessage());
				}
			}
		}
	}

	/**
	 * The body is a fixed banner; no alert data is added to it here.
	 */
	private String   getBody()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("=============================================\n");
		buf.append(" Critical Threshold Violations\n");
		buf.append("=============================================\n\n");

		return buf.toString();
	}

	// EnterpriseOID = '1','3','6','1','4','1',EnterId
	private int [] getEnterprise(String sEnterprise)
	{
		// Null or empty input gives a zero-length array; the loop guard keeps indexes within the
		// counted tokens.
		int pdu[] = new int[0];

		if ((sEnterprise != null) && (sEnterprise.length() > 0))
		{
			// '1','3','6','1','4','1',EnterId
			StringTokenizer st = new StringTokenizer(sEnterprise,".");
			pdu = new int[st.countTokens()];

			for(int i=0; (pdu.length > i) && st.hasMoreTokens() ; i++)
			pdu[i] = Integer.parseInt(st.nextToken());
		}

		return pdu;
	}

	private byte [] getLocalIP()
	{
		byte [] ret = null;

		try
		{
			// Addr string in decimal...
			String sIP = InetAddress.getLocalHost().getHostAddress();

			// A first pass counts the tokens so the array is only allocated once four parts are
			// known; the tokenizer is then recreated for the second pass.
			StringTokenizer st = new StringTokenizer(sIP," .");
			int n = 0;
			while (st.hasMoreTokens())
			{ n++; st.nextToken(); }

			if (n == 4)
			{
				ret = new byte[n];

				st = new StringTokenizer(sIP," .");
				for(int i=0; i < n; i++)
				ret[i] = (byte)Integer.parseInt(st.nextToken());
			}
		}
		catch(Exception e)
		{ trace("getLocalIP exception:"+e.getMessage()); }

		return ret;
	}

	/**
	 * Splits on ';' and skips empty entries, e.g. "a;;b" gives {"a","b"}.
	 */
	private String [] getSendTo(String sSendTo)
	{
		String sSendToIP[] = null;
		StringTokenizer st = new StringTokenizer(sSendTo,";");
		sSendToIP = new String[st.countTokens()];

		for(int i=0; st.hasMoreTokens(); i++)
		sSendToIP[i] = st.nextToken();

		return sSendToIP;
	}

	// Worker thread that sends the trap...
	public void run()
	{
		// Start timeout timer...
		long Timeout = 120000;
		// The timer is armed before sending and killed after it; if sending takes longer than
		// 120000 ms, timerExpired only writes a log line.
		m_timer = new MyTimer(this,Timeout,"MSC-SnmpTrap-Timer-"+Timeout+"ms");

		doAction();

		// Stop timeout timer...
		m_timer.kill();
	}

	// Watchdog timer. If timeout before completion of sending
	// log it.
	public void timerExpired(MyTimer timer)
	{
		// Timeout!		
		Boot.appLog("SNMPTrap.timerExpired()",false);
	}

	private void trace(String s)
	{ Boot.appLog("SNMPTrap,trace() "+s,false); }
	
	// Given a template name return as text...
	public static String getTemplate(String sId)
	{
		// May be in emails directory...
		byte [] sData = IO.readFile(new File(Boot.emailsDir(),sId+".txt").toString());
		
		// Lookup order is the emails directory first, then each plugin's snmp subdirectory in
		// array order; the first file that can be read wins, and null means none was found.
		if (sData == null)
		{
			// Or in snmp/ directory of installed plugin?
			IPlugin [] plugins = Boot.getPlugins().getPlugins();
			for(int i=0; plugins != null && i<plugins.length; i++)
			{
				sData = IO.readFile(new File(new File(plugins[i].getDirectory(),"snmp"),sId+".txt").toString());
				if (sData != null)
				break;
			}
		}
		
		// new String(byte[]) decodes with the platform default charset.
		return (sData == null ? null : new String(sData));
	}

	// Return a Template String (SNMP typically) with tags expanded...
	// Tags may be from the rtag, ralert, pluginfields, database fields...
	public static String getTemplate(
						String       sTemplateId,
						Alert        alert, 
						AgentInstance rtan,
						MasterFileRecord record,
						PluginTest   test)
	{
		// Template with default if not found...
		String sTemplate = getTemplate(sTemplateId);
		// Falls back to the template named "default"; only when both are missing is the not-found
		// text returned.
		if (sTemplate == null)
		sTemplate = getTemplate("default");

		if (sTemplate != null)
		{
			// Open replacements vectors...
			String [] sTags = new String[] {
				"RTANAME",
				"ALERTNAME",
				"DATETIME",
				"MINSSINCELASTCONNECT",
				"SOURCEIP",
				"SID",
				"RECORDID" };

			String sRTAName = "[Test from applet]";
			Agent rta = (rtan == null ? null : Boot.getAgents(false).getAgent(rtan.getRTAId()));
			if (rta != null)
			sRTAName = rta.getFriendlyName() + " / " + rtan.getFriendlyName();
				
			// Zero yields "-" for MINSSINCELASTCONNECT; otherwise the value is whole minutes, e.g.
			// a connection 150000 ms ago gives 2.
			long lLastConnectionTime = (rtan == null) ? 0 : rtan.getLastConnectionTime();
			String sSid = null;
			// When a test is given a record is needed too, since record.nSid is read;
			// alert.getName() is called whenever a template was found.
			if (test != null)
			{
				sSid = test.getSourceDatabase().getMasterFile().getSid(record.nSid);
			}
						
			// sTags are fixed...
			String [] sValues = new String[] {
					sRTAName,
					alert.getName(),
					(test != null ? new Date(test.getTime()).toLocaleString() : new Date().toLocaleString()),
					(lLastConnectionTime > 0 ? ""+((System.currentTimeMillis()-rtan.getLastConnectionTime())/(1000*60)) : "-"),
					(record == null ? "-" : IPToRIR.numToIP(record.lLowIP,true)),
					(sSid == null ? "-" : sSid),
					(record == null ? "-" : "" + record.lRecordId + (record.nServerId > 0 ? "/"+record.nServerId : ""))
				 };

			// Reallocate vectors as we now add in all the 'pluginfield' entries...
			IPlugin [] plugins = Boot.getPlugins().getPlugins();
			// nMax counts filled slots; each field of an enabled plugin adds two tags with the
			// same value, "PLUGIN.FIELD" and plain "FIELD", both in upper case.
			int nMax = sValues.length;

			for(int i=0; plugins != null && i < plugins.length; i++)
			{
				if (plugins[i].isEnabled())
				{
					String sPlugin = plugins[i].getName();
					sPlugin = sPlugin.toUpperCase()+".";
					DatabaseField fields[] = plugins[i].getAllDatabaseFields();

					for(int j=0; fields != null && j < fields.length; j++)
					{
						// Makes room for the pair at nMax and nMax+1: with seven fixed tags, the
						// first field grows sTags from 7 to 17.
						if ((nMax+1) >= sTags.length)
						{
							sTags   = U.resize(sTags,   sTags.length+10);
							sValues = U.resize(sValues, sTags.length+10);
						}

						sTags[nMax]   = sPlugin+fields[j].iname.toUpperCase();
						sValues[nMax] = fields[j].format(plugins[i].getDatabaseValueForField(fields[j],test));
						// Both formats...
						sTags[nMax+1]   = fields[j].iname.toUpperCase();
						sValues[nMax+1] = sValues[nMax];
						nMax+=2;
					}
				}
			}

			// Cuts off the unused tail so both arrays hold only filled entries.
			if (sTags.length > nMax)
			{
				sTags   = U.resize(sTags,nMax);
				sValues = U.resize(sValues,nMax);
			}

			// Do replacement of all TAGS with appropriate values...
			// Return Template populated with data...
			return HTML.replaceTemplate(
								sTemplate,
								sTags,sValues,	// Tags to replace
								true		);
		}
		
		return "[Snmp template '"+sTemplateId+"' not found]";
	}
	
	public static String [] getTemplateNames()
	{
		MyVector vTemplates = new MyVector();
		addTemplateNames(Boot.emailsDir(),vTemplates);
		
		// Include any in plugins that are installed...
		IPlugin [] plugins = Boot.getPlugins().getPlugins();
		for(int i=0; plugins != null && i<plugins.length; i++)
		addTemplateNames(new File(plugins[i].getDirectory(),"snmp"),vTemplates);
		
		return U.sort(vTemplates.toStrings());
	}
	
	private static void addTemplateNames(File dir,MyVector vTemplates)
	{
		String [] sFiles = dir.list();
		for(int i=0; sFiles != null && i < sFiles.length; i++)
		{
			// Only names longer than four characters that end in ".txt" count, so the stem is
			// never empty, e.g. "default.txt" is listed as "default".
			if (sFiles[i] != null && 
				!".".equals(sFiles[i]) && 
				!"..".equals(sFiles[i]) && 
				sFiles[i].length() > 4 && 
				sFiles[i].endsWith(".txt"))
			{
				String sTemplateName = sFiles[i].substring(0,sFiles[i].length()-4);
				vTemplates.addElement(sTemplateName);
			}
		}
	}

	public static void modifyTemplate(String sTemplateName,String sTemplate)
	{ IO.writeFileLine(new File(Boot.emailsDir(),toTemplateName(sTemplateName)+".txt").toString(),sTemplate); }

	public static void deleteTemplate(String sTemplateName)
	{ IO.delete(new File(Boot.emailsDir(),sTemplateName+".txt").toString()); }
	
	/**
	 * E.g. "Disk/Full: C" becomes "Disk_Full_ C"; names over 36 characters are cut to their first
	 * 36 before the replacement, and Character.isLetterOrDigit keeps letters from any script.
	 */
	public static String toTemplateName(String sTemplateName)
	{
		// Up to 36 chars.
		if (sTemplateName.length() > 36)
		sTemplateName = sTemplateName.substring(0,36);
		
		// Letters, digits, spaces and '-' are kept, others become '_'...
		char [] c = sTemplateName.toCharArray();
		for(int i=0; i < c.length; i++)
		{
			if (!Character.isLetterOrDigit(c[i]) && c[i] != ' ' && c[i] != '-')
			c[i] = '_';
		}
		return new String(c);
	}
}

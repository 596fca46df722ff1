package priravik.server;

import com.pelvetro.io.IO;
import com.pelvetro.util.MyVector;
import com.pelvetro.util.U;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Utilities for email templates and for sending email
 * 
 *
 */
public class Email
{
	/**
	 * @param sTemplate 
     * @return the named template or null if not found
	 */
	public static String getTemplate(String sTemplate)
	{
		byte b[] = IO.readFile(new File(Boot.emailsDir(), sTemplate + ".txt").toString());
		
		// look for the file in any plugins directories
		if (b == null)
		{
			IPlugin[] aIP = Boot.getPlugins().getPlugins();
			for (int i=0 ; aIP != null && i<aIP.length ; i++)
			{
				b = IO.readFile(new File(new File(aIP[i].getDirectory(),"emails"), sTemplate + ".txt").toString());
				if (b != null)
				{
					break;
				}
			}
		}
		
		return b == null ? null : new String(b);
	}

	/**
	 * Populates the indicated template for the indicated alert
	 * and record
	 * 
	 * @param sTemplate name 
	 * @param alert
	 * @param aci
	 * @param mfr use null here if not executed from a specific test
	 * @param tc use null here if not executed from a specific test
     *
     * @return the template populated or of the form [Email template '%s' not found]
	 */
	public static String getTemplate(String sTemplate, Alert alert, AgentInstance aci, MasterFileRecord mfr, PluginTest tc)
	{
		String sResult = getTemplate(sTemplate);
		if (sResult == null)
		{
		   sResult = getTemplate("default");
		}
		if (sResult != null)
		{
			MasterFile mfSource = tc == null ? null : tc.getSourceDatabase().getMasterFile();

			Agent ad = aci == null ? null : Boot.getAgents(false).getAgent(aci.getRTAId());

			String sRTAName = ad == null ? 
				"[Test from applet]" : ad.getFriendlyName() + " / " + aci.getFriendlyName(); 

			// standard fields...
			long lLastConnect = aci == null ? 0 : aci.getLastConnectionTime();
			String sSid = mfSource == null ? null : mfSource.getSid(mfr.nSid);
			String sTestTo = mfSource == null ? null : mfSource.getTestTo(mfr.nTestTo);
			
			if (tc != null)
			{
			   sResult = FieldExpression.evaluate(sResult, mfSource, mfr, tc, '$', true);
			}
			
			String[] asCols = new String[]
			                             {
				"RTANAME",
				"ALERTNAME",
				"DATETIME",
				"MINSSINCELASTCONNECT",
				"SOURCEIP",
				"TESTTO",
				"SID",
				"RECORDID"
			                             };
			String[] asReps = new String[]
			                             {
				sRTAName,
				alert.getName(),
				tc != null ? new Date(tc.getTime()).toLocaleString() : new Date().toLocaleString(),
				lLastConnect <= 0 ? "-" : (System.currentTimeMillis() - aci.getLastConnectionTime()) / 60000 + "",
				mfr == null ? "-" : IPToRIR.numToIP(mfr.lLowIP, true),
				sTestTo == null ? "-" : sTestTo,
				sSid == null ? "-" : sSid,
				mfr == null ? "-" : (mfr.lRecordId + (mfr.nServerId > 0 ? "/" + mfr.nServerId : ""))
			                             };
			sResult = HTML.replaceTemplate(sResult, asCols, asReps, true);
		}
		else
		{
			sResult = "[Email template '" + sTemplate + "' not found]";
		}
		return sResult;
	}

	/**
	 * @return the names of all email templates available for use
	 */
	public static String[] getTemplateNames()
	{
		MyVector mv = new MyVector();
		
		IPlugin[] ai = Boot.getPlugins().getPlugins();
		for (int i=0 ; ai != null && i<ai.length ; i++)
		{
			addTemplateNames(new File(ai[i].getDirectory(),"emails"), mv);
		}
		
		addTemplateNames(Boot.emailsDir(), mv);
		
		return U.sort(mv.toStrings());
	}

	private static void addTemplateNames(File fDir, MyVector mv)
	{
		String[] asFiles = fDir.list();
		for (int i=0 ; asFiles != null && i<asFiles.length ; i++)
		{
			if (asFiles[i] != null 
					&& !".".equals(asFiles[i]) 
					&& !"..".equals(asFiles[i])
					&& asFiles[i].length() > 4 
					&& asFiles[i].endsWith(".txt"))
			{
				String s = asFiles[i].substring(0, asFiles[i].length() - 4);
				if (!mv.contains(s))
				{
				   mv.addElement(s);
				}
			}
		}
	}

	/**
	 * Updates an email template
	 * 
	 * @param sTemplate name of template
	 * @param sText 
	 */
	public static void modifyTemplate(String sTemplate, String sText)
	{
		// strip characters that are bad from remote clients...
		sTemplate = toTemplateName(sTemplate);
		IO.writeFileLine(new File(Boot.emailsDir(), sTemplate + ".txt").toString(), sText);
	}
	
	/**
	 * Deletes an email template
	 * 
	 * @param sTemplate name of template
	 */
	public static void deleteTemplate(String sTemplate)
	{
		File fDir = Boot.emailsDir();
		File f = new File(fDir, sTemplate + ".txt");
		try
		{
			if (!fDir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile()))
			{
				return;
			}
		}
		catch (IOException e)
		{
			return;
		}
		IO.delete(f.toString());
	}
	
	/**
	 * Remove characters that would anger a filesystem
	 * 
	 * @param sTemplate
	 * @return the template minus any difficult characters
	 */
	public static String toTemplateName(String sTemplate)
	{
		if (sTemplate.length() > 36)
		{
			sTemplate = sTemplate.substring(0,36);
		}
		
		char[] c = sTemplate.toCharArray();
		for (int i=0 ; i<c.length ; i++)
		{
			if (!Character.isLetterOrDigit(c[i]) && c[i] != ' ' && c[i] != '-')
			{
				c[i] = '_';
			}
		}
		return new String(c);
	}
	
	public static void sendEmail(String sAddresses, String sSubject, String sBody)
	{
		StringTokenizer st = new StringTokenizer(sAddresses,";, ");
		String[] asAddresses = new String[st.countTokens()];
		for (int i=0 ; st.hasMoreTokens() ; i++)
		{
			asAddresses[i] = st.nextToken();
		}
		
		GlobalSettings gs = Boot.getGlobalSettings(false);
		SendEmail se = new SendEmail(
				gs.getAlertMailServer(), gs.isAlertMailServerSecure(),
				gs.getAlertMailUser(), gs.getAlertMailPassword(),
				asAddresses, null, gs.getAlertMailFrom(), sSubject, sBody, 30000);
		se.doSendEmailAsync();
	}
}

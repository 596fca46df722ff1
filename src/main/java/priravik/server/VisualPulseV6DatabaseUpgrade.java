/*
 * Imports VisualPulse V6 flat-file history into the server database on a background thread.
 * getFiles picks the source files from the VisualPulse database directory. run reads each file
 * line by line and parses each line into a VisualPulseV6DatabaseRecord. It turns each record into
 * an ampersand-separated key-value string, builds a PluginTest from it and saves that through
 * Boot.getDatabase(). Each finished file gets an "old" prefix so later scans skip it, and creating
 * an instance is what starts the work.
 */
package priravik.server;

import com.pelvetro.plot.MetricTime;
import com.pelvetro.util.MyVector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class VisualPulseV6DatabaseUpgrade  implements Runnable
{

 Hashtable ht=new Hashtable();
 Hashtable htip=new Hashtable();
 long lDbStart=0;
 long lDbTotal=0;
 /**
  * Start of the current file's import in epoch milliseconds, reset for each file and used only for
  * the elapsed time in the completion log line.
  */
 long lFileTime=0;
 /**
  * Reused for every record; it holds the latest record's time, which run formats and parses back
  * into epoch milliseconds.
  */
 MetricTime mt=null;
 /**
  * Worker thread started by the constructor and set to null when run ends, whether the import
  * succeeded or not.
  */
 private Thread m_thread;

    public static String[] getFiles()
    {
      MyVector v=new MyVector();
      String []ss=new File(Boot.VisualPulseDbDir().toString()).list();
      // A null listing, for example when the directory does not exist, is treated as empty.
      for (int i=0;ss != null && i<ss.length;i++)
      {
         String s=ss[i];
         // Keeps names whose text before the first '.' and then before the first '-' is exactly
         // "h". For example "h-router.dat" passes, while a renamed "oldh-router.dat" yields "oldh"
         // and is left out.
         if (new StringTokenizer(new StringTokenizer(s,".").nextToken(),"-").nextToken().equals("h"))
            v.insertSorted(s);
      }
      return v.toStrings();
    }

    public VisualPulseV6DatabaseUpgrade()
    {
    	// Starting the thread here means the import begins as soon as the object is constructed,
    	// running alongside the caller.
    	m_thread=new Thread(this,"VisualPulseV6DatabaseUpgrade");
    	m_thread.start();
    }

    public void run()
    {
    	BufferedReader br=null;
    	try
		{
    		//1. import from VisualPulseV6 file Databases
            String []ss=getFiles();
            
            StringBuffer sb=new StringBuffer();
            
            Database dbase=Boot.getDatabase();
            long dlast=0;
         
             // Files are handled in the order getFiles returns. An exception anywhere ends the
             // loop, so the remaining files stay unimported and keep their names.
             for (int i=0;i<ss.length;i++)
             {
                lFileTime=0;
                 File f=new File(Boot.VisualPulseDbDir(),ss[i]);
				br = new BufferedReader(new FileReader(f));
				Boot.appLog("Upgrading file "+ss[i]);
				lFileTime=System.currentTimeMillis();
				String sLine;

                // Test specs are fetched once per file and used to map each record's alias to a
                // test spec id.
                TestSpecs testspecs=Boot.getTestSpecs(false);
								
				while ((sLine = br.readLine())!=null) 
				{
					VisualPulseV6DatabaseRecord rec=new VisualPulseV6DatabaseRecord();
					// Lines that fail to parse are skipped and leave the buffer untouched.
					if (rec.parse(sLine))
					{
						                     			
   		                // Latency is the average ms per sample when num is positive, otherwise ms
   		                // as it stands: ms=300, num=3 gives 100, and num=0 gives 300. The err
   		                // value is passed as loss.
   		                if(rec.rectype == 0)
   		                {			// Ping 
   		                   sb.append("&ping.latency="+(rec.num > 0 ? (rec.ms/rec.num) : rec.ms) + "&ping.loss=" + rec.err );
   		                }
   		                else if(rec.rectype == 1)
   		                {			// Port
   		                  sb.append("&port.latency="+(rec.num > 0 ? (rec.ms/rec.num) : rec.ms) + "&port.loss=" + rec.err );
   		                } 
   		                else if(rec.rectype == 2)
   		                {			// Web
   		                  sb.append("&web.latency="+(rec.num > 0 ? (rec.ms/rec.num) : rec.ms) + "&web.loss=" + rec.err );
   		                }
   		  	            else if(rec.rectype == 4)
 				        {			// SNMP
 				          sb.append("&snmp.latency="+(rec.num > 0 ? (rec.ms/rec.num) : rec.ms) + "&snmp.loss=" + rec.err );
 				        }
 				        else if(rec.rectype == 5)
 				        { 		// router
 				          // Router records also carry six SNMP counters, taken from m_snmpmetrics
 				          // indices 0 through 5.
 				          sb.append("&router.latency="+(rec.num > 0 ? (rec.ms/rec.num) : rec.ms) + "&router.loss=" + rec.err +
 											"&router.ipios=" + rec.m_snmpmetrics[0] +
 											"&router.icmpios=" + rec.m_snmpmetrics[1] +
 											"&router.tcpios=" + rec.m_snmpmetrics[2] +
 											"&router.udpios=" + rec.m_snmpmetrics[3] +
 											"&router.snmpios=" + rec.m_snmpmetrics[4] +
 											"&router.totalios=" + rec.m_snmpmetrics[5] );
 				        }		            
		                
   		             
						if(rec.rectype == 0)
						{
							mt=new MetricTime(rec.mBT);
							// Date(String) parses MetricTime's text form. If the text cannot be
							// parsed, the IllegalArgumentException reaches the outer catch and
							// stops the whole import.
							long time=(new Date(mt.toString())).getTime();
							
							TestSpec ts=testspecs.getTestSpec(rec.alias,false);
							// An alias with no matching test spec is saved with testspecid 0.
							sb.append("&plugin=ping&testspecid="+(ts==null?"0":""+ts.getTestSpecId()));
							// The buffer now reads like
							// "&ping.latency=100&ping.loss=0&plugin=ping&testspecid=7" and is
							// split on '&' into key-value pairs.
							KeyValueLine kv=new KeyValueLine(sb.toString(),"&");
							PluginTest pt=PluginTest.fromNetString(time,rec.ip,rec.ip, kv, null,false);
													
							if(pt == null)
							{
								Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not create a plugin test for this record",true);
								
							}
							else
							{
								// A result that is null or has fewer than two ids counts as a
								// failed save; ids[1] is only written to the log.
								long[] ids = pt.save(dbase, 0, 0, "", rec.name, rec.ip, "--"); 
								if(ids == null || ids.length < 2)
								{
									Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not save record to master DB",true);
								}
								else
								{
									Boot.appLog(" ping ids[1]="+ids[1]+" for "+new Date(time)+" sb="+sb.toString());
								}
							}
						}
						else if(rec.rectype == 1)
						{			
							mt=new MetricTime(rec.mBT);
							long time=(new Date(mt.toString())).getTime();
							
							TestSpec ts=testspecs.getTestSpec(rec.alias,false);
							sb.append("&plugin=port&testspecid="+(ts==null?"0":""+ts.getTestSpecId()));
							KeyValueLine kv=new KeyValueLine(sb.toString(),"&");
							PluginTest pt=PluginTest.fromNetString(time,rec.ip,rec.ip, kv, null,false);
							if(pt == null)
							{
								Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not create a plugin test for this record",true);
							}
							else
							{
								long[] ids = pt.save(dbase, 0, 0, "", rec.name, rec.ip, "--"); 
								if(ids == null || ids.length < 2)
								{
									Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not save record to master DB",true);
								}
								else
								{
									Boot.appLog(" port ids[1]="+ids[1]+" for "+new Date(time)+" sb="+sb.toString());
								}
							}							
						}
						else if(rec.rectype == 2)
						{			
							mt=new MetricTime(rec.mBT);
							long time=(new Date(mt.toString())).getTime();
							
							TestSpec ts=testspecs.getTestSpec(rec.alias,false);
							sb.append("&plugin=web&testspecid="+(ts==null?"0":""+ts.getTestSpecId()));
							KeyValueLine kv=new KeyValueLine(sb.toString(),"&");
							PluginTest pt=PluginTest.fromNetString(time,rec.ip,rec.ip, kv, null,false);
													
							if(pt == null)
							{
								Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not create a plugin test for this record",true);
							}
							else
							{
								long[] ids = pt.save(dbase, 0, 0, "", rec.name, rec.ip, "--"); 
								if(ids == null || ids.length < 2)
								{
									Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not save record to master DB",true);
								}
								else
								{
									Boot.appLog(" web ids[1]="+ids[1]+" for "+new Date(time)+" sb="+sb.toString());
								}
							}							
						}
						else if(rec.rectype == 4)
						{			
							mt=new MetricTime(rec.mBT);
							long time=(new Date(mt.toString())).getTime();
							
							TestSpec ts=testspecs.getTestSpec(rec.alias,false);
							sb.append("&plugin=snmp&testspecid="+(ts==null?"0":""+ts.getTestSpecId()));
							KeyValueLine kv=new KeyValueLine(sb.toString(),"&");
							PluginTest pt=PluginTest.fromNetString(time,rec.ip,rec.ip, kv, null,false);
													
							if(pt == null)
							{
								Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not create a plugin test for this record",true);
							}
							else
							{
								long[] ids = pt.save(dbase, 0, 0, "", rec.name, rec.ip, "--"); 
								if(ids == null || ids.length < 2)
								{
									Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not save record to master DB",true);
								}
								else
								{
									Boot.appLog(" snmp ids[1]="+ids[1]+" for "+new Date(time)+" sb="+sb.toString());
								}
							}
						}
						else if(rec.rectype == 5)
						{ 		// router
							mt=new MetricTime(rec.mBT);
							long time=(new Date(mt.toString())).getTime();
							
							TestSpec ts=testspecs.getTestSpec(rec.alias,false);
							sb.append("&plugin=router&testspecid="+(ts==null?"0":""+ts.getTestSpecId()));
							KeyValueLine kv=new KeyValueLine(sb.toString(),"&");
							PluginTest pt=PluginTest.fromNetString(time,rec.ip,rec.ip, kv, null,false);
													
							if(pt == null)
							{
								Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not create a plugin test for this record",true);
							}
							else
							{
								long[] ids = pt.save(dbase, 0, 0, "", rec.name, rec.ip, "--"); 
								if(ids == null || ids.length < 2)
								{
									Boot.appLog(" Upgrading for "+new Date(time) + " failed: could not save record to master DB",true);
								}
								else
								{
									Boot.appLog(" router ids[1]="+ids[1]+" for "+new Date(time)+" sb="+sb.toString());
								}
							}							
						}	
						// The buffer is cleared after every parsed line, including record types
						// that add nothing, so values from one record never carry into the next.
						sb.setLength(0);

									
                }
				
             }
             					
             // The reader is closed before the rename so the file is no longer held open when it
             // is moved.
             br.close();
            	             	             
             File fNew=new File(Boot.VisualPulseDbDir(),"old"+ss[i]);
             // The rename happens only when no file with the "old" name exists yet, so an earlier
             // imported copy is not replaced.
             if(!fNew.exists() && f.exists())
             {
            	f.renameTo(fNew);
             }
             
             Boot.appLog("VisualPulse database file "+fNew.getName()+" imported and can be safely removed" +
             		". Total time ="+(System.currentTimeMillis()-lFileTime) + " dbtime=" +lDbTotal);
                              
             }
        }
        catch (Exception e)
		{
            // Errors are logged and swallowed; the creator of this object gets no other signal of
            // failure.
            Boot.appLog("ERROR Upgrading database: " + e,true);
		}
        finally
		{
            // br is still null when there were no files or the first open failed; the resulting
            // exception is ignored here.
            try {br.close();} catch (Exception e){}
            m_thread=null;
        }

    }

}

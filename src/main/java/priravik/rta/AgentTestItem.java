/*
 * Holds the settings for one plugin test and runs it on its own thread. The settings are a plugin
 * name, an enabled flag and options parsed from "#"-separated key=value text. doTest stops any
 * running test, records the count in the options, has the plugin build a test and starts a thread
 * whose run executes it. run turns an exception into an ErrorCode and clears m_testThread in
 * finally; stopTest polls that field to know the thread ended. The getOption overloads read typed
 * values from the same table.
 */
package priravik.rta;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class represents one running and/or stopped test for an Agent.
 */
public class AgentTestItem implements Runnable
{
    // Fields
    //
    private AgentTest           m_agentTest;    // our agent test, may be null
    private String              m_pluginName;
    private String              m_appletTicket; // taken from the "appletticket" option
    private Hashtable           m_options;
    private boolean             m_bEnabled = true;

    /**
     * Non-null only while a test thread is live; set by doTest and cleared in run's finally.
     */
    private Thread              m_testThread;
    private RTAPluginTest       m_pluginTest;
    /**
     * Reset at the start of every run, so it only ever reflects the latest test.
     */
    private ErrorCode			m_error;

    public AgentTestItem(String sPlugin, boolean bEnable, String sOptions, AgentTest at)
    {
        m_pluginName = sPlugin;
        m_bEnabled   = bEnable;
        setOptions(sOptions);
        m_agentTest = at;
    }

    /**
     * If the plugin is unknown, m_pluginTest becomes null and no thread starts, so the previous
     * test is discarded. The count is stored as text, for example 3 becomes "3", and only when an
     * options table exists.
     */
    synchronized public void doTest(int count)
    {
        // guarantee that only one test is running at a time
        //
        if (m_testThread != null)
            stopTest();
        
        RTAPlugin plugin = getPlugin();

        if (m_options != null)
            m_options.put("count", ""+count);

        m_pluginTest = 
            (plugin == null) ? 
            null : 
            plugin.createTest(m_options, m_agentTest);

        if (m_pluginTest != null)
        {
            m_pluginTest.setPlugin(plugin);
            m_testThread = new Thread(this, "MSSRTA_Agent_Thread");
            m_testThread.start();
        }
    }

    /**
     * Prefixes each message with a GMT timestamp and the current thread name.
     */
    public void OUT(String s)
    {
        System.out.println( new Date().toGMTString() + " - (" + Thread.currentThread().getName() + ")" + s );
    }

    // Call this to stop the test early.
    synchronized public void stopTest()
    {
        // Waits at most 30 seconds, checking every 100 ms, then returns even if the thread is
        // still running. The monitor is held throughout; run's finally takes no lock, so it can
        // still clear the field.
        if (m_testThread != null)
        {
            OUT("AgentTestItem.stopTest() test: " + getPluginName());

            // kill the test
            //
            if (m_pluginTest != null)
                m_pluginTest.stopTest();

            // wait for the thread to stop
            //
            long toWhen = System.currentTimeMillis() + 30 * 1000;
            while (m_testThread != null && System.currentTimeMillis() < toWhen)
            {
                try{Thread.sleep(100);}catch(Exception e){}
            }
        }
    }

    /**
     * Runs on the thread started by doTest and relies on m_pluginTest being set before that start.
     */
    public void run()
    {
        try
        {
            // clear the test results 
            m_error = null;

            // Print the environment for this plugin
            m_pluginTest.printEnvironment( m_pluginTest.getPlugin().getName() );

            // Do the test...
            //
            m_pluginTest.runTest();
        }
        catch (Exception e)
        {	
        	// We only come here if runTest() threw an exception.
            e.printStackTrace();

            // Now extract all the details from an exception frame.
            //
            StringBuffer sbStack = new StringBuffer();
            // Frames are joined with " / " into one string so the whole trace fits in one detail
            // value.
            StackTraceElement stack[] = e.getStackTrace();
            for(int i=0;stack != null && i < stack.length; i++)
            {
                if (sbStack.length() > 0) sbStack.append(" / ");
                if (stack[i] != null) sbStack.append(stack[i].toString());
            }

            // we generate an error with this stacktrace
            //
            ErrorCode ec = new ErrorCode(16777224, e.toString());
            // The trace and the exception text are attached as details, so getError callers see
            // where the test failed.
            ec.addDetail("stacktrace", sbStack.toString());
            ec.addDetail("exception", e.toString());

            m_error = ec;

            try
            {
                // if an exception occurs then we slow down a bit so that
                // we don't suck up too many resources.
                //
                long iDelayMS = 5000;
                // Sleeps the smaller of 5000 ms and the agent's delay: a delay of 2000 gives 2000,
                // a delay of 10000 gives 5000, and no agent gives 5000.
                if (m_agentTest != null)
                {
                    long iWanted = m_agentTest.getDelay();
                    if (iWanted < iDelayMS)
                        iDelayMS = iWanted;
                }
                Thread.sleep(iDelayMS);
            }
            catch(Exception e2){}
        }
        finally
        {
            // Runs on success, failure and interrupted sleep alike, which is what lets stopTest
            // and the next doTest see the test as finished.
            m_testThread = null;
        }
    }

    // Returns the error that occurred running the last test.
    public ErrorCode getError()
    {
        return m_error;
    }

    public boolean isEnabled()
    {
        return m_bEnabled;
    }
    public void setEnabled(boolean bEnable)
    {
        m_bEnabled = bEnable;
    }
    public void setAgentTest(AgentTest at)
    {
        m_agentTest = at;
    }
    public void setOptions(String sOptions)
    {
        // Example "a=1#appletticket=xy#b=#c" yields a=1 and ticket "xy". "b" is dropped for its
        // empty value. "c" has no '=', so substring(0,-1) throws and the token is skipped. A
        // ticket of one character or fewer becomes null, the ticket is never put in the table, and
        // null input gives an empty table.
        StringTokenizer st = sOptions == null ? null : new StringTokenizer(sOptions, "#");
        Hashtable hHash = new Hashtable();

        while(st != null && st.hasMoreTokens())
        {
            String sAttr = st.nextToken();
            try
            {
                int iEq = sAttr.indexOf('=');
                String sVarName = sAttr.substring(0,iEq).trim();
                String sVarVal  = sAttr.substring(iEq+1).trim();

                if ("appletticket".equals(sVarName))
                {
                    m_appletTicket = sVarVal.length() > 1 ? sVarVal : null;
                }
                else if (sVarName.length() > 0 && sVarVal.length()> 0)
                {
                    hHash.put(sVarName, sVarVal);
                }
            }
            catch(Exception e){}
        }

        m_options = hHash;
    }
    public void setOptions(Hashtable options)
    {
        m_options = options;
    }
    /**
     * A null or empty value removes the key instead of storing it.
     */
    public void setOption(String sKey, String sValue)
    {
        if (sValue != null && sValue.length() > 0)
            m_options.put(sKey, sValue);
        else
            m_options.remove(sKey);
    }

    /**
     * Only the exact text "yes" gives true; any other stored value gives false, and a missing key
     * gives the default.
     */
    public boolean getOption(String sKey, boolean bDefault)
    {
        String sVal = (String)m_options.get(sKey);
        return sVal == null ? bDefault : "yes".equals(sVal);
    }
    /**
     * A missing key reaches parseInt as null and throws, as does non-numeric text; both return the
     * default.
     */
    public int getOption(String sKey, int iDefault)
    {
        try
        {
            return Integer.parseInt((String)m_options.get(sKey));
        }
        catch (Exception ex)
        {
            return iDefault;
        }
    }
    public String getOption(String sKey, String sDefault)
    {
        String s = (String)m_options.get(sKey);
        return s == null ? sDefault : s;
    }
    public String getAppletTicket()
    {
        return m_appletTicket;
    }
    public String getPluginName()
    {
        return m_pluginName;
    }
    public RTAPlugin getPlugin()
    {
        return Boot.getPlugins().getPlugin(m_pluginName);
    }
    public RTAPluginTest getPluginTest()
    {
        return m_pluginTest;
    }
    /**
     * Produces "key=value#" per entry in table order, the same shape setOptions parses, but
     * without the applet ticket.
     */
    public String toString()
    {
        Enumeration eKeys = m_options.keys();

        StringBuffer sb = new StringBuffer();
        while(eKeys.hasMoreElements())
        {
            String sKey = (String)eKeys.nextElement();
            String sVal = (String)m_options.get(sKey);
            sb.append(sKey + "="+sVal+"#");
        }

        return sb.toString();
    }
    /**
     * Compares plugin name, enabled flag and options only; the applet ticket, agent test and
     * running state are ignored.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof AgentTestItem))
            return false;

        AgentTestItem ati = (AgentTestItem) o;
        if (
                m_pluginName.equals(ati.m_pluginName) &&
                m_bEnabled   == ati.m_bEnabled &&
                U.compareHash(m_options, ati.m_options)
           )
        {
            return true;
        }

        return false;
    }
}

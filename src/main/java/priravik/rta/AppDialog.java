/*
 * AWT window showing the agent's status. It has labels for start time, status, error, test count
 * and current task, plus a Shut Down button and, after an error, a View Log button. The
 * constructor builds one of three layouts chosen by two Boot flags and makes the window visible.
 * updateData refreshes the labels from Boot and the server status thread. Closing or pressing Shut
 * Down asks for confirmation before Boot.stop. Events use the old AWT action and handleEvent
 * methods.
 */
package priravik.rta;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.util.Date;
import java.util.Hashtable;

public class AppDialog extends Frame
{
    private Label           m_started       = new Label();
    private Label           m_status        = new Label();
    private Label           m_error         = new Label();
    private Label           m_numTests      = new Label();
    private Label           m_currentTask   = new Label();
    private Button          m_viewLog       = new Button("View Log");
    private Button          m_close         = new Button("Shut Down");
    /**
     * Set only by the third layout, so updateData swaps in the View Log button only there.
     */
    private Panel           m_buttonsPanel;

    public AppDialog()
    {
        setTitle(Boot.appName());

        Panel pMain = new Panel();
        pMain.setLayout(new GridBagLayout());

        // Row counter for the first two layouts; pre-increment puts the first component in row 1.
        int x = 0;
        
        // add version dependent text
        if (Boot.isBroadView())
        {
            U.gbAdd(pMain, new Picture("bv.png"), 1, ++x, "i10");
            U.gbAdd(pMain, m_started, 1, ++x, "t5l30x1f1w2");
            U.gbAdd(pMain, m_status, 1, ++x, "t2l30x1f1w2");
            U.gbAdd(pMain, m_numTests, 1, ++x, "t2l30x1f1w2");
            U.gbAdd(pMain, m_currentTask, 1, ++x, "t2b5l30x1f1w2");
            U.gbAdd(pMain, m_close, 1, ++x, "t5b5a5x1w2");
            U.gbAdd(pMain, U.label("(c) Pelvetro, Inc. MyConnection Server. All rights reserved.", 9), 1, ++x, "t5b5a5x1w2");

            Image img = U.getImage(this,"bvicon.png");
            setIconImage(img);

            setTitle("OfficeSuite Readiness Assessment");

            setResizable(false);
            setBackground(SystemColor.control);
            add("Center", pMain);
        }
        else if (Boot.isStar2Star())
        {
            U.gbAdd(pMain, new Picture("s2slogo.gif"), 1, ++x, "i10");
            Label sslLabel = new Label("Network Assessment Test");
            sslLabel.setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 17));
            U.gbAdd(pMain, sslLabel, 1, ++x, "l5a5t5r5x1");
            U.gbAdd(pMain, U.label("Please leave this window open while this test evaluates VoIP quality"), 1, ++x, "l10r10a5b0t0w2");
            U.gbAdd(pMain, U.label("supported by your network. This window will automatically close once"), 1, ++x, "l10r10a5b0t0w2");
            U.gbAdd(pMain, U.label("the test is complete. Testing period is 1 - 3 days. You may minimize"), 1, ++x, "l10r10a5b0t0w2");
            U.gbAdd(pMain, U.label("this window to the task bar to continue working."), 1, ++x, "l10r10a5b10t0w2");
            U.gbAdd(pMain, m_started, 1, ++x, "t5l30x1f1w2");
            U.gbAdd(pMain, m_status, 1, ++x, "t2l30x1f1w2");
            U.gbAdd(pMain, m_numTests, 1, ++x, "t2l30x1f1w2");
            U.gbAdd(pMain, m_currentTask, 1, ++x, "t2b5l30x1f1w2");
            U.gbAdd(pMain, m_close, 1, ++x, "t5b5a5x1w2");
            U.gbAdd(pMain, U.label("(c) Pelvetro, Inc. MyConnection Server. All rights reserved.", 9), 1, ++x, "t5b5a5x1w2");

            Image img = U.getImage(this, "mssicon16.gif");
            setIconImage(img);            
            setTitle("Pelvetro Network Assessment Test");

            setResizable(false);
            setBackground(SystemColor.control);
            add("Center", pMain);
        }
        else
        {
            // This layout uses fixed rows and puts the logo and title side by side in columns 1
            // and 2.
            U.gbAdd(pMain, new Picture("msslogo.gif"),1,1 , "i10");
            
            Label mslLabel = new Label("MyConnection Server Remote Agent");
            mslLabel.setFont(new Font("SansSerif", Font.BOLD, 15));
            U.gbAdd(pMain, mslLabel, 2, 1, "l5a4t5r5");

            U.gbAdd(pMain, m_started, 1, 2, "t5l30x1f1w2");

            U.gbAdd(pMain, m_status, 1, 3, "t2l30x1f1w2");
            U.gbAdd(pMain, m_error, 1, 4, "t2l30x1f1w2");
            U.gbAdd(pMain, m_numTests, 1, 5, "t2l30x1f1w2");
            U.gbAdd(pMain, m_currentTask, 1, 6, "t2b5l30x1f1w2");

            Panel pButtons = new Panel();
            pButtons.setLayout(new GridBagLayout());

            U.gbAdd(pButtons, m_close, 0, 0, "a5x1");
            U.gbAdd(pMain, pButtons, 1, 7, "t5b5a5x1w2");

            add("Center", pMain);

            // Hidden until updateData finds an error; only this layout places the error label.
            m_error.setVisible(false);
            m_buttonsPanel = pButtons;
        }

        // Sized and centred before display, so the window is on screen once the constructor
        // returns.
        pack();
        U.centreMe(this);
        setVisible(true);
    }
    /**
     * With no status thread and no version the status line reads "Status(): Preparing to
     * connect...". An error longer than 80 characters is cut to its first 80 plus "...". Each call
     * that sees an error pauses the caller for two seconds. It also rebuilds the button panel with
     * View Log left of Shut Down; removeAll first keeps repeated calls from adding duplicates.
     */
    public void updateData()
    {
        ServerStatusThread sst = Boot.getServerStatusThread();

        m_started.setText(
                Boot.isBroadView()?
                    "OfficeSuite Readiness Assessment" :
                ((Boot.isStar2Star() ? "Network assessment started: " : "RA started: ") +
                    new Date(Boot.getStartTime()).toLocaleString()
                ));

        Hashtable h = Boot.getServerOptions();
        String sVersion = h==null?null:(String)h.get("mss.version");
                
        m_status.setText("Status("+(sVersion==null?"":sVersion)+"): " + (sst==null?"Preparing to connect...":sst.getStatus()));
        
        String sError = sst == null ? null : sst.getError();
        if (sError != null)
        {
            if (sError.length() > 80)
                sError = sError.substring(0, 80) + "...";
            m_error.setVisible(true);
            m_error.setText(sError);
            try{Thread.sleep(2 * 1000);}catch(Exception e){}
            if (m_buttonsPanel != null)
            {
                m_buttonsPanel.removeAll();
                U.gbAdd(m_buttonsPanel, m_viewLog, 0, 0, "x1a6");
                U.gbAdd(m_buttonsPanel, m_close, 1, 0, "l5x1a4");
            }
        }
        m_numTests.setText("Number of Tests Performed: " + Boot.getNumTestsPerformed());
        m_currentTask.setText("Current task: " + Boot.getCurrentTask());
        
        // Packs only when the content needs more room than the window has, so the window can grow
        // but never shrinks.
        Dimension d = preferredSize();
        if (d.width > size().width || d.height > size().height)
            pack();
    }
    private void doShowLog()
    {
        String sLog[] = Boot.getCachedLogLines();
        new LogDialog(this,sLog);
    }
    /**
     * Returns true for every action event, so none are passed on to parent containers.
     */
    public boolean action(Event evt, Object arg)
    {
        if (evt.target == m_close)
        {
            doShutDown();
        }
        else if (evt.target == m_viewLog)
        {
            doShowLog();
        }
        return true;
    }
    /**
     * The close box goes through the same confirmation as Shut Down; if the user says No the
     * window stays open.
     */
    public boolean handleEvent(Event evt)
    {
        if (evt.id == Event.WINDOW_DESTROY)
        {
            doShutDown();
        }
        return super.handleEvent(evt);
    }
    /**
     * Only a result equal to "Yes" stops the application; any other answer leaves everything
     * running.
     */
    public void doShutDown()
    {
        MessageBox mb = new MessageBox(
                Boot.appName(),
                "This operation will shut down your RA. This means that the remote operator will no longer be able to perform connection tests from your computer. Are you sure you wish to do this?",
                "Yes, No");

        String sWhat = mb.go();
        if ("Yes".equals(sWhat))
            Boot.stop();
    }

    /**
     * Modal dialog showing cached log lines. Its constructor calls setVisible(true), which for a
     * modal AWT dialog blocks, so doShowLog returns only after the dialog closes.
     */
    class LogDialog extends Dialog
    {
        private Button      m_close = new Button("Close");

        public LogDialog(AppDialog pat, String sLog[])
        {
            super(pat, "Log", true);

            TextArea text = new TextArea(25, 100);
            text.setEditable(false);
            // Lines are joined with CRLF and the caret moved to the end so the newest entries are
            // in view; a failed caret move is ignored.
            text.setText(U.stringsToString(sLog,"\r\n") + "\r\n");
            try{text.setCaretPosition(text.getText().length());}catch(Exception e){}

            Panel pMain = new Panel();
            pMain.setLayout(new GridBagLayout());
            U.gbAdd(pMain, text, 0, 0, "x1y1f3l5r5t5b5");
            U.gbAdd(pMain, m_close, 0, 1, "x1b5a5");

            add(pMain);
            pack();
            U.centreMe(this);
            setVisible(true);
        }

        /**
         * Disposing ends the modal wait begun in the constructor.
         */
        public boolean action(Event evt, Object arg)
        {
            if (evt.target == m_close)
            {
                dispose();
            }
            return super.action(evt, arg);
        }
        public boolean handleEvent(Event evt)
        {
            if (evt.id == Event.WINDOW_DESTROY)
            {
                dispose();
            }
            return super.handleEvent(evt);
        }
    }
}

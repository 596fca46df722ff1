/*
 * Shows a modal dialog that takes an identity string, passes it through U.decFromHex, treats the
 * result as a URL and saves what it downloads as sig.ini in the install directory. OK validates
 * the text on the event thread and hands the decoded value to a worker thread through m_id. The
 * worker parses the URL, reads it with U.readUrl and writes the bytes with U.writeFile. Failures
 * come back through setError, which shows the message and restores the OK button; success calls
 * finish, which hides the dialog. The worker touches Swing only through
 * SwingUtilities.invokeLater.
 */
package priravik.rta;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class GetSignatureDialog extends JDialog implements ActionListener, Runnable
{
	private JTextField m_idstring;
    private JButton m_paste;
	private JButton m_cancel;
    private JButton m_ok;
    JLabel m_error;
    private JLabel m_pleaseWait;
    /**
     * Non-null while a download runs; startThread starts a new worker only when it is null, and
     * run clears it in its finally block.
     */
    private Thread m_tGetSig;
    private String m_id;
    /**
     * Written by setError on the worker thread and read by the runnable it queues on the event
     * thread.
     */
    String m_errorText;

    public GetSignatureDialog()
	{
		super();
		setTitle(Boot.appName());
		
		JLabel lTitle = new JLabel();
		lTitle.setText("Congratulations!");
		Font f = lTitle.getFont();
		lTitle.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, 14));
		lTitle.setMaximumSize(new Dimension(100, 200));

		m_idstring  = new JTextField(25);
		m_error = new JLabel();
		m_error.setForeground(new Color(0x880000));
        lTitle.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, f.getSize()));
        // A single space gives the label its text height in the layout before any error is shown.
        m_error.setText(" ");
        m_paste = new JButton("Paste");
        m_paste.addActionListener(this);
                
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());

		U.gbAdd(pane, lTitle, 1, 1, "t10l10r10w3");
		U.gbAdd(pane, newLabel("You have successfully installed your MyConnection Server remote agent."), 1, 2, "t10l10r10w3");
		U.gbAdd(pane, newLabel("Please copy and paste the identity text provided on the download page"), 1, 4, "t10l10r10w3");
		U.gbAdd(pane, newLabel("into the box below."), 1, 5, "t3l10r10w2");
		U.gbAdd(pane, newLabel("Identity: "), 1, 6, "t10l10");
		U.gbAdd(pane, m_idstring, 2, 6, "t10l5x1f1");
		U.gbAdd(pane, m_paste, 3, 6, "t10l5r10");
        U.gbAdd(pane, m_error, 1, 7, "t10l10r10w3x1f1");
        U.gbAdd(pane, getButtonsPanel(), 1, 8, "t10l5r5b5w3a6");
        
        // This must follow getButtonsPanel, which creates the wait label and OK button that
        // setWaiting uses; the dialog starts with OK shown and the wait label hidden.
        setWaiting(false);
        
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		// Because the dialog is modal, setVisible(true) blocks until the dialog is hidden, so the
		// constructor returns only after Cancel, a window close or finish.
		setModal(true);
		U.centreMe(this);
		setVisible(true);
	}
		
	private JPanel getButtonsPanel()
	{
		JPanel panel = new JPanel();
		m_pleaseWait = new JLabel("Please wait...");
        Font f = m_pleaseWait.getFont();
        m_pleaseWait.setFont(new Font(f.getName(), f.getStyle() | Font.BOLD, f.getSize()));
        m_pleaseWait.setForeground(new Color(0x000080));
    
        m_ok = new JButton("OK");
		m_ok.addActionListener(this);
		m_cancel = new JButton("Cancel");
		m_cancel.addActionListener(this);

		panel.add(m_pleaseWait);
		panel.add(m_ok);
		panel.add(m_cancel);
		return panel;
	}

	private static JLabel newLabel(String text)
	{
		JLabel label = new JLabel();
		label.setText(text);
		return label;
	}

	public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

		if (source == m_ok)
		{
            // The text is trimmed first, so spaces or line breaks around a pasted value do not
            // count.
            startThread(m_idstring.getText().trim());
        }
		else if (source == m_cancel)
		{
            // Hide and destroy the dialog
            this.setVisible(false);
            this.dispose();
        }
        else if (source == m_paste)
        {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // If the clipboard is empty or holds no string, the exception is swallowed and the
            // field keeps its current text.
            Transferable transferable = clipboard.getContents(null);
            try
            {
                String text = (String)transferable.getTransferData(DataFlavor.stringFlavor);
                m_idstring.setText(text);
            }
            catch (Exception e2)
            {}
        }

	} // END: actionPerformed

	private synchronized void startThread(String id)
	{
        // Validate the input and launch the signature getter thread
        if (id == null || id.length() == 0)
        {
            JOptionPane.showMessageDialog(this,
                "Please enter the identity text provided on the web page",
                Boot.appName(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        String dec = U.decFromHex(id);
        if (dec == null)
        {
            JOptionPane.showMessageDialog(this, "The identity text you entered appears invalid.\nPlease check and try again.", Boot.appName(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // A second OK during a download does nothing, since m_tGetSig stays set until run ends; OK
        // is also hidden by setWaiting(true). m_id is assigned before start so the worker sees it.
        if (m_tGetSig == null)
        {
            m_tGetSig = new Thread(this, "MCSRA-GetSignature");
            m_id = dec;
            setWaiting(true);
            m_tGetSig.start();
        }
    }

    final void setWaiting(boolean bEnabled)
    {
        m_pleaseWait.setVisible(bEnabled);
        m_ok.setVisible(!bEnabled);
    }

    private void setError(String error)
    {
        m_errorText = error;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Setting the table width to the label's current width makes a long message wrap
                // instead of widening the dialog, and pack then resizes for the new height; OK is
                // shown again so the user can retry.
                m_error.setText("<html><table width=" + m_error.getWidth() + ">" + m_errorText + "</table></html>");
                setWaiting(false);
                pack();
            }
        });
    }
    
    public void finish()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Hiding the modal dialog lets the blocked constructor call return; the dialog is
                // not disposed here.
                setVisible(false);
            }
        });
    }
    
    public void run()
    {
        try
        {
            // Each later stage runs only while bGood holds, so the first failure sets its message
            // and skips the remaining stages.
            boolean bGood = (m_id != null && m_id.length() > 0);
            if (!bGood)
                setError("Please enter the identity text provided.");
            
            URL iniFile = null;
            
            if(bGood)
            {
                try 
                {
                    // A value that does not parse as a URL leaves iniFile null, which the check
                    // below reports as invalid identity text.
                    iniFile = new URL(m_id);
                } catch (Exception e) {}
                if (iniFile == null)
                {
                    setError("The identity text is not valid. Please check and try again.");
                    bGood = false;
                }
            }
            
            byte[] b = null;
            
            if (bGood)
            {
                try
                {
                    b = U.readUrl(iniFile);
                }
                catch(Exception e) {}
                if (b == null)
                {
                    setError("Error: Unable to reach the server. Please confirm you are connected to the Internet and that your firewall allows access to " + iniFile.getHost() + ".");
                    bGood = false;
                }
            }
            
            if (bGood)
            {
                File targetFile = new File(Boot.installDir(), "sig.ini");
                
                // A successful write hides the dialog; a failed one reports a permissions error
                // and shows OK again for another attempt.
                if (U.writeFile(targetFile.toString(), b))
                    finish();
                else
                {
                    setError("Error: Please confirm you have write permissions to your RA's install directory.");
                    bGood = false;
                }
            }
        }
        finally
        {
            // Clearing the handle here lets a later OK start a new attempt even if a stage threw.
            m_tGetSig = null;
        }
    }
}

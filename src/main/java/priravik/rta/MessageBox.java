/*
 * Shows a modal dialog with wrapped message text above a row of buttons. go blocks inside show
 * until action records the pressed button's label and closes the dialog, then returns that label,
 * or null if no button was pressed.
 */
package priravik.rta;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.SystemColor;
import java.util.StringTokenizer;

public class MessageBox extends Dialog
{
	private String m_hit;
	
	
	public MessageBox(String title, String msg)
	{
		this(title, msg, "OK");
	}
	
	public MessageBox(String title, String msg, String buttons)
	{
		// A new hidden Frame is the owner, so callers need no window of their own.
		super(new Frame(), title, true);
		setLayout(new GridBagLayout());
		setBackground(SystemColor.control);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = c.BOTH;
		c.insets = new Insets(10,10,10,10);
		add(new MessageBoxPanel(this,msg), c);
		
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = c.CENTER;
		c.gridy++;
		add(getButtonsPanel(buttons), c);

		pack();
		U.centreMe(this);
	}
	
	
	public String go()
	{
		show();
		return m_hit;
	}
	
	private Panel getButtonsPanel(String buttons)
	{
		Panel p = new Panel();
		// Labels are split on tabs or commas, e.g. "Yes,No" gives two buttons.
		StringTokenizer st = new StringTokenizer(buttons, "\t,");
		while (st.hasMoreTokens())
			p.add(new Button(st.nextToken()));
		return p;
	}
	
	public boolean action(Event e, Object o)
	{
		if (e.target instanceof Button)
		{
			m_hit = ((Button)e.target).getLabel();
			close();
		}
		return true;
	}
		
	private void close()
	{
		hide();
		dispose();		
	}
}

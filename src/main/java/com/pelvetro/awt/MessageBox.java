/*
 * Builds a modal dialog with one Label per line of the message in a one-column grid, and a row of
 * buttons below it. go() shows the dialog and, because it is modal, returns only after a button or
 * the window close has hidden it. It returns the clicked button's label, or null when the window
 * was closed.
 */
package com.pelvetro.awt;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.util.StringTokenizer;

/**
 * Modal message box over an owner frame. buttons is a tab or comma separated
 * list of button labels ("OK" if null); go() returns the label clicked.
 */
public class MessageBox extends Dialog
{
	private String m_hit;

	public MessageBox(Frame owner, String title, String msg, String buttons)
	{
		// Dialog needs an owner, so a new Frame stands in when owner is null;
		// setLocationRelativeTo(null) then centers the box on screen.
		super(owner != null ? owner : new Frame(), title, true);
		setLayout(new GridBagLayout());
		setBackground(SystemColor.control);

		Panel text = new Panel(new GridLayout(0, 1));
		// StringTokenizer skips empty tokens, so blank lines and CR/LF pairs add no empty labels.
		StringTokenizer lines = new StringTokenizer(msg != null ? msg : "", "\r\n");
		while (lines.hasMoreTokens())
			text.add(new Label(lines.nextToken()));

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 10, 10, 10);
		add(text, c);

		Panel p = new Panel();
		StringTokenizer st = new StringTokenizer(buttons != null ? buttons : "OK", "\t,");
		while (st.hasMoreTokens())
			p.add(new Button(st.nextToken()));

		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		// The same constraints object is reused, so the button row keeps the 10-pixel insets and
		// column 1 and moves only to the next row.
		c.gridy++;
		add(p, c);

		pack();
		setLocationRelativeTo(owner);
	}

	public String go()
	{
		show();
		return m_hit;
	}

	public boolean action(Event e, Object o)
	{
		if (e.target instanceof Button)
		{
			m_hit = ((Button) e.target).getLabel();
			// Hiding the dialog ends the modal show() in go(), which then reads the m_hit set just
			// above.
			close();
		}
		// Returning true consumes every action event, not only button clicks.
		return true;
	}

	public boolean handleEvent(Event e)
	{
		if (e.id == Event.WINDOW_DESTROY)
		{
			// Closing the window leaves m_hit unset, so go() returns null.
			close();
			return true;
		}
		return super.handleEvent(e);
	}

	private void close()
	{
		hide();
		dispose();
	}
}

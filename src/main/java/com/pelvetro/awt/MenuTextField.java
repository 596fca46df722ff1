/*
 * A TextField whose meta (right-button) click pops up Cut, Copy, Paste and Select All.
 * actionPerformed edits the text around the current selection and uses the system clipboard.
 * m_bAllowPaste controls both the Paste item, which is re-enabled or disabled at each popup, and
 * the paste keys caught in keyDown.
 */
package com.pelvetro.awt;

import com.pelvetro.awt.datatransfer.Clipboard;

import java.awt.Event;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * TextField with a Cut/Copy/Paste/Select All popup menu (right button).
 * setAllowPaste(false) blocks pasting, from the menu and from Ctrl+V / Shift+Insert.
 */
public class MenuTextField extends TextField implements ActionListener
{
	private boolean m_bAllowPaste = true;
	private PopupMenu m_menu = new PopupMenu();
	private MenuItem m_cut = new MenuItem("Cut");
	private MenuItem m_copy = new MenuItem("Copy");
	private MenuItem m_paste = new MenuItem("Paste");
	private MenuItem m_all = new MenuItem("Select All");

	public MenuTextField(int cols)
	{
		super(cols);
		MenuItem[] items = { m_cut, m_copy, m_paste, m_all };
		for (int i = 0; i < items.length; i++)
		{
			items[i].addActionListener(this);
			m_menu.add(items[i]);
		}
		// PopupMenu.show needs the menu's parent to contain the origin component, and adding the
		// menu to this field makes that so.
		add(m_menu);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		String text = getText();
		// When s equals t nothing is selected, so the t > s test below makes Cut and Copy do
		// nothing.
		int s = getSelectionStart(), t = getSelectionEnd();

		if (src == m_all)
			selectAll();
		else if (src == m_paste)
		{
			String clip = Clipboard.getString();
			if (m_bAllowPaste && clip != null && isEditable())
			{
				// Paste replaces the selection: for "abcd" with s=1, t=3 and clip "X", the text
				// becomes "aXd" and the caret goes to 2.
				setText(text.substring(0, s) + clip + text.substring(t));
				setCaretPosition(s + clip.length());
			}
		}
		else if (t > s)
		{
			StringSelection sel = new StringSelection(text.substring(s, t));
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
			if (src == m_cut && isEditable())
			{
				setText(text.substring(0, s) + text.substring(t));
				setCaretPosition(s);
			}
		}
	}

	public boolean keyDown(Event evt, int key)
	{
		// Key 22 is the character Ctrl+V produces; returning true consumes the event so the field
		// never gets it.
		if (!m_bAllowPaste && (key == 22 || (key == Event.INSERT && evt.shiftDown())))
			return true;
		return super.keyDown(evt, key);
	}

	public boolean mouseDown(Event evt, int x, int y)
	{
		if (evt.metaDown())
		{
			// Setting the enabled state at each popup lets a setAllowPaste call made after
			// construction take effect.
			m_paste.setEnabled(m_bAllowPaste);
			m_menu.show(this, x, y);
			return true;
		}
		return super.mouseDown(evt, x, y);
	}

	public void setAllowPaste(boolean bAllow)
	{
		m_bAllowPaste = bAllow;
	}
}

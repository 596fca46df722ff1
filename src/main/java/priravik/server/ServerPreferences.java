/*
 * A preferences dialog holding a ServerOptions panel with OK and Cancel buttons. go creates a
 * single shared instance and reuses it. show reloads the options only when the dialog is hidden,
 * so a repeated go call keeps edits in progress. OK saves and hides the dialog; Cancel and closing
 * the window just hide it.
 */
package priravik.server;

import com.pelvetro.awt.MyPanel;
import com.pelvetro.util.U;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.GridBagLayout;
import java.awt.Panel;

public class ServerPreferences extends Dialog {
	private static ServerPreferences g_prefs;

	public static Color COLOUR_PREFERENCES = new Color(202,222,244);

	private ServerOptions m_options;

	private Button m_ok;
	private Button m_cancel;

	/**
	 * Initialize and show the preferences screen
	 */
	public static void go() {
		// Created lazily once and kept for later calls.
		if (g_prefs == null) g_prefs = new ServerPreferences();
		g_prefs.show();
		g_prefs.toFront();
	}

	private ServerPreferences() {
		super(Boot.getAppFrame(), Boot.appName()+" Preferences");

		m_options = new ServerOptions();
		m_ok = new Button("OK");
		m_cancel = new Button("Cancel");

		setLayout(new GridBagLayout());
		U.gbAdd(this, m_options,        1, 1, "l6r6b6t6x1y1f3");
		U.gbAdd(this, getButtonsPanel(),1, 2, "l6r6b6t6x1f1");

		setBackground(COLOUR_PREFERENCES);
		pack();
	}

	private Panel getButtonsPanel() {
		MyPanel buttons = new MyPanel();
		buttons.setLayout(new GridBagLayout());
		buttons.gbAdd(m_ok,     1, 1, "l3r3b3");
		buttons.gbAdd(m_cancel, 2, 1, "l3r3b3");
		return buttons;
	}

	private void reset() {
		m_options.reset();
		U.centreMe(this);
	}

	public void show() {
		// Reloading only when hidden keeps unsaved edits if the dialog is already open.
		if (!isShowing()) {
			reset();
		}
		super.show();
	}

	public boolean action(Event e, Object data) {
		if (e.target == m_ok) {
			close(true);
		} else if (e.target == m_cancel) {
			close(false);
		}

		return true;
	}

	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			close(false);
		}
		return super.handleEvent(event);
	}

	private void close(boolean bAccept) {
		// Saving happens before hiding, and only for OK.
		if (bAccept) m_options.doSave();

		hide();
	}
}

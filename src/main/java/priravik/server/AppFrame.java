/*
 * Shows the application's status window, which contains one AppPanel, and forwards server-status
 * and licence refreshes to it. Closing the window shuts the application down, unless it runs as a
 * service. In that case a message box points the user to the Services Manager instead.
 */
package priravik.server;

import com.pelvetro.awt.MessageBox;
import com.pelvetro.lm.LHelp;
import com.pelvetro.util.U;

import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagLayout;

public class AppFrame extends Frame
{
	private AppPanel	m_appPanel;

	public void updateServerStatus()
	{
		// Before init runs there is no panel, so updates are ignored.
		if (m_appPanel != null)
			m_appPanel.updateServerStatus();
	}

	public void init()
	{
		LHelp		lh = Boot.getLH();
		if (lh != null && lh.reportConfigErrors(this)) {
			// configuration errors have been reported: shut down
			Boot.shutdown();
			// Spins forever, so init never goes on to build the window after shutdown has been
			// requested.
			while (true)
				;
		}

		setTitle(Boot.appName() + " Status");
		setIconImage(Boot.getAppImage("myspeedicon16.gif"));

		m_appPanel = new AppPanel();

		setLayout(new GridBagLayout());
		U.gbAdd(this, m_appPanel, 0, 0, "x1y1f3");

		pack();
		U.centreMe(this);
		show();
	}

	public boolean handleEvent(Event e)
	{
		if (e.id == Event.WINDOW_DESTROY)
			shutdown();

		return(super.handleEvent(e));
	}

	private void shutdown()
	{
		if (Boot.isService())
			new MessageBox(this, Boot.appName(), "Please use the Services Manager to shut down this service", "OK").go();
		else
			Boot.shutdown();
	}

	public void updateLicense()
	{
		if (m_appPanel != null)
			m_appPanel.updateLicense();
	}
}

/*
 * An AWT panel for the server's listen address, port and auto-port choice, plus Windows service
 * install and uninstall on Windows only. The constructor only builds empty controls, so reset must
 * run before display. reset fills the controls from INI and the current service state. doSave
 * writes the controls back to INI and asks the running server to reconfigure. action toggles the
 * service and refreshes the status shown.
 */
package priravik.server;

import com.pelvetro.awt.MyChoice;
import com.pelvetro.awt.MyPanel;
import com.pelvetro.awt.SectionPanel;
import com.pelvetro.util.OS;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Event;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.net.InetAddress;

import priravik.install.Install;
import priravik.nt.NT;

/**
 * Panel where user can change options for server functionality.
 *
 */

public class ServerOptions extends MyPanel {
	private MyChoice m_ip;
	private TextField m_port;
	private Checkbox m_autoSearch;
	private Button m_toggleService;
	private Label m_svcStatus;
	private boolean m_bSvcInstalled;

	public ServerOptions() {
		m_ip = new MyChoice();
		m_port = new TextField(5);
		m_autoSearch = new Checkbox("If the port above is not available, "+
									"automatically choose the next available one");
		m_toggleService = new Button();
		m_svcStatus = new Label();

		setBackground(ServerPreferences.COLOUR_PREFERENCES);
		setLayout(new GridBagLayout());
		// The constraint strings are passed to gbAdd together with grid column and row. The
		// service section is added only on Windows, in row 2.
		gbAdd(getWebPanel(), 1, 1, "t10l5r5f1x1");
		if (OS.isWindows()) {
			gbAdd(getWindowsServicePanel(), 1, 2, "t10l5r5f1x1");
		}
	}

	private Panel getWebPanel() {
		m_svcStatus.setFont(new Font("Helvetica", Font.BOLD, 11));
		MyPanel formPanel = new MyPanel();
		formPanel.setLayout(new GridBagLayout());

		Panel ipPanel = new Panel();
		ipPanel.add(new Label("IP Address"));
		ipPanel.add(m_ip);
		ipPanel.add(new Label("Port"));
		ipPanel.add(m_port);
		formPanel.gbAdd(ipPanel, 1, 1, "l14w3");
		formPanel.gbAdd(m_autoSearch, 1, 2, "l20w3");
		return new SectionPanel(Boot.appName()+" Web / Applet Server", formPanel);
	}

	private Panel getWindowsServicePanel() {
		MyPanel formPanel = new MyPanel();
		formPanel.setLayout(new GridBagLayout());
		formPanel.gbAdd(new Label("Windows service status:"), 1, 1, "l14t3");
		formPanel.gbAdd(m_svcStatus, 2, 1, "l4t3");
		formPanel.gbAdd(m_toggleService, 3, 1, "l4t3x1a4");
		return new SectionPanel("Windows Service", formPanel);
	}

	/**
	 * Handle the install/uninstall service button
	 */
	public boolean action(Event evt, Object obj) {
		if (evt.target == m_toggleService) {
			// m_bSvcInstalled holds the last state read by updateServiceStatus, so the button
			// installs when the service is absent and uninstalls when it is present.
			doInstallService(!m_bSvcInstalled);
		}
		return true;
	}

	public void doSave() {
		INI.setServerAddress(m_ip.getSelectedItem());
		INI.setServerAutoPort(m_autoSearch.getState());
		try {
			// A non-numeric port leaves the stored port unchanged. The address and auto-port
			// settings are still saved, and the server is still reconfigured.
			INI.setServerPort(Integer.parseInt(m_port.getText()));
		} catch (Exception e) {
		}
		Boot.getServer().reconfigure();
	}

	private void doInstallService(boolean bInstall) {
		if (bInstall) {
			Install.installService();
		} else {
			Install.uninstallService();
		}
		updateServiceStatus();
		m_svcStatus.invalidate();
		m_toggleService.invalidate();
		validate();
	}

	private void updateServiceStatus() {
		// The service counts as installed when svcStatus returns a positive value. Outside Windows
		// it always counts as not installed.
		boolean bInstalled = OS.isWindows() ? (NT.svcStatus(Boot.getServiceIName()) > 0) : false;
		boolean bRunning = Boot.isService();
		m_toggleService.setLabel(bInstalled ? "Uninstall" : "Install");
		// The button is disabled while the program is running as the service.
		m_toggleService.setEnabled(!bRunning);
		m_svcStatus.setText(bInstalled ? ("Service installed"+(bRunning ? " and running" : ", not running")) : "Service not installed");
		m_bSvcInstalled = bInstalled;
		m_svcStatus.invalidate();
		m_toggleService.invalidate();
		validate();
	}

	public void reset() {
		// 1. IP Address
		try {
			// "any/all" is always the first entry. It is followed by each local address as dotted
			// text; an exception stops the listing but keeps the entries already added.
			m_ip.addItem("any/all");
			InetAddress[] all = Util.getInetAddressList();
			for (int i = 0; i < all.length; i++) {
				m_ip.addItem(all[i].getHostAddress());
			}
		} catch (Exception e) {
		}
		String sAddr = INI.getServerAddress();
		// A missing stored address is shown as "any/all".
		sAddr = sAddr == null ? "any/all" : sAddr;
		if (m_ip.findItem(sAddr) < 0) {
			// In case any/all or the IP address are not available for this server
			m_ip.addItem(sAddr);
		}
		m_ip.select(sAddr);

		// 2. Port, auto port
		m_autoSearch.setState(INI.isServerAutoPort());
		m_port.setText(INI.getServerPort()+"");
		updateServiceStatus();
	}
};

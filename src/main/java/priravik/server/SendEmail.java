package priravik.server;

import com.pelvetro.util.Base64VW;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Common code for sending email to SMTP server
 *
 */

public class SendEmail implements Runnable {
	private String m_host;
	private int    m_nPort;
	private boolean m_bSSL;
	private String m_user;
	private String m_pass;
	private String[] m_to;
	private String[] m_cc;
	private String m_from;
	private String m_subject;
	private String m_body;
	private int    m_nTimeout;

	private Thread m_tSendAsync;

	private Socket m_socket;
	private BufferedReader m_in;
	private BufferedWriter m_out;
	private Thread         m_tResponseReader;
	private boolean        m_bRunResponseReader;
	private SMTPResponse   m_lastResponse;

	private Object         m_responseWait;

	public SendEmail(
		String server, boolean bSSL, String user, String pass,
		String[] to, String[] cc, String from, String subject, String body,
		int nTimeout
		) {

		m_host = getHost(server);
		m_nPort = getPort(server);
		m_bSSL = bSSL;
		m_user = user != null && "".equals(user.trim()) ? null : user;
		m_pass = pass != null && "".equals(pass.trim()) ? null : pass;
		m_to = to;
		m_cc = cc;
		m_from = from;
		m_subject = subject;
		m_body = body;
		m_nTimeout = nTimeout;

		Boot.appLog("SendMail() h="+m_host+":"+m_nPort+(m_bSSL?" SSL":" ")
			      + " u="+(m_user == null ? "null" : m_user)
					+ " ple="+(m_pass == null ? "null" : m_pass.length()+"")
					+ " to="+(m_to == null ? "null" : m_to[0])
					+ " cc="+(m_cc == null ? "null" : m_cc[0])
					+ " from="+m_from
					+ " sub="+m_subject);

		m_responseWait = new Object();
	}

	private static String getHost(String x) {
		int p = x == null ? -1 : x.lastIndexOf(':');
		if (p > 0) {
			return x.substring(0, p);
		}
		return x;
	}

	private static int getPort(String x) {
		int p = x == null ? -1 : x.lastIndexOf(':');
		if (p > 0) {
			try {
				return Integer.parseInt(x.substring(p+1));
			} catch (Exception SE) {
			}
		}
		return 25;
	}

	/**
	 * Send email in background thread. If caller doesn't care about response
	 * then can call this instead of doSendEmail so that this method returns immediately.
	 */
	public void doSendEmailAsync() {
		if (m_tSendAsync == null) {
			m_tSendAsync = new Thread(this, "MCS-SendEmailAsync");
			m_tSendAsync.start();
		}
	}

	/**
	 * Send email
	 *
	 * @return null on success, else error message from server
	 */
	public String doSendEmail() {
		String sReply = null;

		try {
			// Connect
			if (!doConnect()) {
				return "Could not connect to SMTP server "+m_host+" on port "+m_nPort;
			}

			// Login
			String sError = doLogin();
			if (sError != null) {
				return "Could not log in to "+
					   "SMTP server "+m_host+" on port "+m_nPort+": server returned error: "+sError;
			}

			// Mail
			sError = doMail();
			if (sError != null) {
				return "Could not send email using "+
					   "SMTP server "+m_host+" on port "+m_nPort+": server returned error: "+sError;
			}

			// Quit
			doQuit();

			// Disconnect
			doDisconnect();

		} catch (IOException IOE) {
			sReply = "The underlying connection to the server was dropped or the server took too long to respond. This could indicate a firewall issue.";

		} finally {
			m_bRunResponseReader = false;
			try {
				m_tResponseReader.interrupt();
			} catch (Exception e) {
			}
			try {
				m_socket.close();
			} catch (Exception e) {
			}
			try {
				m_in.close();
			} catch (Exception e) {
			}
			try {
				m_out.close();
			} catch (Exception e) {
			}
		}

		return sReply;
	}

	private boolean doConnect() {
		try {
			Boot.appLog("SendEmail.doConnect "+m_host+":"+m_nPort+" "+(m_bSSL?"SSL":"NORMAL"));

			if (m_bSSL) {
				m_socket = SSLSocketFactory.getDefault().createSocket(m_host, m_nPort);
			} else {
				m_socket = new Socket(m_host, m_nPort);	// Create connection
			}
			m_in = new BufferedReader(new InputStreamReader(
				m_socket.getInputStream(),"latin1"));	// Open input stream
			m_out = new BufferedWriter( new OutputStreamWriter(
				m_socket.getOutputStream(), "latin1")); // Open output stream

			m_tResponseReader = new Thread(this,"MCS-EmailResponseReader");
			m_bRunResponseReader = true;
			m_tResponseReader.start();

			getNextResponse(); // Wait for connect message
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private String doLogin() throws IOException {
		if (m_user != null || m_pass != null) {
			sendCommand("EHLO " + getLocalHostName());
			SMTPResponse r1 = getNextResponse();
			if (!r1.isCompletion()) {
				return r1.getText() + " (code "+r1.getCode()+")";
			}
			sendCommand("AUTH LOGIN");
			SMTPResponse r2 = getNextResponse();
			if (!r2.isIntermediate()) {
				return r2.getText() + " (code "+r2.getCode()+")";
			}
			sendCommand(Base64VW.encode(m_user.getBytes()));
			SMTPResponse r3 = getNextResponse();
			if (!r3.isIntermediate()) {
				return r3.getText() + " (code "+r3.getCode()+")";
			}
			sendSecretCommand(Base64VW.encode(m_pass.getBytes()));
			SMTPResponse r4 = getNextResponse();
			return r4.isCompletion() ? null : r4.getText() + " (code "+r4.getCode()+")";
		} else {
			sendCommand("HELO " + getLocalHostName());
			SMTPResponse r1 = getNextResponse();
			return r1.isCompletion() ? null : r1.getText() + " (code "+r1.getCode()+")";
		}
	}

	/**
	 * Get local hostname
	 */
	private String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}
		try {
			return InetAddress.getAllByName("localhost")[0].getHostName();
		} catch (Exception e) {
		}
		return Boot.appFamily();
	}

	private String doMail() throws IOException {
		sendCommand("MAIL FROM:<" + m_from.trim() + ">");
		SMTPResponse r1 = getNextResponse();
		if (!r1.isCompletion()) {
			return r1.getText() + " (code "+r1.getCode()+")";
		}
		int nTo = m_to.length;
		int nCC = m_cc == null ? 0 : m_cc.length;
		for (int i = 0; i < nTo+nCC; i++) {
			sendCommand("RCPT TO:<" + (i >= nTo ? m_cc[i-nTo] : m_to[i]).trim() + ">");
			SMTPResponse r2 = getNextResponse();
			if (!r2.isCompletion()) {
				return r2.getText() + " (code "+r2.getCode()+")";
			}
		}
		sendCommand("DATA");
		SMTPResponse r3 = getNextResponse();
		if (!r3.isIntermediate()) {
			return r3.getText() + " (code "+r3.getCode()+")";
		}
		m_out.write(getMailData()+".\r\n");
		m_out.flush();
		SMTPResponse r4 = getNextResponse();
		return r4.isCompletion() ? null : r4.getText() + " (code "+r4.getCode()+")";
	}

	private String getMailData() {
		StringBuffer msg = new StringBuffer();
		msg.append("From: " + m_from + "\r\n");
		msg.append("Subject: " + m_subject + "\r\n");
		for (int i = 0; i < m_to.length; i++) {
			msg.append("To: " + m_to[i] + "\r\n");
		}
		for (int i = 0; m_cc != null && i < m_cc.length; i++) {
			msg.append("CC: " + m_cc[i] + "\r\n");
		}
		msg.append("\r\n");
		String[] lines = m_body.split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++) {
			String msgLine = lines[i];
			if (msgLine.startsWith(".")) {
				msgLine = "." + msgLine;
			}
			msg.append(msgLine + "\r\n");
		}
		return msg.toString();
	}

	private void doQuit() throws IOException {
		sendCommand("QUIT");
	}

	private void doDisconnect() {
		try {
			m_tResponseReader.join(30000);
		} catch (InterruptedException e) {
		}
		m_bRunResponseReader = false;
		try {
			m_in.close();
		} catch (Exception e) {}
		try {
			m_out.close();
		} catch (Exception e) {}
		try {
			m_socket.close();
		} catch (Exception e) {}
		if (m_tResponseReader != null) {
			m_tResponseReader.interrupt();
		}
	}

	private void sendCommand(String cmd) throws IOException {
		Boot.appLog("sendCommand sending "+cmd);
		m_out.write(cmd + "\r\n");
		m_out.flush();
	}

	// Sends a command carrying credentials without writing its content to the log
	private void sendSecretCommand(String cmd) throws IOException {
		Boot.appLog("sendCommand sending <credentials>");
		m_out.write(cmd + "\r\n");
		m_out.flush();
	}

	private SMTPResponse getNextResponse() throws IOException {
		synchronized(m_responseWait) {
			// the reply may have come before this waits for it
			if (m_lastResponse == null) {
				try {m_responseWait.wait(m_nTimeout);} catch (Exception e) {}
			}
			SMTPResponse r = m_lastResponse;
			m_lastResponse = null;
			if (r != null) {
				return r;
			}
			throw new IOException("Timed out waiting for response from server");
		}
	}

	private void addResponse(SMTPResponse response) {
		synchronized (m_responseWait) {m_lastResponse = response; m_responseWait.notifyAll();}
	}

	/**
	 * Read lines from the server, collecting multi-line replies into one response
	 */
	private void runResponseReader() {
		String sLine;
		String sPrefix = null;
		SMTPResponse response = null;

		boolean bContinuing = false;	// If true, still continuing previous response
		boolean bFirst = false;

		try {
			while (m_bRunResponseReader) {
				sLine = m_in.readLine();
				if (sLine == null) break;

				if (!bContinuing) {
					response = new SMTPResponse();
					bFirst = true;
				}
				response.addLine(sLine);
				if (bFirst) {
					bContinuing = sLine.charAt(3) == '-';
					if (bContinuing) {
						sPrefix = response.getCode() + " ";
					}
					bFirst = false;
				}
				if (bContinuing && sLine.startsWith(sPrefix)) {
					bContinuing = false;
					addResponse(response);
				} else if (!bContinuing) {
					addResponse(response);
				}
			}

		} catch (Exception e) {
			if (m_bRunResponseReader) {
				Boot.appLog("SendMail.runResponseReader exception:"+e.getMessage());
			}

		} finally {
			m_tResponseReader = null;
		}
	}

	/**
	 * Send message in background thread
	 */
	private void runSendAsync() {
		try {
			String sError = doSendEmail();
			if (sError != null) {
				Boot.appLog("Sendemail send error "+sError);
			}
		} catch (Exception e) {
			Boot.appLog("Sendemail send exception:"+e.getMessage());
		} finally {
			m_tSendAsync = null;
		}
	}

	public void run() {
		Thread curr = Thread.currentThread();

		if (curr == m_tResponseReader) {
			runResponseReader();
		} else if (curr == m_tSendAsync) {
			runSendAsync();
		}
	}
}

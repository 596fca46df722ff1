/*
 * Collects the lines of one SMTP server reply. Each added line sets the three-character code and
 * appends the text after column four, joined by CRLF. A 2xx code counts as completion and a 3xx
 * code counts as intermediate.
 */
package priravik.server;

class SMTPResponse {
	private String m_responseText;
	private String m_responseCode;

	public void addLine(String line) {
		m_responseCode = line.substring(0,3);
		// A line such as "250 OK" gives code "250" and text "OK". Later lines replace the code and
		// join their text with CRLF.
		m_responseText = (m_responseText != null ? m_responseText+"\r\n" : "") + line.substring(4);
	}
	public String getCode() { return m_responseCode; }
	public String getText() { return m_responseText; }
	public boolean isCompletion() { return m_responseCode != null && m_responseCode.startsWith("2"); }
	public boolean isIntermediate() { return m_responseCode != null && m_responseCode.startsWith("3"); }
};

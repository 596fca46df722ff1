/*
 * Mutable record of one session: user identity, client address, logon and last-activity times, and
 * a per-session key-value table.
 */
package priravik.server;

import java.util.Hashtable;

public class ServerSession {
	public long     lUID;
	public String   username;
	public String   ip;
	public long     lLastActivity;
	public long     lLogonTime;
	public Hashtable data = new Hashtable();
}

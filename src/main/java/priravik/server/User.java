package priravik.server;

public class User
{
	public static final int AUTH_LOGIN = 				0x0001;
	public static final int AUTH_GENERAL = 			0x0002;
	public static final int AUTH_MAINMENU = 			0x0004;
	public static final int AUTH_ADMIN_ALL = 			0x0008;
	public static final int AUTH_DATABASE = 			0x0010;
	public static final int AUTH_DATABASEIPS = 		0x0020;
	public static final int AUTH_TESTING = 			0x0040;
	public static final int AUTH_RA = 					0x0080;
	public static final int AUTH_ACCESSCT =			0x0100;
	public static final int AUTH_SATELLITE = 			0x0200;
	public static final int AUTH_MIRROR = 				0x0400;
	public static final int AUTH_ADMIN_MODIFYUSER = 	0x0800;
	public static final int AUTH_ADMIN_MODIFYACT = 	0x1000;
	public static final int AUTH_ADMIN_MODIFYREMOTES = 0x2000;
	public static final int AUTH_ADMIN_MODIFYGENERAL = 0x4000;
	public static final int AUTH_ADMIN_MODIFYALERTS =  0x8000;
	public static final int AUTH_ADMIN_PUBLISH =		0x10000;
	
	private String m_username;
	private String m_passhash;
	private String m_logonPage;
	private int m_nSessionIdleMins;
	private int m_nMaxLoginAttempts;
	private int m_nLockoutTime;
	private long m_lLockedOutUntil;
	private int m_nAuthMask;

	/** Create a user from a String representation. */
	public static User fromString( String sUsername, String sVal )
	{
		KeyValueLine kvl = new KeyValueLine( sVal, "," );
		User user = new User( sUsername );
		
		String sPassHash = kvl.get( "pass" );
		user.m_passhash = 
			( "-".equals( sPassHash ) || "null".equals( sPassHash ) ? null : sPassHash );
		int nAuthMask = -1;		
		try
		{
			nAuthMask = Integer.parseInt( kvl.get( "authmask" ), 16 );
		}
		catch ( Exception ex )
		{			
		}
		user.m_nAuthMask = nAuthMask | AUTH_GENERAL;
		user.m_nLockoutTime = Util.parseInt( kvl.get( "locktime" ), 0 );
		user.m_nMaxLoginAttempts = Util.parseInt( kvl.get( "maxfails" ), 0 );
		user.m_lLockedOutUntil = Util.parseLong( kvl.get( "lockuntil" ), 0 );
		
		String logonPage = kvl.get( "logonpage" );
		user.m_logonPage = 
			( logonPage == null || "-".equals( logonPage ) ? null : Util.dec( logonPage ) );
		
		return ( user.m_nAuthMask != -1 && ( "public".equals( sUsername ) || user.m_passhash != null ) ? user : null );
	}

	public static boolean isAnyAdmin( int nUserAuthMask )
	{
		return isAuthorised( 
			AUTH_ADMIN_ALL |
			AUTH_ADMIN_MODIFYACT |
			AUTH_ADMIN_MODIFYALERTS |
			AUTH_ADMIN_MODIFYGENERAL |
			AUTH_ADMIN_MODIFYREMOTES |
			AUTH_ADMIN_MODIFYUSER |
			AUTH_ADMIN_PUBLISH, nUserAuthMask );
	}

	private static boolean isAuthorised( int nAuthRequired, int nUserAuthMask )
	{
		return ( ( nAuthRequired & nUserAuthMask ) != 0 );
	}

	private User( String sUsername )
	{
		this.m_username = sUsername;
		
		//use the server wide default
		m_nSessionIdleMins = -1;
	}

	public User( String sUsername, String sPassHash )
	{
		this( sUsername );
		this.m_passhash = sPassHash;
	}
	
	public String getUsername() { return m_username; }

	public String getPasswordHash() { return m_passhash; }
	public void setPasswordHash( String s ) { m_passhash = s; }
	
	public String getLogonPage() { return m_logonPage; }
	public void setLogonPage( String s ) { m_logonPage = s; }
	
	public boolean isAnyAdmin()
	{
		return isAnyAdmin( m_nAuthMask );
	}
	
	public boolean isMasterAdmin()
	{
		return "admin".equals( m_username );
	}
	
	public boolean isPublic()
	{
		return "public".equals( m_username );
	}

	/** Is the specified (one of the AUTH flags) authorised. */
	public boolean isAuthorised( int nAuth )
	{
		return isAuthorised( nAuth, m_nAuthMask );
	}
	
	/** Set the specified (one of the AUTH flags) authorised or not. */
	public void setAuthorised( int nAuth, boolean bEnable )
	{
		m_nAuthMask = ( bEnable ? ( m_nAuthMask | nAuth ) : ( m_nAuthMask & ~nAuth) );
	}

	/** Set the Authorisation mask for this User. */
	public void setAuthMask( int nMask )
	{
		m_nAuthMask = nMask;
	}
	
	/** Get the Authorisation mask for this User. */
	public int getAuthMask()
	{
		return m_nAuthMask;
	}

	/** Set the number of maximum login fails before lockout.  0 = unlimited. */
	public void setMaxLoginAttempts( int nVal )
	{
		m_nMaxLoginAttempts = nVal;	
	}
	
	/** Get the number of maximum login fails before lockout.  0 = unlimited. */
	public int getMaxLoginAttempts()
	{
		return m_nMaxLoginAttempts;	
	}

	/** Set the number of minutes to lock out for before allowing retries (once locked out). */
	public void setLockoutTime( int nVal )
	{
		m_nLockoutTime = nVal;	
	}
	
	/** Get the number of minutes to lock out for before allowing retries (once locked out). */
	public int getLockoutTime()
	{
		return m_nLockoutTime;	
	}
	
	/** Signals lockout for the amount of time as specified by getLockoutTime(). */
	public void lockOut()
	{
		m_lLockedOutUntil = System.currentTimeMillis() + m_nLockoutTime * 60000L;
	}
	
	/** Test if this User is currently locked out. */
	public boolean isLockedOut()
	{
		return ( System.currentTimeMillis() < m_lLockedOutUntil );
	}

	/** Is this a user which should always see full test logs (regardless of IP)? */ 
	public boolean canShowFullDBResuls()
	{
		return ( ( m_nAuthMask & AUTH_DATABASEIPS ) != 0 );		
	}

	/** Get the session timeout (in milliseconds) */
	public long getSessionIdleTime()
	{
		return ( m_nSessionIdleMins == -1 ? Boot.getGlobalSettings( false ).getServerSessionIdleTime() : m_nSessionIdleMins*60000L );		
	}
	
	/** Serialize this User to a String. */
	public String toString()
	{
 return
 "pass=" + ( null == m_passhash ? "-" : m_passhash ) + "," + 
 "authmask=" + ( Integer.toString( m_nAuthMask, 16 ) ) + "," +
 "locktime=" + ( m_nLockoutTime ) + "," +
 "maxfails=" + ( m_nMaxLoginAttempts ) + "," + 
 "lockuntil=" + ( m_lLockedOutUntil ) + "," + 
 "logonpage=" + ( null == m_logonPage ? "-" : Util.enc( m_logonPage ) );
	}
}

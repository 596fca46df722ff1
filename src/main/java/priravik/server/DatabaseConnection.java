package priravik.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseConnection
{
	private Connection m_conn;
	private SQLConfig m_config;
	
	public DatabaseConnection(SQLConfig config)
	{
		m_config = config;
	}
	
	private boolean isSSL()
	{
		if (m_config == null || !m_config.isSSL() || m_config.getType() != SQLConfig.SQL_TYPE_MYSQL)
			return false;
		return true;
	}

	public boolean open()
		throws SQLException
	{
		if (isSSL())
		{
			String strKeystore = INI.getSSLClientKeystore();
			if (strKeystore != null)
				System.setProperty("javax.net.ssl.keyStore", strKeystore);
			String strKeystorePass = INI.getSSLClientKeystorePass();
			if (strKeystorePass != null)
				System.setProperty("javax.net.ssl.keyStorePassword", strKeystorePass);
			strKeystore = INI.getSSLCAKeystore();
			if (strKeystore != null)
				System.setProperty("javax.net.ssl.trustStore", strKeystore);
			strKeystorePass = INI.getSSLCAKeystorePass();
			if (strKeystorePass != null)
				System.setProperty("javax.net.ssl.trustStorePassword", strKeystorePass);
				
			System.out.println("keyStore=" + System.getProperty("javax.net.ssl.keyStore") + ", trustStore=" + System.getProperty("javax.net.ssl.trustStore"));
		}
		if (!loadDriver())
		{
			System.out.println("SQL Error: Could not load driver for type '" + m_config.getType() + "'.");
			return false;
		}

		m_conn = getConnection();		
		
		if (m_conn == null)
		{
			System.out.println("SQL Error: Server type '" + m_config.getType() + "' is unsupported");
			return false;
		}
		return true;
	}
	
	private boolean loadDriver()
	{
		int nType = m_config.getType();
		if ((nType == 2 && !SQLConfigs.isMSSQLDriverLoaded())
		     || (nType == 1 && !SQLConfigs.isMySQLDriverLoaded()))
			SQLConfigs.tryLoadSQLDrivers();
		
		if ((nType == 2 && SQLConfigs.isMSSQLDriverLoaded())
			|| (nType == 1 && SQLConfigs.isMySQLDriverLoaded()))
			return true;
			
		return false;
	}

	private Connection getConnection()
		throws SQLException
	{
		String strSSL = (isSSL() ? "?useSSL=true" : "");
		switch (m_config.getType())
		{
			case 1: // MySQL
				return DriverManager.getConnection("jdbc:mysql://" + m_config.getServer() + ":" + m_config.getPort() + "/" + m_config.getDatabaseName() + strSSL,
											   m_config.getUsername(), m_config.getPassword());
			case 2: // SQL Server
				return DriverManager.getConnection("jdbc:sqlserver://" + m_config.getServer() + ":" + m_config.getPort() + ";" +
						"database="  + m_config.getDatabaseName() + 
						(m_config.isTrustedConnection()
						   ? ";Trusted_Connection=true"
						   : ";user=" + m_config.getUsername() + ";password=" + m_config.getPassword()));
			default:
				return null;
		}
	}

	/* returns null on failure */
	public ResultSet runQuery(String strSQL)
	{
		try
		{
			Statement st = (m_conn == null ? null : m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
			if (st != null)
				st.closeOnCompletion();	// closed with the caller's ResultSet
			return (st == null ? null : st.executeQuery(strSQL));
		}
		catch (SQLException e)
		{
Boot.appLog("DatabaseConnection.runQuery error running SQL query: " + strSQL + " exception:" + e.getMessage());
			return null;
		}
	}

	public boolean runInsertQuery(String strSQL)
	{
		try
		{
			Statement st = (m_conn == null ? null : m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
			if (st == null)
				return false;
			try { st.execute(strSQL); } finally { st.close(); }
			return true;
		}
		catch (SQLException e)
		{
Boot.appLog("DatabaseConnection.runInsertQuery error running SQL query: " + strSQL + " exception:" + e.getMessage());
			return false;
		}
	}
	
	public void close()
	{
		try { m_conn.close(); } catch (Exception e) {}
	}
}

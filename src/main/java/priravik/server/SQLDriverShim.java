package priravik.server;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLDriverShim implements Driver
{
	private Driver m_driver;

	public SQLDriverShim(Driver driver) { this.m_driver = driver; }
	public boolean acceptsURL(String url) throws SQLException { return this.m_driver.acceptsURL(url); }
	public Connection connect(String url, Properties info) throws SQLException { return this.m_driver.connect(url, info); }
	public int getMajorVersion() { return this.m_driver.getMajorVersion(); }
	public int getMinorVersion() { return this.m_driver.getMinorVersion(); }
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException { return this.m_driver.getPropertyInfo(url, info); }
	public boolean jdbcCompliant() { return this.m_driver.jdbcCompliant(); }
	public Logger getParentLogger() throws SQLFeatureNotSupportedException { return this.m_driver.getParentLogger(); }
}

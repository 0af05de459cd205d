package ext.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/** 
 * Wraps a JDBC driver and passes every call on to it.
 */
public class DriverWrapper implements Driver
{
	/**
	 * Every call goes unchanged to the wrapped driver, so a null driver makes each call except
	 * getParentLogger throw NullPointerException.
	 */
	private Driver delegate;
	
	/**
	 * DriverManager checks the class loader of each registered driver class. Wrapping lets a
	 * driver loaded by another class loader be used through this class instead.
	 */
	public DriverWrapper(Driver driver)
	{
		this.delegate = driver;
	}

	// Delegatee methods
	/* (non-Javadoc)
	 * @see java.sql.Driver#acceptsURL(java.lang.String)
	 */
	@Override
	public boolean acceptsURL(String url) throws SQLException
	{
		return this.delegate.acceptsURL(url);
	}

	/* (non-Javadoc)
	 * @see java.sql.Driver#connect(java.lang.String, java.util.Properties)
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		return this.delegate.connect(url, info);
	}

	/* (non-Javadoc)
	 * @see java.sql.Driver#getMajorVersion()
	 */
	@Override
	public int getMajorVersion()
	{
		return this.delegate.getMajorVersion();
	}

	/* (non-Javadoc)
	 * @see java.sql.Driver#getMinorVersion()
	 */
	@Override
	public int getMinorVersion()
	{
		return this.delegate.getMinorVersion();
	}

	/* (non-Javadoc)
	 * @see java.sql.Driver#getPropertyInfo(java.lang.String, java.util.Properties)
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		return this.delegate.getPropertyInfo(url, info);
	}

	/* (non-Javadoc)
	 * @see java.sql.Driver#jdbcCompliant()
	 */
	@Override
	public boolean jdbcCompliant()
	{
		return this.delegate.jdbcCompliant();
	}

	/**
	 * Not supported; always throws so that the class stays usable with JDK 1.6.
	 *
	 * @throws SQLFeatureNotSupportedException always
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("This feature is not supported, which is done by design to support JDK 1.6");
	}
}

/*
 * Stand-in for the host database's own JDBC driver, which can't be had here. It accepts the
 * thin URLs (jdbc:oracle:...) and the in-session URL jdbc:default:connection and hands each on,
 * through MariaDB Connector/J, to the stand-in database named by the system property pindb.url.
 * Like the database's in-session connection, jdbc:default:connection is one connection per JVM.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

	private static final String DEFAULT_URL = "jdbc:default:connection";
	private static Connection sessionConnection;

	// DriverManager's service loading only loads the class: a driver registers itself.
	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static String targetUrl() {
		return System.getProperty("pindb.url", "jdbc:mariadb://localhost:3306/pin?user=pin&password=pin");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		if (!url.equals(DEFAULT_URL))
			return DriverManager.getConnection(targetUrl());
		synchronized (OracleDriver.class) {
			if (sessionConnection == null || sessionConnection.isClosed())
				sessionConnection = DriverManager.getConnection(targetUrl());
			return sessionConnection;
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith("jdbc:oracle:") || url.equals(DEFAULT_URL));
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

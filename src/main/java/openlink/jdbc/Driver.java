/*
 * Opens agent connections: loading the class registers one instance with DriverManager, and
 * connect splits an accepted URL into host, port and options for a new OPLConnection.
 */
package openlink.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver: registers itself with DriverManager and opens an OPLConnection to the agent
 * for a URL jdbc:openlink://HOST:PORT/NAME=VALUE/NAME=VALUE...; the pairs join the Properties.
 */
public class Driver implements java.sql.Driver {

	static {
		try {
			DriverManager.registerDriver(new Driver());
		}
		catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// Answering null rather than throwing lets DriverManager try its other drivers for a
		// foreign URL.
		if (!acceptsURL(url))
			return null;
		Properties options = new Properties();
		if (info != null)
			options.putAll(info);
		String[] parts = url.substring("jdbc:openlink://".length()).split("/");
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0)
				options.setProperty(parts[i].substring(0, eq), parts[i].substring(eq + 1));
		}
		// lastIndexOf takes the last colon, so a host holding colons keeps them; acceptsURL has
		// already made sure digits follow it.
		int colon = parts[0].lastIndexOf(':');
		try {
			return new OPLConnection(parts[0].substring(0, colon),
					Integer.parseInt(parts[0].substring(colon + 1)), options, url);
		}
		catch (IOException ex) {
			throw new SQLException("[OpenLink][OPLJDBC]Error :" + ex.toString(), "08001");
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.matches("jdbc:openlink://[^/]+:\\d+(/.*)?");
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
		throw new SQLFeatureNotSupportedException("[OpenLink][OPLJDBC]No parent logger");
	}
}

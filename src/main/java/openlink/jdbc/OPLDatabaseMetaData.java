package openlink.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DelegatingDatabaseMetaData;

/**
 * The database metadata of a connection: dbcp2's DelegatingDatabaseMetaData over a delegate
 * that sends each call to the agent's metadata.
 */
public class OPLDatabaseMetaData extends DelegatingDatabaseMetaData {

	private final OPLConnection conn;
	private final String url;

	protected OPLDatabaseMetaData(Api server, OPLConnection conn, String url, Properties options)
			throws SQLException {
		super(new DelegatingConnection<>(conn), OPLRemote.of(Connection.class, server, conn.hConn).getMetaData());
		this.conn = conn;
		this.url = url;
	}

	public Connection getConnection() {
		return conn;
	}

	public String getURL() {
		return url;
	}
}

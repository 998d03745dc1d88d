package openlink.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DelegatingPreparedStatement;

/**
 * A prepared statement that the agent runs: dbcp2's DelegatingPreparedStatement over a
 * delegate that sends each call to the agent's prepared statement.
 */
public class OPLPreparedStatement extends DelegatingPreparedStatement {

	private final OPLConnection conn;
	private final int hStmt;

	protected OPLPreparedStatement(Api server, OPLConnection conn, String sql, Properties options, int type,
			int concurrency, int holdability) throws SQLException {
		super(new DelegatingConnection<>(conn), OPLRemote.of(Connection.class, server, conn.hConn)
				.prepareStatement(sql, type, concurrency, holdability));
		this.conn = conn;
		hStmt = OPLRemote.opened(conn, this, true);
	}

	public Connection getConnection() throws SQLException {
		checkOpen();
		return conn;
	}

	public void close() throws SQLException {
		conn.removeHStmtFromClose(hStmt);
		super.close();
	}
}

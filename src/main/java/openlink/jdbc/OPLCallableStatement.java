package openlink.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DelegatingCallableStatement;

/**
 * A callable statement that the agent runs: dbcp2's DelegatingCallableStatement over a
 * delegate that sends each call to the agent's callable statement.
 */
public class OPLCallableStatement extends DelegatingCallableStatement {

	private final OPLConnection conn;
	private final int hStmt;

	protected OPLCallableStatement(Api server, OPLConnection conn, String sql, Properties options, int type,
			int concurrency, int holdability) throws SQLException {
		super(new DelegatingConnection<>(conn), OPLRemote.of(Connection.class, server, conn.hConn)
				.prepareCall(sql, type, concurrency, holdability));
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

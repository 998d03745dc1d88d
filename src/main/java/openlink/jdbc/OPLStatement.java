/*
 * A plain statement run by the agent: the constructor asks the connection's remote delegate for a
 * statement, whose answered handle becomes a statement proxy, then OPLRemote.opened registers the
 * handle and applies the fetch size.
 */
package openlink.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.DelegatingStatement;

/**
 * A statement that the agent runs: dbcp2's DelegatingStatement over a delegate that sends each
 * call to the agent's statement.
 */
public class OPLStatement extends DelegatingStatement {

	private final OPLConnection conn;
	private final int hStmt;

	protected OPLStatement(Api server, OPLConnection conn, Properties options, int type, int concurrency,
			int holdability, boolean closeWithConnection) throws SQLException {
		super(new DelegatingConnection<>(conn),
				OPLRemote.of(Connection.class, server, conn.hConn).createStatement(type, concurrency, holdability));
		this.conn = conn;
		hStmt = OPLRemote.opened(conn, this, closeWithConnection);
	}

	public Connection getConnection() throws SQLException {
		checkOpen();
		return conn;
	}

	public void close() throws SQLException {
		// Dropping the handle first keeps the connection from ending this cursor again when it
		// closes.
		conn.removeHStmtFromClose(hStmt);
		super.close();
	}
}

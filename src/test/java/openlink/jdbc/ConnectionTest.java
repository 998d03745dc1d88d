/*
 * Checks connection behavior end to end against the agent: which URLs the driver takes,
 * transactions, read-only mode, catalog, isolation, holdability, SQL translation and closing.
 */
package openlink.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class ConnectionTest extends AgentTest {

	@Test
	public void driverConnectsOnlyToAnAgent() throws Exception {
		try (Connection conn = connect("")) {
			assertTrue(conn instanceof OPLConnection);
		}
		// Binding port 0 and closing again yields a port with nothing listening, so the socket
		// fails and connect throws rather than answering null.
		var nobody = new java.net.ServerSocket(0);
		nobody.close();
		assertThrows(SQLException.class,
				() -> DriverManager.getConnection("jdbc:openlink://localhost:" + nobody.getLocalPort() + "/"));
		// A URL meant for another driver is declined with null.
		assertNull(new Driver().connect("jdbc:postgresql://localhost:5432/postgres", null));
	}

	@Test
	public void commitKeepsAndRollbackDrops() throws Exception {
		try (Connection conn = connect(""); Connection other = connect("")) {
			conn.createStatement().executeUpdate("drop table if exists t_tx; create table t_tx (id int)");
			conn.setAutoCommit(false);
			assertFalse(conn.getAutoCommit());
			conn.createStatement().executeUpdate("insert into t_tx values (1)");
			conn.rollback();
			assertEquals(0, count(conn, "t_tx"));
			conn.createStatement().executeUpdate("insert into t_tx values (2)");
			conn.commit();
			// The rolled-back row is gone, and the committed one is visible to a second session,
			// so the count there is 1.
			assertEquals(1, count(other, "t_tx"));
		}
	}

	@Test
	public void readOnlyRefusesWrites() throws Exception {
		try (Connection conn = connect("")) {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate("drop table if exists t_ro; create table t_ro (id int)");
			conn.setReadOnly(true);
			assertTrue(conn.isReadOnly());
			// While read-only the insert fails; afterwards the same statement inserts and reports
			// 1 row.
			assertThrows(SQLException.class, () -> stmt.executeUpdate("insert into t_ro values (1)"));
			conn.setReadOnly(false);
			assertEquals(1, stmt.executeUpdate("insert into t_ro values (1)"));
		}
	}

	@Test
	public void catalogIsTheDatabase() throws Exception {
		try (Connection conn = connect("")) {
			conn.setCatalog("postgres");
			assertEquals("postgres", conn.getCatalog());
		}
	}

	@Test
	public void isolationNoneMeansAutocommit() throws Exception {
		try (Connection conn = connect("")) {
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
			conn.setAutoCommit(false);
			// Choosing TRANSACTION_NONE switches autocommit on, and choosing a real level again
			// switches it off.
			conn.setTransactionIsolation(Connection.TRANSACTION_NONE);
			assertTrue(conn.getAutoCommit());
			assertEquals(Connection.TRANSACTION_NONE, conn.getTransactionIsolation());
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			assertFalse(conn.getAutoCommit());
		}
	}

	@Test
	public void holdabilityFollowsTheDatabase() throws Exception {
		try (Connection conn = connect("")) {
			assertEquals(conn.getMetaData().getResultSetHoldability(), conn.getHoldability());
		}
	}

	@Test
	public void nativeSqlIsTheDatabasesTranslation() throws Exception {
		try (Connection conn = connect("")) {
			// The escape {fn ucase(...)} comes back as the database's upper(...).
			assertEquals("select upper('a')", conn.nativeSQL("select {fn ucase('a')}"));
		}
	}

	@Test
	public void closeEndsTheSession() throws Exception {
		Connection conn = connect("");
		// The session's server process id, taken before closing, is what the other connection
		// later looks for.
		ResultSet rs = conn.createStatement().executeQuery("select pg_backend_pid()");
		rs.next();
		conn.close();
		assertTrue(conn.isClosed());
		SQLException ex = assertThrows(SQLException.class, conn::createStatement);
		// Error code 3 is the driver's "Connection is closed" message.
		assertEquals(3, ex.getErrorCode());
		conn.close();
		try (Connection other = connect("")) {
			PreparedStatement alive = other.prepareStatement("select * from pg_stat_activity where pid = ?");
			alive.setInt(1, rs.getInt(1));
			// Polls up to 50 times, 100 ms apart, about 5 seconds in all, because the server may
			// drop the session a little after close.
			for (int i = 0; i < 50 && alive.executeQuery().next(); i++)
				Thread.sleep(100);
			assertFalse(alive.executeQuery().next());
		}
	}
}

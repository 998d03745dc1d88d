/*
 * Tests the XA methods of DTXConnection, with each test using its own fresh value and an XID built
 * from it. insertInXa opens XA on a new connection, inserts the value inside the branch and ends
 * that branch, then hands the connection back. Each test prepares, commits or rolls back that
 * branch. rows checks through a second connection whether the value became visible, and recovered
 * checks whether the XID is still listed as in doubt.
 */
package openlink.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import openlink.sql.DTXConnection;
import openlink.sql.DTXException;
import org.junit.Test;

public class XaTest extends AgentTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own value and cannot see
	 * rows that earlier tests or runs left in the shared t_xa table.
	 */
	private final String value = "v" + System.nanoTime();
	/**
	 * The XID has format id 1, the value's bytes as global transaction id and the single byte 1 as
	 * branch qualifier.
	 */
	private final XID xid = new XID(1, value.getBytes(), new byte[] {1});

	/** Opens XA on a new connection and inserts the value in the transaction xid, then ends it. */
	private DTXConnection insertInXa() throws SQLException {
		DTXConnection conn = (DTXConnection) connect("");
		conn.createStatement().executeUpdate("create table if not exists t_xa (s text)");
		conn.xa_open(0);
		conn.xa_start(xid, XAResource.TMNOFLAGS);
		PreparedStatement insert = conn.prepareStatement("insert into t_xa values (?)");
		insert.setString(1, value);
		insert.executeUpdate();
		conn.xa_end(xid, XAResource.TMSUCCESS);
		return conn;
	}

	private int rows() throws SQLException {
		try (Connection other = connect("")) {
			PreparedStatement query = other.prepareStatement("select * from t_xa where s = ?");
			query.setString(1, value);
			// This gives 1 if at least one matching row exists, else 0, rather than a count.
			return query.executeQuery().next() ? 1 : 0;
		}
	}

	private boolean recovered(DTXConnection conn) throws SQLException {
		// The start and end flags together ask for the whole recovery list in one call, and
		// contains compares entries with XID.equals.
		return Arrays.asList(conn.xa_recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)).contains(xid);
	}

	@Test
	public void twoPhaseCommitAfterPrepare() throws Exception {
		try (DTXConnection conn = insertInXa()) {
			assertEquals(0, conn.xa_prepare(xid));
			assertTrue(recovered(conn));
			assertEquals(0, conn.xa_commit(xid, true));
			assertEquals(1, rows());
		}
	}

	@Test
	public void onePhaseCommitWithoutPrepare() throws Exception {
		try (DTXConnection conn = insertInXa()) {
			assertEquals(0, conn.xa_commit(xid, false));
			assertEquals(1, rows());
		}
	}

	@Test
	public void rollbackOfPreparedLeavesNoRow() throws Exception {
		try (DTXConnection conn = insertInXa()) {
			conn.xa_prepare(xid);
			assertEquals(0, conn.xa_rollback(xid));
			assertEquals(0, rows());
			assertFalse(recovered(conn));
		}
	}

	@Test
	public void sessionErrorsAndClose() throws Exception {
		try (DTXConnection conn = (DTXConnection) connect("")) {
			conn.xa_open(0);
			// Opening XA a second time must fail with -5, which is the value of
			// XAException.XAER_INVAL.
			assertEquals(-5, assertThrows(DTXException.class, () -> conn.xa_open(0)).getErrorCode());
			conn.xa_SetTransactionTimeout(30);
			assertEquals(30, conn.xa_GetTransactionTimeout());
			DTXException ex = assertThrows(DTXException.class, () -> conn.xa_forget(xid));
			// No branch was ever started under xid, so forget must report it as unknown.
			assertEquals(XAException.XAER_NOTA, ex.getErrorCode());
			assertEquals(0, conn.xa_close(0));
			// A second close is expected to succeed just like the first.
			assertEquals(0, conn.xa_close(0));
		}
	}
}

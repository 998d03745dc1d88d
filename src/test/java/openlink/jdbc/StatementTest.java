/*
 * Runs statements, prepared and callable statements, scrolling and metadata through the agent and
 * checks the values that come back, including SQL errors.
 */
package openlink.jdbc;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

public class StatementTest extends AgentTest {

	@Test
	public void statementRunsUpdatesAndQueries() throws Exception {
		try (Connection conn = connect("")) {
			Statement stmt = conn.createStatement();
			// getConnection answers the OPLConnection, not its dbcp2 wrapper, so the very same
			// object comes back.
			assertSame(conn, stmt.getConnection());
			stmt.executeUpdate("drop table if exists t_st");
			// DDL reports 0 rows; the multi-row insert then reports 2.
			assertEquals(0, stmt.executeUpdate("create table t_st (i int, s varchar(9), n numeric(5,2), d date)"));
			assertEquals(2, stmt.executeUpdate("insert into t_st values (1, 'a', 1.5, '2026-01-02'), (2, null, null, null)"));
			ResultSet rs = stmt.executeQuery("select * from t_st order by i");
			assertTrue(rs.next());
			// numeric(5,2) keeps two decimals, and BigDecimal.equals compares scale, so 1.5 must
			// be expected as 1.50.
			assertEquals(new BigDecimal("1.50"), rs.getBigDecimal(3));
			assertEquals(Date.valueOf("2026-01-02"), rs.getDate(4));
			assertTrue(rs.next());
			assertNull(rs.getBigDecimal(3));
			assertFalse(rs.next());
			// execute answers true for a result set and false for an update, whose count is then
			// 2.
			assertTrue(stmt.execute("select i from t_st"));
			assertTrue(stmt.getResultSet().next());
			assertFalse(stmt.execute("delete from t_st"));
			assertEquals(2, stmt.getUpdateCount());
			SQLException ex = assertThrows(SQLException.class, () -> stmt.executeQuery("select * from no_table"));
			// The SQLState comes unchanged from the database through the agent's error.
			assertEquals("42P01", ex.getSQLState());
			assertTrue(ex.getMessage().contains("no_table"));
			stmt.close();
			assertTrue(stmt.isClosed());
		}
	}

	@Test
	public void preparedStatementTakesParameters() throws Exception {
		try (Connection conn = connect("")) {
			conn.createStatement().executeUpdate("drop table if exists t_ps; create table t_ps (i int, s text, n numeric, d date)");
			PreparedStatement insert = conn.prepareStatement("insert into t_ps values (?, ?, ?, ?)");
			insert.setInt(1, 1);
			insert.setString(2, "s1");
			insert.setBigDecimal(3, new BigDecimal("1.5"));
			insert.setDate(4, Date.valueOf("2026-01-02"));
			insert.executeUpdate();
			insert.setInt(1, 2);
			// Parameters 2 and 3 keep their earlier values, so both rows have s1 and n 1.5, and
			// the query finds s1 whichever row comes first.
			insert.setNull(4, Types.DATE);
			insert.executeUpdate();
			PreparedStatement query = conn.prepareStatement("select s, d from t_ps where n = ?");
			query.setBigDecimal(1, new BigDecimal("1.5"));
			ResultSet rs = query.executeQuery();
			assertTrue(rs.next());
			assertEquals("s1", rs.getString(1));
		}
	}

	@Test
	public void callableStatementAnswersOutParameters() throws Exception {
		try (Connection conn = connect("")) {
			// Escape syntax with a return value: parameter 1 is the out slot and parameter 2 the
			// input.
			CallableStatement upper = conn.prepareCall("{? = call upper(?)}");
			upper.registerOutParameter(1, Types.VARCHAR);
			upper.setString(2, "abc");
			upper.execute();
			assertEquals("ABC", upper.getString(1));
			conn.createStatement().execute("create or replace function f_out(a int, out b int) as 'select a * 2' language sql");
			CallableStatement twice = conn.prepareCall("{call f_out(?, ?)}");
			twice.setInt(1, 21);
			twice.registerOutParameter(2, Types.INTEGER);
			twice.execute();
			// The SQL function doubles its input: 21 * 2 = 42.
			assertEquals(42, twice.getInt(2));
		}
	}

	@Test
	public void scrollableResultMovesBothWays() throws Exception {
		try (Connection conn = connect("")) {
			ResultSet rs = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
					.executeQuery("select generate_series(1, 5)");
			assertTrue(rs.absolute(4));
			// absolute(4) lands on the fourth value, and previous moves back to 3.
			assertTrue(rs.previous());
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	public void metaDataDescribesTheDatabase() throws Exception {
		try (Connection conn = connect("")) {
			conn.createStatement().executeUpdate("drop table if exists t_md; create table t_md (a int, b text)");
			DatabaseMetaData md = conn.getMetaData();
			// The URL is the one given to the driver; connect with an empty option string used URL
			// unchanged.
			assertEquals(URL, md.getURL());
			assertSame(conn, md.getConnection());
			assertEquals("PostgreSQL", md.getDatabaseProductName());
			assertTrue(md.getTables(null, "public", "t_md", null).next());
			ResultSet columns = md.getColumns(null, "public", "t_md", null);
			// Columns come in table order, so the second next reaches b.
			assertTrue(columns.next() && columns.next());
			assertEquals("b", columns.getString("COLUMN_NAME"));
		}
	}

	@Test
	public void fetchBufferSizeOptionSetsFetchSize() throws Exception {
		try (Connection conn = connect("/FBS=50")) {
			// The FBS=50 pair is expected to reach every new statement as fetch size 50, which
			// OPLRemote.opened applies when the connection's fetch buffer size is not negative.
			assertEquals(50, conn.createStatement().getFetchSize());
		}
	}
}

/*
 * Base class of the tests: class loading starts an agent on a port the system picks and builds the
 * URL from that port, so every subclass connects through DriverManager to that agent.
 */
package openlink.jdbc;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import agent.Agent;

/**
 * Starts the agent stand-in on a free port; the tests reach it through DriverManager.
 */
public abstract class AgentTest {

	static final String URL;

	static {
		try {
			ServerSocket server = new ServerSocket(0);
			Thread agent = new Thread(() -> {
				try {
					Agent.serve(server);
				}
				catch (IOException ex) {
				}
			});
			// Daemon, so the serving thread never keeps the JVM alive after the tests end.
			agent.setDaemon(true);
			agent.start();
			URL = "jdbc:openlink://localhost:" + server.getLocalPort() + "/UID=postgres/PWD=postgres";
		}
		catch (IOException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * options is appended as is, e.g. "/FBS=50".
	 */
	static Connection connect(String options) throws SQLException {
		return DriverManager.getConnection(URL + options);
	}

	static int count(Connection conn, String table) throws SQLException {
		var rs = conn.createStatement().executeQuery("select count(*) from " + table);
		rs.next();
		return rs.getInt(1);
	}
}

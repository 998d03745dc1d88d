/*
 * Runs agent calls and turns their failures into SQLExceptions, and parses boolean option values;
 * every get and set helper goes through call.
 */
package openlink.jdbc;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Option values and the agent's connection information.
 */
public class OPLUtility {

	public static boolean convString2Boolean(String value) {
		// Trimmed and case-insensitive: " Yes " and "ON" give true, while null or "2" give false.
		return value != null && value.trim().matches("(?i)1|true|yes|on");
	}

	public static int getIntegerInfo(Api server, int hConn, int infoType) throws SQLException {
		return (Integer) call(server, hConn, () -> server.getinfo(hConn, infoType));
	}

	public static String getStringInfo(Api server, int hConn, int infoType) throws SQLException {
		return (String) call(server, hConn, () -> server.getinfo(hConn, infoType));
	}

	public static void setIntegerInfo(Api server, int hConn, int infoType, int value) throws SQLException {
		call(server, hConn, () -> {
			server.setinfo(hConn, infoType, value);
			return null;
		});
	}

	public static void setStringInfo(Api server, int hConn, int infoType, String value) throws SQLException {
		call(server, hConn, () -> {
			server.setinfo(hConn, infoType, value);
			return null;
		});
	}

	/**
	 * Runs an agent call; an agent error becomes its SQLException, any other failure one of
	 * SQLState HY000.
	 */
	static Object call(Api server, int hConn, Callable<Object> agentCall) throws SQLException {
		try {
			return agentCall.call();
		}
		catch (DRVException ex) {
			// Agent errors keep their own SQLState and vendor code.
			throw OPLMessage.makeException(server, hConn, 0, ex);
		}
		catch (Exception ex) {
			// Anything else, such as an IOException from a broken socket, is wrapped with its text
			// and SQLState HY000.
			throw new SQLException("[OpenLink][OPLJDBC]Error :" + ex.toString(), "HY000");
		}
	}
}

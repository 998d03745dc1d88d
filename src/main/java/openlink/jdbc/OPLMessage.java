/*
 * Builds the driver's SQLExceptions, either from a message number or from an agent error.
 */
package openlink.jdbc;

import java.sql.SQLException;

/**
 * Makes the driver's SQLExceptions: its numbered messages and the agent's errors.
 */
public class OPLMessage {

	private static final String PREFIX = "[OpenLink][OPLJDBC]";

	public static SQLException makeException(int msgNo) {
		// Known numbers get their own text and SQLState, with the number as vendor code; any
		// other, e.g. 7, becomes "Error 7" with HY000.
		switch (msgNo) {
		case 3:
			return new SQLException(PREFIX + "Connection is closed", "08003", msgNo);
		case 53:
			return new SQLException(PREFIX + "The agent gave no translation", "HY000", msgNo);
		case 72:
			return new SQLException(PREFIX + "The server does not support Unicode", "HYC00", msgNo);
		case 88:
			return new SQLException(PREFIX + "The server does not support XA", "HYC00", msgNo);
		default:
			return new SQLException(PREFIX + "Error " + msgNo, "HY000", msgNo);
		}
	}

	public static SQLException makeException(Api server, int hConn, int msgNo) {
		return makeException(msgNo);
	}

	public static SQLException makeException(Api server, int hConn, int msgNo, DRVException ex) {
		// Message, SQLState and vendor code all come from the agent's error, which stays as the
		// cause.
		return new SQLException(PREFIX + ex.getMessage(), ex.sqlState, ex.vendorCode, ex);
	}
}

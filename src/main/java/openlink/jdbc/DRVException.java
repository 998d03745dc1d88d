package openlink.jdbc;

/**
 * An error that the agent reports: its message, SQLState and vendor code.
 */
public class DRVException extends Exception {

	public final String sqlState;
	public final int vendorCode;

	public DRVException(String message, String sqlState, int vendorCode) {
		super(message);
		this.sqlState = sqlState;
		this.vendorCode = vendorCode;
	}
}

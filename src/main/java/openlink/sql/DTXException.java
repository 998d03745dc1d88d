package openlink.sql;

import java.sql.SQLException;

/**
 * A failed distributed transaction call; its error code is the XA code.
 */
public class DTXException extends SQLException {

	public DTXException(int xaCode) {
		super("[OpenLink][OPLJDBC]XA error " + xaCode, "HY000", xaCode);
	}
}

/*
 * Extends Connection with the XA calls that move a transaction branch, named by an XID, through
 * its life, plus recovery and a transaction timeout; a failure can be raised as DTXException,
 * whose error code is the XA code.
 */
package openlink.sql;

import java.sql.Connection;
import java.sql.SQLException;

import openlink.jdbc.XID;

/**
 * A connection that takes part in XA distributed transactions.
 */
public interface DTXConnection extends Connection {

	int xa_open(int flags) throws DTXException, SQLException;

	int xa_close(int flags) throws DTXException, SQLException;

	int xa_start(XID xId, int flags) throws DTXException, SQLException;

	int xa_end(XID xId, int flags) throws DTXException, SQLException;

	int xa_prepare(XID xId) throws DTXException, SQLException;

	int xa_commit(XID xId, boolean twoPc) throws DTXException, SQLException;

	int xa_rollback(XID xId) throws DTXException, SQLException;

	XID[] xa_recover(int flags) throws DTXException, SQLException;

	int xa_forget(XID xId) throws DTXException, SQLException;

	int xa_GetTransactionTimeout() throws DTXException, SQLException;

	boolean xa_SetTransactionTimeout(int seconds) throws DTXException, SQLException;
}

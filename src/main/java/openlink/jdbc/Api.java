package openlink.jdbc;

import java.io.IOException;
import java.util.Properties;

import openlink.sql.AppEventListener;

/**
 * The calls of the agent server. An agent error is thrown as a DRVException.
 */
public interface Api {

	/** Opens a session with the options; answers the session's handle, then the connection's. */
	int[] connect(Properties options, String charSet, boolean hasUnicode) throws DRVException, IOException;

	void disconnect(int hMap) throws DRVException, IOException;

	Object getinfo(int handle, int infoType) throws DRVException, IOException;

	void setinfo(int handle, int infoType, Object value) throws DRVException, IOException;

	/** Calls a java.sql method on the agent's object with that handle. */
	Object invoke(int handle, String method, Class<?>[] types, Object[] args) throws DRVException, IOException;

	String dbsv_nativesql(int hConn, String sql) throws DRVException, IOException;

	void dbsv_commit(int hConn) throws DRVException, IOException;

	void dbsv_rollback(int hConn) throws DRVException, IOException;

	void dbsv_endcursor(int hStmt) throws DRVException, IOException;

	int dbsv_xaopen(int hConn, int rmCount, String xaInfo, int rmId, int flags) throws DRVException, IOException;

	int dbsv_xaclose(int hConn, String xaInfo, int rmId, int flags) throws DRVException, IOException;

	int dbsv_xastart(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException;

	int dbsv_xaend(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException;

	int dbsv_xaprepare(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException;

	int dbsv_xacommit(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException;

	int dbsv_xarollback(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException;

	int dbsv_xaforget(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException;

	Xarcvrres dbsv_xarecover(int hConn, int count, int rmId, int flags) throws DRVException, IOException;

	/** Tells the API its connection, and whether the server sends events to it. */
	void setConnection(OPLConnection conn, boolean hasEvents);

	void addAppEventListener(AppEventListener listener);

	void removeAppEventListener(AppEventListener listener);
}

/*
 * Carries each Api call over one socket of Java object streams: a method names a procedure and
 * passes its arguments to call, which writes one request, waits for the reply, hands any events in
 * it to the listeners, then throws the agent's error or answers the result. setConnection supplies
 * the connection that listeners see and turns event reading on.
 */
package openlink.jdbc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import openlink.sql.AppEventListener;

/**
 * The agent calls over one TCP socket. A call sends the procedure's name and its arguments as
 * serialized objects; the reply holds the result, the agent's error and the events waiting for
 * the connection, as name and text pairs.
 */
public class RPCApi implements Api {

	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;
	/**
	 * Copy-on-write, so listeners can be added or removed from other threads, or by a listener,
	 * while an event is being delivered.
	 */
	private final List<AppEventListener> listeners = new CopyOnWriteArrayList<>();
	private OPLConnection conn;
	private boolean hasEvents;

	public RPCApi(String host, int port) throws IOException {
		socket = new Socket(host, port);
		// Output is made and flushed before input because the ObjectInputStream constructor blocks
		// until the peer's header arrives; if both ends made input first, each would wait on the
		// other.
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
	}

	/**
	 * Synchronized so that threads sharing the connection cannot interleave requests or take each
	 * other's replies on the one socket.
	 */
	private synchronized Object call(String procedure, Object... args) throws DRVException, IOException {
		out.writeObject(new Object[] {procedure, args});
		// reset makes the stream forget objects already sent, so an argument sent again, even
		// changed, is written in full rather than as a reference to its earlier copy.
		out.reset();
		out.flush();
		Object[] reply;
		try {
			reply = (Object[]) in.readObject();
		}
		catch (ClassNotFoundException ex) {
			throw new IOException(ex);
		}
		// The reply slots are the result, a DRVException or null, and the events as name and text
		// pairs; events reach each listener, in the order added, before any error is thrown, and
		// they are not read while hasEvents is false.
		if (hasEvents)
			for (String[] event : (String[][]) reply[2])
				for (AppEventListener listener : listeners)
					listener.appEvent(conn, event[0], event[1]);
		if (reply[1] != null)
			throw (DRVException) reply[1];
		return reply[0];
	}

	public int[] connect(Properties options, String charSet, boolean hasUnicode) throws DRVException, IOException {
		return (int[]) call("connect", options, charSet, hasUnicode);
	}

	public void disconnect(int hMap) throws DRVException, IOException {
		try {
			call("disconnect", hMap);
		}
		finally {
			// The socket closes even when the agent reports an error or the reply cannot be read.
			socket.close();
		}
	}

	public Object getinfo(int handle, int infoType) throws DRVException, IOException {
		return call("getinfo", handle, infoType);
	}

	public void setinfo(int handle, int infoType, Object value) throws DRVException, IOException {
		call("setinfo", handle, infoType, value);
	}

	public Object invoke(int handle, String method, Class<?>[] types, Object[] args) throws DRVException, IOException {
		return call("invoke", handle, method, types, args);
	}

	public String dbsv_nativesql(int hConn, String sql) throws DRVException, IOException {
		return (String) call("nativesql", hConn, sql);
	}

	public void dbsv_commit(int hConn) throws DRVException, IOException {
		call("commit", hConn);
	}

	public void dbsv_rollback(int hConn) throws DRVException, IOException {
		call("rollback", hConn);
	}

	public void dbsv_endcursor(int hStmt) throws DRVException, IOException {
		call("endcursor", hStmt);
	}

	public int dbsv_xaopen(int hConn, int rmCount, String xaInfo, int rmId, int flags) throws DRVException, IOException {
		return (Integer) call("xaopen", hConn, rmCount, xaInfo, rmId, flags);
	}

	public int dbsv_xaclose(int hConn, String xaInfo, int rmId, int flags) throws DRVException, IOException {
		return (Integer) call("xaclose", hConn, xaInfo, rmId, flags);
	}

	public int dbsv_xastart(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException {
		return (Integer) call("xastart", hConn, xId, rmId, flags);
	}

	public int dbsv_xaend(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException {
		return (Integer) call("xaend", hConn, xId, rmId, flags);
	}

	public int dbsv_xaprepare(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException {
		return (Integer) call("xaprepare", hConn, xId, rmId, flags);
	}

	public int dbsv_xacommit(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException {
		return (Integer) call("xacommit", hConn, xId, rmId, flags);
	}

	public int dbsv_xarollback(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException {
		return (Integer) call("xarollback", hConn, xId, rmId, flags);
	}

	public int dbsv_xaforget(int hConn, XID xId, int rmId, int flags) throws DRVException, IOException {
		return (Integer) call("xaforget", hConn, xId, rmId, flags);
	}

	public Xarcvrres dbsv_xarecover(int hConn, int count, int rmId, int flags) throws DRVException, IOException {
		return (Xarcvrres) call("xarecover", hConn, count, rmId, flags);
	}

	public void setConnection(OPLConnection conn, boolean hasEvents) {
		this.conn = conn;
		this.hasEvents = hasEvents;
	}

	public void addAppEventListener(AppEventListener listener) {
		listeners.add(listener);
	}

	public void removeAppEventListener(AppEventListener listener) {
		listeners.remove(listener);
	}
}

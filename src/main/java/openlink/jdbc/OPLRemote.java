package openlink.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingStatement;

/**
 * The delegate of the driver's statements and metadata: each call of its java.sql interface
 * goes to the agent's object with the same handle. A handle that the agent answers for an
 * interface becomes a delegate of that interface in turn.
 */
class OPLRemote implements InvocationHandler {

	private final Api server;
	private final int handle;

	private OPLRemote(Api server, int handle) {
		this.server = server;
		this.handle = handle;
	}

	static <T> T of(Class<T> type, Api server, int handle) {
		return type.cast(Proxy.newProxyInstance(OPLRemote.class.getClassLoader(), new Class<?>[] {type},
				new OPLRemote(server, handle)));
	}

	/**
	 * Registers a new statement's handle to end its cursor when the connection closes, if asked,
	 * and gives it the connection's fetch buffer size; answers the handle.
	 */
	static int opened(OPLConnection conn, DelegatingStatement stmt, boolean closeWithConnection)
			throws SQLException {
		int hStmt = ((OPLRemote) Proxy.getInvocationHandler(stmt.getDelegate())).handle;
		if (closeWithConnection)
			conn.addHStmtToClose(hStmt);
		if (conn.fetchBufferSize >= 0)
			stmt.setFetchSize(conn.fetchBufferSize);
		return hStmt;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class)
			return method.invoke(this, args);
		Object ret = OPLUtility.call(server, handle,
				() -> server.invoke(handle, method.getName(), method.getParameterTypes(), args));
		if (ret instanceof Integer && method.getReturnType().isInterface())
			return of(method.getReturnType(), server, (Integer) ret);
		return ret;
	}
}

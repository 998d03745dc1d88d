/*
 * Stand-in for the agent server, which cannot be had. It takes the driver's calls over TCP,
 * one thread for each client socket, and runs them on PostgreSQL through a PGXADataSource
 * (URL: system property agent.url, default jdbc:postgresql://localhost:5432/postgres).
 * Run: agent.Agent PORT.
 */
package agent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.sql.XAConnection;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import openlink.jdbc.DRVException;
import openlink.jdbc.XID;
import openlink.jdbc.Xarcvrres;
import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.postgresql.xa.PGXADataSource;

public class Agent implements Runnable {

	/** The interfaces whose methods invoke calls, most specific first. */
	private static final Class<?>[] INTERFACES = {CallableStatement.class, PreparedStatement.class,
			Statement.class, DatabaseMetaData.class, Connection.class};

	private final Socket socket;
	private final Map<Integer, Object> handles = new HashMap<>();
	private final Map<Integer, Object> infos = new HashMap<>();
	private XAConnection xa;
	private Connection conn;

	public Agent(Socket socket) {
		this.socket = socket;
	}

	public static void main(String[] args) throws IOException {
		serve(new ServerSocket(Integer.parseInt(args[0])));
	}

	public static void serve(ServerSocket server) throws IOException {
		while (true)
			new Thread(new Agent(server.accept())).start();
	}

	public void run() {
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			for (String procedure = null; !"disconnect".equals(procedure);) {
				Object[] request = (Object[]) in.readObject();
				procedure = (String) request[0];
				Object result = null;
				Throwable error = null;
				try {
					result = call(procedure, (Object[]) request[1]);
				}
				catch (InvocationTargetException ex) {
					error = ex.getCause();
				}
				catch (Exception ex) {
					error = ex;
				}
				out.writeObject(new Object[] {result, error == null ? null : error instanceof SQLException
						? new DRVException(error.getMessage(), ((SQLException) error).getSQLState(),
								((SQLException) error).getErrorCode())
						: new DRVException(error.toString(), "HY000", 0), events()});
				out.reset();
				out.flush();
			}
		}
		catch (Exception ex) {
			// the client has gone
		}
		finally {
			try {
				if (xa != null)
					xa.close();
			}
			catch (SQLException ex) {
			}
		}
	}

	private Object call(String procedure, Object[] args) throws Exception {
		switch (procedure) {
		case "connect":
			PGXADataSource source = new PGXADataSource();
			source.setUrl(System.getProperty("agent.url", "jdbc:postgresql://localhost:5432/postgres"));
			source.setReadOnlyMode("always");
			Properties options = (Properties) args[0];
			xa = source.getXAConnection(options.getProperty("UID"), options.getProperty("PWD"));
			conn = xa.getConnection();
			return new int[] {keep(xa), keep(conn)};
		case "disconnect":
			xa.close();
			return null;
		case "getinfo":
			return getinfo((Integer) args[1]);
		case "setinfo":
			setinfo((Integer) args[1], args[2]);
			return null;
		case "commit":
			conn.commit();
			return null;
		case "rollback":
			conn.rollback();
			return null;
		case "nativesql":
			return conn.nativeSQL((String) args[1]);
		case "endcursor":
			ResultSet rs = ((Statement) handles.get(args[0])).getResultSet();
			if (rs != null)
				rs.close();
			return null;
		case "invoke":
			return invoke(handles.get(args[0]), (String) args[1], (Class<?>[]) args[2], (Object[]) args[3]);
		default:
			return xaCall(procedure, args);
		}
	}

	private int keep(Object object) {
		handles.put(handles.size() + 1, object);
		return handles.size();
	}

	/** The cursor commit behaviour: 2 when cursors are held over a commit, else 1 (closed). */
	private int cursorCommitBehavior() throws SQLException {
		return conn.getMetaData().getResultSetHoldability() == ResultSet.HOLD_CURSORS_OVER_COMMIT ? 2 : 1;
	}

	private static char flag(boolean value) {
		return value ? '1' : '0';
	}

	private Object getinfo(int infoType) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		switch (infoType) {
		case 553713680:
			return "001.005 " + flag(md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE)) + "00"
					+ flag(md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE)) + "0"
					+ flag(md.supportsBatchUpdates()) + cursorCommitBehavior() + flag(md.supportsSavepoints())
					+ flag(md.supportsNamedParameters()) + "011";
		case 570687511:
			return cursorCommitBehavior();
		case 570490899:
			return 1;
		case 570621952:
			return conn.getAutoCommit() ? 1 : 0;
		case 570621953:
			return conn.isReadOnly() ? 1 : 0;
		case 570622060:
			return conn.getTransactionIsolation();
		case 553713677:
			return conn.getCatalog();
		default:
			return infos.get(infoType);
		}
	}

	private void setinfo(int infoType, Object value) throws SQLException {
		switch (infoType) {
		case 570621952:
			conn.setAutoCommit(value.equals(1));
			break;
		case 570621953:
			conn.setReadOnly(value.equals(1));
			break;
		case 570622060:
			conn.setTransactionIsolation((Integer) value);
			break;
		case 553844845:
			conn.setCatalog((String) value);
			break;
		default:
			infos.put(infoType, value);
		}
	}

	/**
	 * Calls a java.sql method on a kept object; a statement or metadata that comes back is kept
	 * under a new handle, a result set comes back as a CachedRowSet.
	 */
	private Object invoke(Object target, String name, Class<?>[] types, Object[] args) throws Exception {
		Method method = null;
		for (Class<?> type : INTERFACES)
			if (method == null && type.isInstance(target))
				method = type.getMethod(name, types);
		Object ret = method.invoke(target, args);
		if (ret instanceof ResultSet) {
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.populate((ResultSet) ret);
			return rows;
		}
		return ret instanceof Statement || ret instanceof DatabaseMetaData ? keep(ret) : ret;
	}

	/** The XA calls: they answer 0, XA_RDONLY, or the XAException's error code. */
	private Object xaCall(String procedure, Object[] args) throws SQLException {
		XAResource resource = xa.getXAResource();
		int flags = (Integer) args[args.length - 1];
		try {
			switch (procedure) {
			case "xastart":
				resource.start((Xid) args[1], flags);
				break;
			case "xaend":
				resource.end((Xid) args[1], flags);
				break;
			case "xaprepare":
				return resource.prepare((Xid) args[1]);
			case "xacommit":
				resource.commit((Xid) args[1], (flags & XAResource.TMONEPHASE) != 0);
				break;
			case "xarollback":
				resource.rollback((Xid) args[1]);
				break;
			case "xaforget":
				resource.forget((Xid) args[1]);
				break;
			case "xarecover":
				Xid[] found = resource.recover(flags);
				XID[] xIds = new XID[found.length];
				for (int i = 0; i < found.length; i++)
					xIds[i] = new XID(found[i].getFormatId(), found[i].getGlobalTransactionId(),
							found[i].getBranchQualifier());
				return new Xarcvrres(0, xIds);
			}
			return 0;
		}
		catch (XAException ex) {
			return procedure.equals("xarecover") ? new Xarcvrres(ex.errorCode, null) : ex.errorCode;
		}
	}

	/** The notifications (LISTEN / NOTIFY) waiting for the connection, as name and text pairs. */
	private String[][] events() throws SQLException {
		PGNotification[] found = conn == null || conn.isClosed() ? null
				: conn.unwrap(PGConnection.class).getNotifications();
		String[][] events = new String[found == null ? 0 : found.length][];
		for (int i = 0; i < events.length; i++)
			events[i] = new String[] {found[i].getName(), found[i].getParameter()};
		return events;
	}
}

package openlink.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens and ends a connection's session with the agent.
 */
public class OPLClientConn {

	/** The agent's handle for the session that connectAgent opened last. */
	public static int hmap;

	public int hConn;
	public Api agent;

	public static OPLClientConn connectAgent(String host, int port, Properties options, String charSet,
			boolean hasUnicode) throws SQLException, IOException {
		OPLClientConn cltConn = new OPLClientConn();
		Api agent = new RPCApi(host, port);
		int[] handles = (int[]) OPLUtility.call(agent, 0, () -> agent.connect(options, charSet, hasUnicode));
		hmap = handles[0];
		cltConn.hConn = handles[1];
		cltConn.agent = agent;
		return cltConn;
	}

	/** Ends the session and closes the socket to the agent. */
	public static void disconnectAgent(Api server, int hMap) throws SQLException {
		OPLUtility.call(server, hMap, () -> {
			server.disconnect(hMap);
			return null;
		});
	}
}

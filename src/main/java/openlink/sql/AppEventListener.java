package openlink.sql;

import java.sql.Connection;

/**
 * Receives the application events that the server sends to a connection.
 */
public interface AppEventListener {

	void appEvent(Connection conn, String name, String text);
}

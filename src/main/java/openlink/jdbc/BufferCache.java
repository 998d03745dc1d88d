package openlink.jdbc;

/**
 * Counts the open connections that share the driver's buffers.
 */
public class BufferCache {

	private static int connections;

	public static synchronized void incConnection() {
		connections++;
	}

	public static synchronized void decConnection() {
		connections--;
	}
}

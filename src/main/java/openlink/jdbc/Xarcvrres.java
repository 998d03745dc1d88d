package openlink.jdbc;

import java.io.Serializable;

/**
 * The agent's answer to an XA recover: its return code and the transactions it found.
 */
public class Xarcvrres implements Serializable {

	public int xarc;
	public XID[] xIds;

	public Xarcvrres(int xarc, XID[] xIds) {
		this.xarc = xarc;
		this.xIds = xIds;
	}
}

/*
 * Holds an XA transaction branch id as format id, global id and branch qualifier, and is
 * Serializable so it can pass through the agent's object stream.
 */
package openlink.jdbc;

import java.io.Serializable;
import java.util.Arrays;
import javax.transaction.xa.Xid;

/**
 * The identifier of a distributed transaction branch.
 */
public class XID implements Xid, Serializable {

	private final int formatId;
	private final byte[] gtrid;
	private final byte[] bqual;

	public XID(int formatId, byte[] gtrid, byte[] bqual) {
		this.formatId = formatId;
		this.gtrid = gtrid;
		this.bqual = bqual;
	}

	public int getFormatId() {
		return formatId;
	}

	public byte[] getGlobalTransactionId() {
		return gtrid;
	}

	public byte[] getBranchQualifier() {
		return bqual;
	}

	public boolean equals(Object other) {
		return other instanceof Xid && ((Xid) other).getFormatId() == formatId
				&& Arrays.equals(((Xid) other).getGlobalTransactionId(), gtrid)
				&& Arrays.equals(((Xid) other).getBranchQualifier(), bqual);
	}

	public int hashCode() {
		// Only the global id is hashed; equal XIDs have equal global ids, so equal objects still
		// hash alike.
		return Arrays.hashCode(gtrid);
	}
}

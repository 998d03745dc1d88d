/*
 * Opens a session with a remote agent through OPLClientConn and serves it as a JDBC Connection:
 * statement factories, autocommit, isolation, catalog, metadata and XA calls all forward to the
 * Api object `server` with the agent handle hConn. The constructor connects, then fills the cn_
 * capability flags either from one fixed-format status string or, when that is missing or short,
 * from separate integer queries, and applies the option-driven modes. A nonzero hConn marks the
 * connection as open; close() ends registered statement cursors, disconnects through hMap and
 * zeroes hConn, after which check_conn() rejects further calls. The xa_ methods require the XA
 * flag; xa_open picks the rmId that the later XA calls send and sets inDTX, which xa_close clears.
 */
package openlink.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import javax.transaction.xa.XAResource;

import openlink.sql.AppEventListener;
import openlink.sql.DTXConnection;
import openlink.sql.DTXException;

/**
* This is the Connection class, that implements the JDBC Connection
* interface.
*/
public class OPLConnection implements DTXConnection {


	private Driver drv;
	/**
	 * Built on the first getMetaData() call and then reused for the life of the connection.
	 */
	private DatabaseMetaData meta;

	/**
	 * Agent interface returned by OPLClientConn.connectAgent; every server call and the final
	 * disconnect go through it.
	 */
	private Api server;
	/** 
	* The map handle of this connection, used when disconnecting the agent.
	*/
	private int hMap;

	/** 
	*  The url which was used to establish this connection  
	*/
	private String url;

	/** 
	    The hostname or IP address of the server, if known.
	    */
	private String hostname;
	
	/** 
	    The options passed in to openConnection()
	    */
	private Properties connOptions;
	
  /** 
	    txn_isolation
	    -1 - Uninitialized
	    0 - Map to AutoCommit instead of isolation for client/proxy driver
		*/
	private int txn_isolation = -1;

	// Variables to support XA-Based Distributed Transactions
	private int rmId;


	/**
	 * A Boolean stating if the connection is used within a distributed transaction.
	 * False by default.  Set to true when xa_open is
	 * called, and set back to false when xa_close is called.
	 */
	private boolean inDTX = false;


	/**
          * Distributed Transaction Timeout value
	 */
	private int dtxTimeout;

    /* The agent handle for this connection */
    protected int hConn;
    /**
     * Statement handles whose cursors are ended when the connection closes
     */
	private Hashtable stmtsToClose;
    
    /**
     * Taken from the CHARSET option, but replaced by "UTF8" whenever the UNICODE option is true.
     */
    protected String charSet; // null == US-ASCII, or "UTF8" or specific 
                              // character set
    protected int fetchBufferSize;

    /*
       Server capability flags, read once when the connection is opened and
       cached here to avoid a roundtrip to the server for each check.
    */
    protected boolean cn_hasScrlCurs;
    protected boolean cn_hasJCalls;
    protected boolean cn_hasExecute2;
    protected boolean cn_hasDynMixCurs;
    /**
     * Held as an int rather than a boolean: 1 when the server reports support, otherwise left at
     * 0.
     */
    protected int     cn_hasParamOp;

    protected boolean cn_hasUnicode;
    protected boolean cn_hasJBatchCall;
    /**
     * Stays -1 until it is read from the status string or queried after it; getHoldability()
     * treats the value 2 as cursors surviving commit.
     */
    protected int     cn_crsCommitBehavior;
    protected boolean cn_hasSavepoints;
    protected boolean cn_spOutDeferFetch;
    protected boolean cn_hasNamedParams;
    protected boolean cn_hasXA;
    protected boolean cn_hasEvents;

    /**
     * close() returns at once when hConn is already 0, so an earlier explicit close does not
     * disconnect twice, but decConnection runs here regardless to balance incConnection in the
     * constructor.
     */
    public synchronized void finalize() throws Throwable {
	close();
	BufferCache.decConnection();
    }

    /**
     * Registers a statement handle whose cursor is ended when this
     * connection is closed.
     */

    protected void addHStmtToClose(int hStmt) {
	// The boxed handle is both key and value, so the table works as a set and registering the same
	// handle twice keeps one entry; any exception is swallowed so registration never fails the
	// caller.
	try {
	    Integer iStmt =  new Integer(hStmt);
	    stmtsToClose.put(iStmt, iStmt);
	} catch(Exception ex) {
	}    	
    }


    protected void removeHStmtFromClose(int hStmt) {
	try {
	    // The int is autoboxed to an Integer equal to the key stored by addHStmtToClose; removing
	    // a handle that was never registered changes nothing.
	    stmtsToClose.remove(hStmt);
	}
	catch(Exception ex)
	    {
	    }    	
	
    }

    /** Constructor for a new JDBC Connection 
     *
     *  object.  Establishes the underlying
     *  connection to the Open Link listener and reads the server
     *  capabilities.
     *
     * @param host the host of the connection
     * @param port the port number of the connection
     * @param options the connection options
     * @param ur the url used for this connection
     * @exception SQLException if the connection fails
     */
    protected OPLConnection(String host, int port, Properties options,String ur)
	throws SQLException, java.io.IOException {
        String statusProp = null;
        int serverVer = 0;
        url = ur; 
        connOptions = options;
        charSet = options.getProperty("CHARSET");
        // An absent UNICODE option parses from "" to false; when true, the server must confirm
        // Unicode support further down or the connection is dropped.
        boolean hasUnicode = 
            OPLUtility.convString2Boolean(options.getProperty("UNICODE",""));
	if (hasUnicode)
        charSet = "UTF8";
        // Returns the agent handle and Api; the map handle is read afterwards from OPLClientConn's
        // static hmap and is what disconnectAgent needs.
        OPLClientConn cltConn = OPLClientConn.connectAgent(host, port,
                                             options, charSet, hasUnicode);
        hConn = cltConn.hConn;
        server = cltConn.agent;
        hostname = host;
        hMap = OPLClientConn.hmap;
	// Marks the cursor commit behaviour as unknown so that the query further down runs unless the
	// status string supplies it.
	cn_crsCommitBehavior = -1;
        try {
            // If this query fails statusProp stays null, cn_hasJCalls stays false and the flags
            // are queried one at a time instead.
            statusProp = OPLUtility.getStringInfo(server, hConn,
                                                  553713680);
            cn_hasJCalls = true;  // Inbuilt into this agent
        }
        catch(SQLException sqlEx) {}
        /*
         * Server status info is a fixed format string: a numeric version
         * in positions 0-2 and 4-6, followed by one flag character per
         * capability from position 8 on ('1' means supported).
         * Without it the flags are queried one by one.
         */
        if (statusProp != null && statusProp.length() >= 12) {
            // Characters 3 and 7 are skipped; for a string starting "001.002" the version is 1 *
            // 1000 + 2 = 1002, which unlocks the flags at positions 13 to 16.
            serverVer = Integer.parseInt(statusProp.substring(0,3)) * 1000 +
                Integer.parseInt(statusProp.substring(4,7));
            if (statusProp.charAt(8) == '1')
                cn_hasScrlCurs = true;
            if (statusProp.charAt(9) == '1')
                cn_hasExecute2 = true;
            if (statusProp.charAt(10) == '1')
                cn_hasParamOp = 1;
            if (statusProp.charAt(11) == '1')
                cn_hasDynMixCurs = true;
            // The else branch also runs for a version of 1001 or more when the string is shorter
            // than 13 characters; its query failure is ignored, leaving the flag off.
            if (serverVer >= 1001 && statusProp.length() >= 13) {
                if (statusProp.charAt(12) == '1')
                    cn_spOutDeferFetch = true;
            }              /* Older ODBC/RPC agents use different mechanism */
            else
                try {
                    if (OPLUtility.getIntegerInfo(server, hConn,
                                                  570490885) != 0)
                        cn_spOutDeferFetch = true;
                }
		catch(Exception ex) {}
            // Positions 13 to 16 are read only when the version is at least 1002 and all 17
            // characters are present.
            if (serverVer >= 1002 && statusProp.length() >= 17) {
                if (statusProp.charAt(13) == '1') {
                    // The batch-call flag is honoured only when the agent is an RPCApi; any other
                    // agent gets it forced off even when the server reports '1'.
                    if (server instanceof RPCApi) 
                        cn_hasJBatchCall = true;  // Batch Call
                    else cn_hasJBatchCall = false;  // Force Off - ODBC Agent
                }
                // One character parsed as a decimal digit; '2' here makes getHoldability() return
                // HOLD_CURSORS_OVER_COMMIT.
                cn_crsCommitBehavior =
                    Integer.parseInt(statusProp.substring(14, 15));
                if (statusProp.charAt(15) == '1')
                    cn_hasSavepoints = true;
                if (statusProp.charAt(16) == '1')
                    cn_hasNamedParams = true;
            }
            // The XA flag needs version 1004 and a 19th character; without it every xa_ method
            // throws error 88.
            if (serverVer >= 1004 && statusProp.length() >= 19)
                if (statusProp.charAt(18) == '1')
                    cn_hasXA = true;
            // Events need version 1005 and a 20th character; the flag is passed to the Api in
            // setConnection below.
            if (serverVer >= 1005 && statusProp.length() >= 20)
                if (statusProp.charAt(19) == '1')
                    cn_hasEvents = true;

        }
        else try {
            // Fallback path: a failure of the scroll-cursor or mixed-cursor query aborts the
            // connection, while the execute2 and parameter queries ignore their own failures.
            if (OPLUtility.getIntegerInfo(server, hConn,
                                          570490886) != 0)
                cn_hasScrlCurs = true;
	    try {
		if (OPLUtility.getIntegerInfo(server, hConn,
					      570490894) != 0)
		    cn_hasExecute2 = true;
	    }
	    catch(Exception ex) {}
            // Mixed cursors are asked about only when scroll cursors are supported, so without
            // them the flag stays false without a round trip.
            if (cn_hasScrlCurs &&
                OPLUtility.getIntegerInfo(server, hConn,
                                          570490888) != 0)
                cn_hasDynMixCurs = true;
	    try {
		if (OPLUtility.getIntegerInfo(server, hConn,
					      570490884) != 0)
		    cn_hasParamOp = 1;
	    }
	    catch(Exception ex) {}
        }
        catch(SQLException sqlEx) {
            // Disconnects before rethrowing so a failed constructor does not leave the agent
            // session open.
            OPLClientConn.disconnectAgent(server, this.hMap);
            throw sqlEx;
        }
        /* older servers: set the utility mode explicitly */
        if (serverVer < 1001)
            try {
                OPLUtility.setIntegerInfo(server, hConn,
                                        570490892,
                                        3);
            }
            catch(Exception ex){}
        // Skipped when the status string already supplied a non-negative value; a failed query
        // disconnects and rethrows.
        if (cn_crsCommitBehavior < 0) try {
            cn_crsCommitBehavior =
                OPLUtility.getIntegerInfo(server, hConn,
                                          570687511);
        }
        catch(SQLException sqlEx) {
            OPLClientConn.disconnectAgent(server, this.hMap);
            throw sqlEx;
        }
        String temp;
        // The short option name takes precedence; the long name is read only when DLF is absent.
        if ((temp = options.getProperty("DLF")) == null)
            temp = options.getProperty("DEFERLONGFETCH");
        /* turn on deferred BLOB mode */
        if (OPLUtility.convString2Boolean(temp))
            try {
                OPLUtility.setIntegerInfo(server, hConn,
                                        570490895, 1);
            }
            catch(Exception ex) {}
		// The server must report exactly 1 for this query; any other value raises error 72, and
		// that or a query failure disconnects before the exception leaves the constructor.
		if(hasUnicode){
			try {
			if(OPLUtility.getIntegerInfo(server, hConn,
										 570490899) !=1){
				throw OPLMessage.makeException(72);
			}
			}
			catch(SQLException sqlEx) {
				OPLClientConn.disconnectAgent(server, this.hMap);
				throw sqlEx;
			}
			cn_hasUnicode = true;
		}
        // FBS takes precedence over FETCHBUFFERSIZE; when both are absent Integer.parseInt(null)
        // throws NumberFormatException, so the size becomes -1 just as for a non-numeric value.
        try {
            temp = options.getProperty("FBS");
            if (temp == null)
                temp = options.getProperty("FETCHBUFFERSIZE");
            fetchBufferSize  = Integer.parseInt(temp);
        }
		catch(NumberFormatException nex) {
			fetchBufferSize  = -1;      // let the server decide
		}
        /* enable MASE emulation ? */
        if ((temp = options.getProperty("MASE")) == null)
            temp = options.getProperty("MULTIPLEACTIVESTMTSEMUL");
        if (OPLUtility.convString2Boolean(temp))
            try {
                OPLUtility.setIntegerInfo(server, hConn,
                                        570490902, 1);
            }
            catch(Exception ex) {}
        // Registers this connection with the Api and tells it whether the server supports events,
        // which the listener methods below rely on.
        server.setConnection(this, cn_hasEvents);
        // Paired with decConnection in finalize().
        BufferCache.incConnection();
        // The statement table is created only after every check has passed, so a constructor that
        // throws never allocates it.
        this.stmtsToClose = new Hashtable(100);
        }


	/**
	 * Listeners are kept by the Api, not by this object; this method only forwards them.
	 */
	public synchronized void addAppEventListener(AppEventListener listener)
	{
		this.server.addAppEventListener(listener);
	}

	public synchronized void removeAppEventListener(AppEventListener listener)
	{
		this.server.removeAppEventListener(listener);
	}


	/**
	 *  A factory method to create statements associated with this
	 *  connection.
	 *
	 * @return the OPLStatement
	 * @exception SQLException general SQL error.
	 */
	public synchronized Statement createStatement()
		throws SQLException {
		// Plain statements are forward-only and read-only, with holdability taken from the
		// server's cursor commit behaviour.
		check_conn();
		return new OPLStatement(server, this, this.connOptions,
								ResultSet.TYPE_FORWARD_ONLY,
								ResultSet.CONCUR_READ_ONLY,
								getHoldability(), true);
	}

	public synchronized PreparedStatement prepareStatement(String sql)
		throws SQLException {
	    check_conn();
		return new OPLPreparedStatement(server, this, sql,
										this.connOptions,
										ResultSet.TYPE_FORWARD_ONLY,
										ResultSet.CONCUR_READ_ONLY,
										getHoldability());
	}

	public synchronized CallableStatement prepareCall(String sql)
		throws SQLException {
	    check_conn();
		return new OPLCallableStatement(server, this, sql,
										this.connOptions,
										ResultSet.TYPE_FORWARD_ONLY,
										ResultSet.CONCUR_READ_ONLY,
										getHoldability());
	}

	/**
	 * Exceptions are collected and thrown after the call: DRVException is turned into a
	 * SQLException with server diagnostics, anything else is wrapped with SQLSTATE HY000, and a
	 * null translation becomes error 53.
	 */
	public synchronized String nativeSQL(String sql)
		throws SQLException {
		check_conn();
		SQLException e = null;
		String ret = null;
		try {
			ret = server.dbsv_nativesql(hConn, sql);
		}
		catch (DRVException ex) {
			e = OPLMessage.makeException(server, hConn, 0, ex);
		}
		catch (Exception ex) {
			e = new SQLException("[OpenLink][OPLJDBC]Error :" + ex.toString(),
								 "HY000");
		}
		if(e != null) throw e;
		if (ret == null)
			throw OPLMessage.makeException(server, this.hConn, 53);
		return ret;
	}

	public synchronized void setAutoCommit(boolean autoCommit)
		throws SQLException {
		check_conn();
		// The flag is sent as 1 or 0 and not cached, so getAutoCommit() always asks the server.
		OPLUtility.setIntegerInfo(server, this.hConn,
								  570621952, // autocommit
								  autoCommit ? 1 : 0);
	}

	public synchronized boolean getAutoCommit()
		throws SQLException {
		check_conn();
		// Any nonzero value from the server is reported as true.
		return (OPLUtility.getIntegerInfo(server, this.hConn,
										  570621952) == 0 ?
				false : true);
	}

	/**
	 * Uses the same collect-then-throw pattern as nativeSQL, so the commit's failure reaches the
	 * caller as a SQLException.
	 */
	public synchronized void commit()
		throws SQLException {
		check_conn();
		SQLException SQLEx = null;
		try {
			server.dbsv_commit(this.hConn);
		}
		catch (DRVException ex) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, ex);
		}
		catch (Exception ex) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + ex.toString(),
									 "HY000");
		}
		if (SQLEx != null) throw SQLEx;
	}

	public synchronized void rollback()
		throws SQLException {
		check_conn();
		SQLException SQLEx = null;
		try {
			server.dbsv_rollback(this.hConn);
		}
		catch (DRVException ex) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, ex);
		}
		catch (Exception ex) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + ex.toString(),
									 "HY000");
		}
		if (SQLEx != null) throw SQLEx;

	}

	public synchronized void close()
		throws SQLException {
		// A zero handle means already closed, which makes repeated close() calls do nothing.
		if(hConn == 0) return;

        Enumeration elements = stmtsToClose.elements();
        while(elements.hasMoreElements())
	    {
		Integer iStmt = (Integer)elements.nextElement();
		// Errors from ending one cursor are ignored so the remaining cursors are still ended and
		// the disconnect still happens.
		try {
		    server.dbsv_endcursor(iStmt.intValue());
		}
		catch(Exception ex) {}
	    }
	// Cleared before disconnecting so a later close() has nothing left to end.
	stmtsToClose.clear();

	if (server != null) {
		OPLClientConn.disconnectAgent(server, hMap);
            }
	// Zeroing the handle last makes isClosed() true and makes check_conn() reject every later
	// call.
	hConn = 0;
        
	}

	public synchronized boolean isClosed()
		throws SQLException {
		if (hConn == 0)
			return true;
		return false;
	}

	public synchronized DatabaseMetaData getMetaData()
		throws SQLException {
		check_conn();
		// The cached object is only handed out after check_conn(), so a closed connection throws
		// even when metadata was built earlier.
		if(meta == null) {
			meta = new OPLDatabaseMetaData(server, this, this.url,
										   this.connOptions);
		}
		return meta;
	}


	public synchronized  void setReadOnly(boolean value)
		throws SQLException {
		check_conn();
		OPLUtility.setIntegerInfo(server, this.hConn,
								  570621953, // read-only
								  value ? 1 : 0);
	}

	public synchronized boolean isReadOnly()
		throws SQLException {
		check_conn();
		// Any nonzero server value reads as read-only.
		return (OPLUtility.getIntegerInfo(server, this.hConn,
										  570621953) == 0) ?
			false: true;
	}

	public synchronized void setCatalog(String catalog)
		throws SQLException {
		check_conn();
		// Server errors are swallowed here, so the call returns normally whatever the server
		// answered.
		try {
			OPLUtility.setStringInfo(server, this.hConn,
									 553844845,
									 catalog);
		}
		catch (SQLException e) {}
	}

	public synchronized String getCatalog()
		throws SQLException {
		check_conn();
		try {
			String res = OPLUtility.getStringInfo(server, this.hConn,
												  553713677);
			// An empty catalog name is reported as null, and a failed query also yields null.
			if (res != null && res.length() == 0)
				return null;
			return res;
		}
		catch (SQLException sqle) {}
		return null;
	}


	public synchronized void setTransactionIsolation(int value)
		throws SQLException {
	    check_conn();
	    // Leaving TRANSACTION_NONE turns autocommit off first; txn_isolation starts at -1, so the
	    // very first call never does this.
	    if ((value != Connection.TRANSACTION_NONE) &&
	    	(this.txn_isolation == Connection.TRANSACTION_NONE))
		    setAutoCommit(false);
	    switch(value) {
		// NONE is mapped to autocommit on and no isolation level is sent; for example NONE
		// followed by TRANSACTION_READ_COMMITTED turns autocommit off, then sends level 2.
		case Connection.TRANSACTION_NONE:
		    setAutoCommit(true);
		    break;
		default:
		    OPLUtility.setIntegerInfo(server, this.hConn,
					      570622060, // transaction isolation
					      value);
	    }
	    // Recorded only after the server calls succeed, so a failed call keeps the previous value.
	    this.txn_isolation = value;
	}

	public synchronized int getTransactionIsolation()
		throws SQLException {
		check_conn();
		// NONE is answered from the local field; any other state, including never set, is read
		// from the server.
		return txn_isolation == Connection.TRANSACTION_NONE ?
				Connection.TRANSACTION_NONE :
				OPLUtility.getIntegerInfo(server, this.hConn,
										  570622060);
	}
	
    /**
     * Warnings are not collected, so this always returns null and clearWarnings() has nothing to
     * clear.
     */
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public void clearWarnings() throws SQLException {
    }
    
    public synchronized int getHoldability() throws SQLException {
        // Also called by the statement factories, so they throw on a closed connection even before
        // their own check.
        check_conn();
        /* a cursor commit behaviour of 2 means cursors are preserved */
        if (cn_crsCommitBehavior == 2)
            return ResultSet.HOLD_CURSORS_OVER_COMMIT;
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }


	// Distributed Transaction and related methods
	public int xa_open(int flags)
		throws DTXException, SQLException
	{
		// Every xa_ method tests the XA capability first, so error 88 is raised before the
		// closed-connection check.
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		int ret = 0;	
		
		check_conn();
		
		// A second open while already in a distributed transaction is refused with code -5.
		if (this.inDTX)
		{
		    throw new DTXException(-5);
		}
		else {
		    // The clock value is truncated to int; this rmId is sent with every later XA call on
		    // this connection.
		    this.rmId = (int)System.currentTimeMillis();
		    
		    String xa_info = this.connOptions.getProperty("XAINFO", "");
		    
		    DTXException dtxe = null;
		    SQLException SQLEx = null;
		    try {
				ret = server.dbsv_xaopen(this.hConn,
										 1,
										 xa_info,
										 this.rmId,
										 flags); 
		    }
		    catch (DRVException e) {
				SQLEx = OPLMessage.makeException(server, this.hConn, 0, e);
		    }
		    catch (Exception e) {
				SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + e.toString(),
										 "HY000");
		    }
		    // ret stays 0 when the call throws, so a negative code and a SQLException never arise
		    // together.
		    if(ret < 0) dtxe = new DTXException(ret);
		    if(SQLEx != null) throw SQLEx;
		    if(dtxe != null) throw dtxe;	
		}
		
		// Set only after the server accepted the open; any exception above leaves inDTX false.
		this.inDTX = true;
		
		return ret;
    
	}	
    
	public int xa_close(int flags)
		throws DTXException, SQLException
	{
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		int ret = 0;
	    
		check_conn();
  
		// Closing when no open is in effect returns 0 without contacting the server.
		if(!this.inDTX) return ret;

		String xa_info = this.connOptions.getProperty("XAINFO", "");

		SQLException SQLEx = null;
		try {
			ret = server.dbsv_xaclose(this.hConn,xa_info, this.rmId, flags); 
		}
		catch (DRVException e) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, e);
		}
		catch (Exception e) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + e.toString(),
									 "HY000");
		}
		if(ret < 0) throw new DTXException(ret);
		if(SQLEx != null) throw SQLEx;
	      
		// Cleared only after a successful close, so a failed close leaves the connection marked as
		// open.
		this.inDTX = false;
	    
		return ret;
	}	

	public int xa_commit(XID xId,boolean twoPc)
		throws DTXException, SQLException
	{
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		int ret = 0;
		
		check_conn();
	
		// A one-phase commit unless twoPc is asked for.
		int flags = twoPc ? 0: XAResource.TMONEPHASE;
  
		SQLException SQLEx = null;
		try {
			// The rmId chosen in xa_open is passed along, so this call relies on xa_open having
			// run first on this connection.
			ret = server.dbsv_xacommit(this.hConn, xId, this.rmId, flags); 
		}
		catch (DRVException e) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, e);
		}
		catch (Exception e) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + e.toString(),
									 "HY000");
		}
		if(ret < 0) throw new DTXException(ret);
		if(SQLEx != null) throw SQLEx;

		return ret;
	}

	public int xa_end(XID xId, int flags)
		throws DTXException, SQLException
	{
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		check_conn();
		int ret = 0;
	
		SQLException SQLEx = null;
		try {
			// The caller's flags are passed through unchanged, unlike xa_forget, xa_prepare and
			// xa_rollback, which always send 0.
			ret = server.dbsv_xaend(this.hConn, xId, this.rmId, flags);
		}
		catch (DRVException e) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, e);
		}
		catch (Exception e) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + e.toString(),
									 "HY000");
		}
	    if(ret < 0) throw new DTXException(ret);
		if(SQLEx != null) throw SQLEx;
		return ret;
	}

	// Recovery Methods
	public int xa_forget(XID xId)
		throws DTXException, SQLException
	{
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		check_conn();
		int ret = 0;
	    
		SQLException SQLEx = null;
		try {
			// Negative server codes become DTXException; non-negative codes are returned to the
			// caller.
			ret = server.dbsv_xaforget(this.hConn, xId, this.rmId, 0 );
		}
		catch (DRVException e) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, e);
		}
		catch (Exception e) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + e.toString(),
									 "HY000");
		}
		if(ret < 0) throw new DTXException(ret);
		if(SQLEx != null) throw SQLEx;

		return ret;
	}

	public int xa_GetTransactionTimeout()
		throws DTXException, SQLException
	{
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		// Returns the value stored by xa_SetTransactionTimeout, which starts at 0 and is never
		// sent to the server.
		return this.dtxTimeout;
	}

	public boolean xa_SetTransactionTimeout(int seconds)
		throws DTXException, SQLException
	{
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		// The value is stored locally, and false is returned to show the server was not told.
		this.dtxTimeout = seconds;
	
		return false; // only stored locally
	}

	public int xa_prepare(XID xId)
		throws DTXException, SQLException
	{
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		int ret = 0;

		check_conn();    
		
		SQLException SQLEx = null;
		try {
			// The return code from prepare is handed back unchanged when it is not negative.
			ret = server.dbsv_xaprepare(this.hConn, xId, this.rmId, 0 );
		}
		catch (DRVException e) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, e);
		}
		catch (Exception e) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + e.toString(),
									 "HY000");
		}
		if(ret < 0) throw new DTXException(ret);
		if(SQLEx != null) throw SQLEx;
	
		return ret;
	}

	public XID[] xa_recover(int flags)
		throws DTXException, SQLException
	{
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		Xarcvrres xres = null;
		
		check_conn();  
  
		SQLException SQLEx = null;		
		try {
			xres = server.dbsv_xarecover(this.hConn, 256, this.rmId, flags); 
		}
		catch (DRVException e) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, e);
		}
		catch (Exception e) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + e.toString(),
									 "HY000");
		}
		if(SQLEx != null) throw SQLEx;	
		// The result object's own code is checked only after any SQLException, and a negative code
		// becomes a DTXException; otherwise its XID array is returned.
		if(xres.xarc < 0) throw new DTXException(xres.xarc);
		return xres.xIds;
	}

	public int xa_rollback(XID xId)
		throws DTXException, SQLException
	{
		if(!cn_hasXA) throw OPLMessage.makeException(88);

		int ret = 0;

		check_conn();

		SQLException SQLEx = null;
		try {
			// Like prepare and forget, rollback sends 0 as flags regardless of the caller.
			ret = server.dbsv_xarollback(this.hConn, xId, this.rmId, 0);
		}
		catch (DRVException e) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, e);
		}
		catch (Exception e) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + e.toString(),
									 "HY000");
		}
		if(ret < 0) throw new DTXException(ret);
		if(SQLEx != null) throw SQLEx;
		return ret;
	}

	public int xa_start(XID xId, int flags)
		throws DTXException, SQLException
	{
	    	if(!cn_hasXA) throw OPLMessage.makeException(88);

		int ret = 0;

		check_conn();
		
		SQLException SQLEx = null;
		try {
			// Starting a branch passes the caller's flags and the rmId chosen in xa_open.
			ret = server.dbsv_xastart(this.hConn, xId, this.rmId, flags);
		}
		catch (DRVException e) {
			SQLEx = OPLMessage.makeException(server, this.hConn, 0, e);
		}
		catch (Exception e) {
			SQLEx = new SQLException("[OpenLink][OPLJDBC]Error :" + e.toString(),
									 "HY000");
		}
		if(ret < 0) throw new DTXException(ret);
		if(SQLEx != null) throw SQLEx;
		return ret;    
	}


	public synchronized Statement createStatement(int type, int concurrency)
		throws SQLException {
		// Overloads without holdability fill it in from getHoldability().
		return createStatement(type, concurrency, getHoldability());
	}

	public synchronized Statement createStatement(int type, int concurrency, int holdability)
		throws SQLException {
		check_conn();
		return new OPLStatement(server, this, this.connOptions, type, concurrency, holdability, true);
	}

	public synchronized PreparedStatement prepareStatement(String sql, int type, int concurrency)
		throws SQLException {
		return prepareStatement(sql, type, concurrency, getHoldability());
	}

	public synchronized PreparedStatement prepareStatement(String sql, int type, int concurrency,
														   int holdability) throws SQLException {
		check_conn();
		return new OPLPreparedStatement(server, this, sql, this.connOptions, type, concurrency, holdability);
	}

	public synchronized CallableStatement prepareCall(String sql, int type, int concurrency)
		throws SQLException {
		return prepareCall(sql, type, concurrency, getHoldability());
	}

	public synchronized CallableStatement prepareCall(String sql, int type, int concurrency,
													  int holdability) throws SQLException {
		check_conn();
		return new OPLCallableStatement(server, this, sql, this.connOptions, type, concurrency, holdability);
	}

	public boolean isValid(int timeout) throws SQLException {
		// The timeout is ignored; only the local handle is checked, with no server round trip.
		return !isClosed();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped; any interface it does not implement raises
		// HY000.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("[OpenLink][OPLJDBC]Not a wrapper for " + iface.getName(), "HY000");
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	private static SQLFeatureNotSupportedException notSupported() {
		// SQLSTATE HYC00 marks an optional feature that is not implemented; the methods below all
		// throw it.
		return new SQLFeatureNotSupportedException("[OpenLink][OPLJDBC]Feature not supported", "HYC00");
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		throw notSupported();
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		throw notSupported();
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		throw notSupported();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw notSupported();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		throw notSupported();
	}

	public void setHoldability(int holdability) throws SQLException {
		throw notSupported();
	}

	public Savepoint setSavepoint() throws SQLException {
		throw notSupported();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		throw notSupported();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		throw notSupported();
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw notSupported();
	}

	public Clob createClob() throws SQLException {
		throw notSupported();
	}

	public Blob createBlob() throws SQLException {
		throw notSupported();
	}

	public NClob createNClob() throws SQLException {
		throw notSupported();
	}

	public SQLXML createSQLXML() throws SQLException {
		throw notSupported();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw notSupported();
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw notSupported();
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// The interface only allows SQLClientInfoException here, so these two use it with a null
		// failed-properties map.
		throw new SQLClientInfoException("[OpenLink][OPLJDBC]Feature not supported", null);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException("[OpenLink][OPLJDBC]Feature not supported", null);
	}

	public String getClientInfo(String name) throws SQLException {
		throw notSupported();
	}

	public Properties getClientInfo() throws SQLException {
		throw notSupported();
	}

	public void setSchema(String schema) throws SQLException {
		throw notSupported();
	}

	public String getSchema() throws SQLException {
		throw notSupported();
	}

	public void abort(Executor executor) throws SQLException {
		throw notSupported();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw notSupported();
	}

	public int getNetworkTimeout() throws SQLException {
		throw notSupported();
	}

	private void check_conn()
		throws SQLException {
		// Error 3 is raised whenever the handle is zero, which close() sets; most methods that
		// reach the server call this first.
		if (this.hConn == 0)
			throw OPLMessage.makeException(3);
	}

} /* class OPLConnection */

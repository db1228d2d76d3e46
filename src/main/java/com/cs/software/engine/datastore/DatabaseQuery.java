/*
 * The constructor looks up the pool once. Each call borrows a connection through open and gives it
 * back through close; both skip the pool while a transaction connection is set. Query results are
 * copied into DataView objects and kept by reference name, so a later query under the same name
 * replaces the earlier one.
 */
package com.cs.software.engine.datastore;

import com.cs.software.engine.datastore.database.DBAccess;
import com.cs.software.engine.datastore.database.DataSource;
import com.cs.software.engine.datastore.database.DataSourceMgr;
import com.cs.software.engine.datastore.database.JDCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL on a connection of the named pool, every value bound as a parameter. Query results are
 * kept by reference name until removed. Between doTransaction and doCommit every statement runs on
 * one connection, so the work commits as one.
 */
public class DatabaseQuery {

	private static Logger cat = LoggerFactory.getLogger(DatabaseQuery.class.getName());

	private DataSource dataSource;
	private Map<String, DataView> dataViews = new HashMap<String, DataView>();
	private JDCConnection transConnection;
	private boolean loggingOff;

	public DatabaseQuery(String aPoolName) throws Exception {
		dataSource = DataSourceMgr.getInstance().getDataSource(aPoolName);
		// An unknown pool fails here instead of on the first query.
		if (dataSource == null) {
			throw new Exception("No data source for pool: " + aPoolName);
		}
	}

	public DBAccess getDBAccess() {
		return dataSource.getDBAccess();
	}

	public void turnOffLogging(boolean aFlag) {
		loggingOff = aFlag;
	}

	public void doQuery(String aRefName, String aSql) throws Exception {
		doQuery(aRefName, aSql, null, false);
	}

	/**
	 * aLogFlag logs the statement unless logging is turned off.
	 */
	public void doQuery(String aRefName, String aSql, List<Object> aParams, boolean aLogFlag) throws Exception {
		JDCConnection con = open();
		// try-with-resources closes the result set and statement before finally returns the
		// connection. DataView has already copied every row by then.
		try (PreparedStatement ps = prepare(con, aSql, aParams, aLogFlag, Statement.NO_GENERATED_KEYS);
				ResultSet rs = ps.executeQuery()) {
			dataViews.put(aRefName, new DataView(rs));
		} finally {
			close(con);
		}
	}

	public DataView getDataView(String aRefName) {
		return dataViews.get(aRefName);
	}

	public void removeMetadata(String aRefName) {
		dataViews.remove(aRefName);
	}

	public int doSQL(String aSql) throws Exception {
		return doSQL(aSql, null, false);
	}

	public int doSQL(String aSql, List<Object> aParams, boolean aLogFlag) throws Exception {
		JDCConnection con = open();
		try (PreparedStatement ps = prepare(con, aSql, aParams, aLogFlag, Statement.NO_GENERATED_KEYS)) {
			return ps.executeUpdate();
		} finally {
			close(con);
		}
	}

	/**
	 * Runs an INSERT and gives the key the database generated for it, or null.
	 */
	public Object doInsert(String aSql, List<Object> aParams) throws Exception {
		JDCConnection con = open();
		try (PreparedStatement ps = prepare(con, aSql, aParams, false, Statement.RETURN_GENERATED_KEYS)) {
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			// Reads only the first generated key, as a long. An insert that generates none gives
			// null.
			return keys.next() ? keys.getLong(1) : null;
		} finally {
			close(con);
		}
	}

	public void doTransaction() throws Exception {
		transConnection = dataSource.getConnectionPool().getConnection();
		// With auto-commit off, every statement routed through open shares this connection until
		// doCommit.
		transConnection.getConnection().setAutoCommit(false);
	}

	/**
	 * Commits with true, rolls back with false, and ends the transaction.
	 */
	public void doCommit(boolean aCommit) throws Exception {
		// Needs a prior doTransaction. Without one, con is null and the call throws
		// NullPointerException.
		JDCConnection con = transConnection;
		// Cleared first so that close sees con differ from transConnection and returns it to the
		// pool. This also happens when commit or rollback throws.
		transConnection = null;
		try {
			if (aCommit) {
				con.getConnection().commit();
			} else {
				con.getConnection().rollback();
			}
			// Auto-commit is restored before the connection goes back, so the next borrower does
			// not run inside an open transaction.
			con.getConnection().setAutoCommit(true);
		} finally {
			close(con);
		}
	}

	private JDCConnection open() throws Exception {
		if (transConnection != null) {
			return transConnection;
		}
		return dataSource.getConnectionPool().getConnection();
	}

	private void close(JDCConnection aCon) {
		// Identity check: the transaction connection stays out of the pool until doCommit.
		if (aCon != transConnection) {
			dataSource.getConnectionPool().returnConnection(aCon);
		}
	}

	private PreparedStatement prepare(JDCConnection aCon, String aSql, List<Object> aParams, boolean aLogFlag, int aKeys) throws Exception {
		// The statement is logged only when the caller asks and logging has not been turned off.
		if (aLogFlag && !loggingOff) {
			cat.info("SQL: " + aSql + " " + aParams);
		}
		PreparedStatement ps = aCon.getConnection().prepareStatement(aSql, aKeys);
		if (aParams != null) {
			for (int i = 0; i < aParams.size(); i++) {
				Object val = aParams.get(i);
				// A plain java.util.Date becomes a Timestamp with the same milliseconds.
				// java.sql.Date and Timestamp values pass through unchanged.
				if (val instanceof Date && !(val instanceof java.sql.Date) && !(val instanceof Timestamp)) {
					val = new Timestamp(((Date) val).getTime());
				}
				// JDBC parameters are one-based, so list item 0 binds to the first ?.
				ps.setObject(i + 1, val);
			}
		}
		return ps;
	}
}

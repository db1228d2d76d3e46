package com.cs.software.engine.datastore.database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A database reached through a JDBC URL, and the connection pool opened on it.
 */
public class DataSource {

	private static Logger cat = LoggerFactory.getLogger(DataSource.class.getName());

	/**
	 * Each data source has its own DBAccess, which is handed to the pool it opens.
	 */
	private DBAccess dbAccess = new DBAccess();
	private ConnectionPool connectionPool;
	private String url;

	public DataSource(String anUrl) {
		url = anUrl;
	}

	/**
	 * Gives 0 when the pool is open, 1 when it could not be.
	 */
	public int createConnectionPool(String aPoolName, String anUser, String aPassword, int aMinPool, int aMaxPool, boolean aReadOnly) {
		// The field is assigned only if the pool opens, so after a failure an earlier pool stays
		// in place and the call returns 1.
		try {
			connectionPool = new ConnectionPool(dbAccess, aPoolName, url, anUser, aPassword, aMinPool, aMaxPool, aReadOnly);
			return 0;
		} catch (Exception e) {
			cat.error("Connection pool " + aPoolName + " failed: " + e.getMessage());
			return 1;
		}
	}

	public ConnectionPool getConnectionPool() {
		return connectionPool;
	}

	public DBAccess getDBAccess() {
		return dbAccess;
	}
}

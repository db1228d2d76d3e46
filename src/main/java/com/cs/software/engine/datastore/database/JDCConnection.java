package com.cs.software.engine.datastore.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pooled JDBC connection and when it was last handed out.
 */
public class JDCConnection {

	private Connection connection;
	private long lastUse;

	public JDCConnection(Connection aConnection) {
		connection = aConnection;
		lastUse = System.currentTimeMillis();
	}

	/**
	 * Each call counts as a use.
	 */
	public Connection getConnection() {
		lastUse = System.currentTimeMillis();
		return connection;
	}

	public long getLastUse() {
		return lastUse;
	}

	public boolean isClosed() {
		try {
			return connection.isClosed();
		} catch (SQLException e) {
			// A connection whose state cannot be read counts as closed.
			return true;
		}
	}

	public boolean validate() {
		try {
			// Waits at most 5 seconds for the driver's check; a check that throws counts as
			// invalid.
			return connection.isValid(5);
		} catch (SQLException e) {
			return false;
		}
	}

	public void closeConnection() throws SQLException {
		connection.close();
	}
}

package com.cs.software.engine.datastore.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The connections of one pool: the idle ones in a queue, oldest returned first, and every open
 * one counted against the pool's maximum. The minimum is opened at once.
 */
public class ConnectionQueue {

	private DBAccess dbAccess;
	private Deque<JDCConnection> idle = new ArrayDeque<JDCConnection>();
	private List<JDCConnection> all = new ArrayList<JDCConnection>();
	private String url;
	private String user;
	private String password;
	private int minPoolSize;
	private int maxPoolSize;
	private boolean readOnly;
	private boolean closed;

	public ConnectionQueue(DBAccess aDBAccess, String aPoolName, String anUrl, String anUser, String aPassword, int aMinPool, int aMaxPool, boolean aReadOnly) throws SQLException {
		dbAccess = aDBAccess;
		url = anUrl;
		user = anUser;
		password = aPassword;
		minPoolSize = aMinPool;
		maxPoolSize = aMaxPool;
		readOnly = aReadOnly;
		// The minimum opens here, and a failure throws SQLException out of the constructor.
		for (int i = 0; i < minPoolSize; i++) {
			addConnection(createConnection());
		}
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	/**
	 * The number of idle connections.
	 */
	public synchronized int size() {
		return idle.size();
	}

	/**
	 * The number of open connections, idle and in use.
	 */
	public synchronized int getPoolSize() {
		return all.size();
	}

	public synchronized JDCConnection getConnectionNoWait() {
		// Null at once when nothing is idle.
		return idle.pollFirst();
	}

	/**
	 * Waits up to a second for a connection to be returned or a slot freed; null when none came.
	 */
	public synchronized JDCConnection getConnection() {
		// A single wait rather than a loop, so a wake-up with nothing returned still gives null.
		// The wait releases the lock.
		if (idle.isEmpty() && !closed) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set; the caller gets whatever is idle, which may be
				// null.
				Thread.currentThread().interrupt();
			}
		}
		return idle.pollFirst();
	}

	/**
	 * Opens a new connection, counted as open; null when the pool is at its maximum.
	 */
	public synchronized JDCConnection createConnection() throws SQLException {
		// The count includes connections in use, so the maximum bounds every open connection.
		if (all.size() >= maxPoolSize) {
			return null;
		}
		Connection con = DriverManager.getConnection(url, user, password);
		con.setReadOnly(readOnly);
		// Only the first connection made sets the vendor.
		if (dbAccess.getVendorName() == null) {
			dbAccess.setVendorName(con.getMetaData().getDatabaseProductName());
		}
		JDCConnection jdc = new JDCConnection(con);
		// Counted as open but not queued as idle, because the caller holds it.
		all.add(jdc);
		return jdc;
	}

	/**
	 * Takes a connection back as idle.
	 */
	public synchronized void addConnection(JDCConnection aCon) {
		// A connection already queued is not queued twice.
		if (!idle.contains(aCon)) {
			idle.addLast(aCon);
		}
		// Wakes callers waiting in getConnection.
		notifyAll();
	}

	public synchronized void addConnectionInUse(JDCConnection aCon) {
		// Counts a connection as open at most once.
		if (!all.contains(aCon)) {
			all.add(aCon);
		}
	}

	public synchronized void removeConnection(JDCConnection aCon) {
		idle.remove(aCon);
		all.remove(aCon);
	}

	public synchronized void wakeUp() {
		notifyAll();
	}

	public synchronized void close() {
		closed = true;
		// Connections in use are closed too, not only idle ones.
		for (JDCConnection con : all) {
			try {
				con.closeConnection();
			} catch (SQLException e) {
				// already gone
			}
		}
		all.clear();
		idle.clear();
		// Waiters wake, and with closed set, later calls do not wait.
		notifyAll();
	}
}

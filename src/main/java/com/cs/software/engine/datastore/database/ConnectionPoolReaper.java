package com.cs.software.engine.datastore.database;

/**
 * Background thread that has its pool reap idle connections every 30 seconds until closed.
 */
public class ConnectionPoolReaper extends Thread {

	private static final long REAP_INTERVAL = 30000;

	private ConnectionPool pool;
	private volatile boolean running = true;

	public ConnectionPoolReaper(ConnectionPool aPool) {
		pool = aPool;
		// Daemon, so this thread never keeps the JVM running.
		setDaemon(true);
		setName("ConnectionPoolReaper");
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(REAP_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			// Checked again after the sleep, so a close during the sleep reaps nothing.
			if (running) {
				pool.reapConnections();
			}
		}
	}

	public void close() {
		running = false;
		interrupt();
	}
}

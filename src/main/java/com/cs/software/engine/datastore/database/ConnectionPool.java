/*
 * Keeps a queue of JDBC connections for one named pool and reports pool figures through a
 * DBPoolData object. The full constructor builds the queue, starts a reaper thread and registers
 * the pool. The queue-only constructor does none of these and leaves poolName null. getConnection
 * takes idle connections first, then creates new ones, then falls back to the queue's blocking
 * get, discarding closed or invalid connections along the way. closeConnections stops the reaper,
 * closes the queue, pauses, and deregisters.
 */
package com.cs.software.engine.datastore.database;

import com.cs.software.engine.FrameworkBase;
import com.cs.software.engine.JVMService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPool extends FrameworkBase
{
	static Logger cat = LoggerFactory.getLogger(ConnectionPool.class.getName());
	
	private static final long serialVersionUID = 1;

	/**
	 * Measured in milliseconds and compared against each connection's last-use time.
	 */
	private static final int INACTIVE_TIME = 60000; // Remove connection if not used in 60 seconds.
	private ConnectionQueue conQueue; // Connection Queue for the pool.
	private DBPoolData poolData; // Meta Data for the connection pool.
	private transient ConnectionPoolReaper reaper; // Thread to remove inactive connections.
	private String poolName; // System name for the connection pool.

	public ConnectionPool(String aPoolName, ConnectionQueue aQueue) {
		jvmService = JVMService.getInstance();
		String name = "JDBC Pool";
		poolData = new DBPoolData(name, "MemoryQueue", name + "." + aPoolName, jvmService.getJvmId());
		// serviceData is assigned the same DBPoolData object, so later pool-data updates are seen
		// through it.
		serviceData = poolData;
		conQueue = aQueue;
		poolData.setMinCon(conQueue.getMinPoolSize());
		poolData.setMaxCon(conQueue.getMaxPoolSize());
	}

	public ConnectionPool(DBAccess aDBAccess, String aPoolName, String anUrl, String anUser, String aPassword, int aMinPool, int aMaxPool, boolean aReadOnly) throws SQLException
	{
		jvmService = JVMService.getInstance();
		String name = "JDBC Pool";
		poolData = new DBPoolData(name, "MemoryQueue", name + "." + aPoolName, jvmService.getJvmId());
		serviceData = poolData;
		poolData.setMinCon(aMinPool);
		poolData.setMaxCon(aMaxPool);
		poolName = aPoolName;
		conQueue = new ConnectionQueue(aDBAccess, poolName, anUrl, anUser, aPassword, aMinPool, aMaxPool, aReadOnly);
		reaper = new ConnectionPoolReaper(this);
		reaper.start();
		register();
	}

	public String getPoolName()
	{
		return poolName;
	}

	public ConnectionQueue getConnectionQueue()
	{
		return conQueue;
	}

	public void setConnectionQueue(ConnectionQueue aConnectionQueue)
	{
		conQueue = aConnectionQueue;
	}

	public String getUserIdx()
	{
		return "";
	}

	// Removes stale or invalid connections from the queue; used by the reaper thread.
	public void reapConnections()
	{

		JDCConnection conn = null;
		// Example: at now=1,000,000 ms, stale is 940,000, so a connection last used at 930,000 has
		// been idle for more than 60 seconds.
		long stale = System.currentTimeMillis() - INACTIVE_TIME;
		// The size is taken once, so the loop runs at most that many times even as connections are
		// returned to the queue during it.
		int size = conQueue.size();
		if(cat.isDebugEnabled()) {
			cat.debug("DBCONN: ReapConnections Start. conQueue size=" + conQueue.size() + " Max " + poolData.getMaxCon());
		}

		for (int i=0; i < size; i++)
		{
			conn = conQueue.getConnectionNoWait();
			// The queue ran out of idle connections before the loop finished.
			if (conn == null) 
			{
				return;
			}

			// size()+1 counts the connection just taken out. Example: with min 2 and one left in
			// the queue, 2 > 2 is false, so the stale connection is kept if it validates.
			if ((stale > conn.getLastUse()) &&  ((conQueue.size() + 1) > poolData.getMinCon()))
			{
				removeConnection(conn);
			}
			else
			{
				if (conn.validate())
				{
					returnConnection(conn);
				}
				else
				{
					removeConnection(conn);
				}
			}

		} // End for      

		if(cat.isDebugEnabled()) {
			cat.debug("DBCONN: ReapConnections Finish. conQueue size=" + conQueue.size() + " Max " + poolData.getMaxCon());
		}     

	} // End ReapConnections


	public void closeConnections()
	{

		if (reaper != null)
		{
			reaper.close();
		}

		if ( conQueue != null ) conQueue.close();

		try { Thread.sleep(1000); } catch (InterruptedException e) {}

		deRegister();
	}

	public void removeConnection(JDCConnection aCon)
	{
		try
		{
			// The connection leaves the queue before it is closed. If closing throws, a warning is
			// logged, and the wakeUp in finally still runs.
			conQueue.removeConnection(aCon);
			aCon.closeConnection();
			aCon = null;
		}
		catch (SQLException e)
		{
			cat.warn("DBCONN - Closing Connection: " + e.getMessage());
			return;
		}
		finally
		{
			conQueue.wakeUp();
		}

	}

	public JDCConnection getConnection() throws SQLException
	{

		JDCConnection c = null;
		// The first pass only drains idle connections and never creates one; closed or unvalidated
		// connections are removed as they come out.
		while (c == null && conQueue.size() > 0)
		{
			c = conQueue.getConnectionNoWait();
			if (c != null && c.isClosed())
			{
				JDCConnection c2 = c;
				c = null;
				removeConnection(c2);
			}
			else if (c == null)
			{
			}
			else if (c.validate())
			{
				break;
			}
			else
			{
				JDCConnection c2 = c;
				c = null;
				removeConnection(c2);
			}
		}  

		while (c == null)
		{
			// Newly created connections are marked in use and returned without a validate call.
			c = conQueue.createConnection();
			if (c != null)
			{
				conQueue.addConnectionInUse(c);
			}
			else
			{
				// Reached only when creation yields null; connections from here get the same
				// closed and validate checks as the first pass.
				c = conQueue.getConnection();
				if(c != null && c.isClosed())
				{
					removeConnection(c);
					c = null;
				}
				else if (c == null)
				{
				}
				else if (c.validate()) 
				{
					break;
				}
				else
				{
					removeConnection(c);
					c = null;
				}
			}  
		}	

		c.getConnection();
		return c;
	}



	public int getPoolSize()
	{
		return conQueue.getPoolSize();
	}

	public void returnConnection(JDCConnection aCon)
	{
		conQueue.addConnection(aCon);
	}

	public List<Object> getPooledServiceData()
	{
		// The total is refreshed from the current pool size just before the data is handed out.
		poolData.setTotalCon(conQueue.getPoolSize());
		List<Object> list = new ArrayList<Object>();
		list.add(getServiceData());

		return list;
	}
}

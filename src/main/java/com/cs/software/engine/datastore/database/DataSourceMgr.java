/*
 * Process-wide registry of data sources by pool name, reached through the one static instance; the
 * concurrent map lets threads register and look up pools at the same time.
 */
package com.cs.software.engine.datastore.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data sources of this JVM by pool name.
 */
public class DataSourceMgr {

	private static DataSourceMgr dataSourceMgr = new DataSourceMgr();

	private Map<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

	public static DataSourceMgr getInstance() {
		return dataSourceMgr;
	}

	public DataSource getDataSource(String aPoolName) {
		// Null when nothing was registered under the name.
		return dataSources.get(aPoolName);
	}

	public void setDataSource(String aPoolName, DataSource aDataSource) {
		// Registering a name again replaces the earlier data source.
		dataSources.put(aPoolName, aDataSource);
	}
}

package com.cs.software.engine.datastore.database;

/**
 * Builds a data source from the settings of connectToDB: the JDBC driver class and where the
 * database is.
 */
public class DatabaseFactory {

	public static DataSource createDataSource(String aPoolName, String aClassName, String aDatabaseName, String anIpAddr, String aPortNumber) throws Exception {
		// A missing driver class throws ClassNotFoundException before any URL is built.
		Class.forName(aClassName);
		String scheme = aClassName.contains("mariadb") ? "mariadb" : "mysql";
		return new DataSource("jdbc:" + scheme + "://" + anIpAddr + ":" + aPortNumber + "/" + aDatabaseName);
	}
}

/*
 * Wraps one pool name with a lazily built DatabaseQuery and a per-table cache of TableAccess
 * objects, and sends raw SQL, queries and row saves through them. The pool name must be set, by
 * connectToDB or setDataStorePoolName, before the first call that builds the DatabaseQuery or a
 * TableAccess. Both are created with the name current at that moment and then reused. Saves choose
 * insert, update or delete for each row from its primary key value and a "_DeleteRecord" entry.
 * They stamp audit columns and write any generated key back into the caller's map.
 */
package com.cs.software.engine.datastore;

import com.cs.software.api.StringEncryptionIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.database.DataSource;
import com.cs.software.engine.datastore.database.DataSourceMgr;
import com.cs.software.engine.datastore.database.DatabaseFactory;
import com.cs.software.engine.datastore.database.TableAccess;
import com.cs.software.engine.util.ClassCache;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataStoreUtil {
	private final static int DEF_ERROR_CODE = -9119;

	private DatabaseQuery databaseQuery;
	/**
	 * Holds one TableAccess per table name, keyed by the exact string, so names that differ only
	 * in case get separate entries.
	 */
	private Map<String, TableAccess> tableMap = new HashMap<String, TableAccess>();
	private String dataStorePoolName;

	public String getDataStorePoolName() {
		return dataStorePoolName;
	}

	public void setDataStorePoolName(String aPoolName) {
		dataStorePoolName = aPoolName;
	}

	public DatabaseQuery getDatabaseQuery() throws Exception {
		if (databaseQuery == null) {
			databaseQuery = new DatabaseQuery(dataStorePoolName);
		}
		return databaseQuery;
	}

	public void turnOffLogging(boolean aFlag) throws Exception {
		if (databaseQuery == null) {
			databaseQuery = new DatabaseQuery(dataStorePoolName);
		}
		databaseQuery.turnOffLogging(aFlag);
	}

	public String getPrimaryKeyFieldName(String aTableName) {
		TableAccess tableAccess = tableMap.get(aTableName);
		if (tableAccess == null) {
			tableAccess = new TableAccess(dataStorePoolName, aTableName);
			tableMap.put(aTableName, tableAccess);
		}
		return tableAccess.getPrimaryKeyFieldName();
	}

	/**
	 * A null or empty parameter list goes to the plain doSQL overload; any other list goes to the
	 * parameterised overload with a false third argument.
	 */
	public int doSql(String aSql, List<Object> aParams) throws Exception {
		if (databaseQuery == null) {
			databaseQuery = new DatabaseQuery(dataStorePoolName);
		}

		if (aParams == null) {
			return databaseQuery.doSQL(aSql);
		} else if (aParams.size() == 0) {
			return databaseQuery.doSQL(aSql);
		} else {
			return databaseQuery.doSQL(aSql, aParams, false);
		}
	}

	/**
	 * The query result is stored inside the DatabaseQuery under aRefName and then fetched back by
	 * that same name, so both calls must use the same reference name.
	 */
	public DataView getData(String aRefName, String aSql, List<Object> aParams) throws Exception {

		if (databaseQuery == null) {
			databaseQuery = new DatabaseQuery(dataStorePoolName);
		}
		if (aParams == null) {
			databaseQuery.doQuery(aRefName, aSql);
		} else if (aParams.size() == 0) {
			databaseQuery.doQuery(aRefName, aSql);
		} else {
			databaseQuery.doQuery(aRefName, aSql, aParams, false);
		}

		DataView view = databaseQuery.getDataView(aRefName);
		return view;
	}

	/**
	 * Mutates the caller's map. Example with key ID and {NAME:"x"}: no ID, so ACTIVEFLAG becomes
	 * TRUE, the CREATED and CHANGED columns are stamped, an INSERT runs, and ID is then set from
	 * getIdentityValue.
	 */
	public void SaveData(String aTableName, Map<String, Object> aFieldData, Long anUserId) throws Exception {
		if (databaseQuery == null) {
			databaseQuery = new DatabaseQuery(dataStorePoolName);
		}
		TableAccess tableAccess = tableMap.get(aTableName);
		if (tableAccess == null) {
			tableAccess = new TableAccess(dataStorePoolName, aTableName);
			tableMap.put(aTableName, tableAccess);
		}

		// A missing ACTIVEFLAG defaults to true for an insert only; an update or delete leaves the
		// column as it is.
		Object activeFlag = aFieldData.get("ACTIVEFLAG");
		if ((activeFlag == null) && (aFieldData.get(tableAccess.getPrimaryKeyFieldName()) == null)) {
			aFieldData.put("ACTIVEFLAG", Boolean.TRUE);
		}
		String primaryKey = tableAccess.getPrimaryKeyFieldName();
		Object primaryKeyValue = aFieldData.get(primaryKey);

		// One timestamp is used for every stamp, so on insert CREATEDDATE and CHANGEDDATE are
		// equal.
		Date d = new Date();

		// check primary key
		if (primaryKeyValue != null) {
			// Only the exact String "true" deletes; a non-String value here throws
			// ClassCastException instead of being treated as false.
			String delRec = (String) aFieldData.get("_DeleteRecord");
			if ((delRec != null) && (delRec.equals("true"))) {
				tableAccess.applyTableData(databaseQuery, TableAccess.DELETE, aFieldData);
			} else {
				aFieldData.put("CHANGEDDATE", d);
				aFieldData.put("CHANGEDBY", anUserId);
				tableAccess.applyTableData(databaseQuery, TableAccess.UPDATE, aFieldData);
			}
		} else {
			aFieldData.put("CREATEDDATE", d);
			aFieldData.put("CREATEDBY", anUserId);
			aFieldData.put("CHANGEDDATE", d);
			aFieldData.put("CHANGEDBY", anUserId);
			tableAccess.applyTableData(databaseQuery, TableAccess.INSERT, aFieldData);

			// The identity value is read from the same TableAccess right after its INSERT, before
			// any other statement runs through it.
			primaryKeyValue = tableAccess.getIdentityValue();
			aFieldData.put(primaryKey, primaryKeyValue);
		}
	}

	/**
	 * Same row rules as SaveData for each map, inside one transaction committed after the last
	 * row; an exception rolls the rows back. Rows do not get the ACTIVEFLAG default.
	 */
	public void SaveDataList(String aTableName, List<Map<String, Object>> aFieldDataList, Long anUserId) throws Exception {
		if (databaseQuery == null) {
			databaseQuery = new DatabaseQuery(dataStorePoolName);
		}
		TableAccess tableAccess = tableMap.get(aTableName);
		if (tableAccess == null) {
			tableAccess = new TableAccess(dataStorePoolName, aTableName);
			tableMap.put(aTableName, tableAccess);
		}
		String primaryKey = tableAccess.getPrimaryKeyFieldName();
		// Every row in the list gets this same timestamp.
		Date d = new Date();

		databaseQuery.doTransaction();

		try {
		// An empty list still opens a transaction and commits it.
		for (int t = 0; t < aFieldDataList.size(); t++) {
			Map<String, Object> dataRow = aFieldDataList.get(t);
			Object primaryKeyValue = dataRow.get(primaryKey);
			if (primaryKeyValue != null) {
				String delRec = (String) dataRow.get("_DeleteRecord");
				if ((delRec != null) && (delRec.equals("true"))) {
					tableAccess.applyTableData(databaseQuery, TableAccess.DELETE, dataRow);
				} else {
					dataRow.put("CHANGEDDATE", d);
					dataRow.put("CHANGEDBY", anUserId);
					tableAccess.applyTableData(databaseQuery, TableAccess.UPDATE, dataRow);
				}
			} else {

				dataRow.put("CREATEDDATE", d);
				dataRow.put("CREATEDBY", anUserId);
				dataRow.put("CHANGEDDATE", d);
				dataRow.put("CHANGEDBY", anUserId);
				tableAccess.applyTableData(databaseQuery, TableAccess.INSERT, dataRow);
				primaryKeyValue = tableAccess.getIdentityValue();
				dataRow.put(primaryKey, primaryKeyValue);
			}
		}
		} catch (Exception e) {
			databaseQuery.doCommit(false);
			throw e;
		}
		databaseQuery.doCommit(true);
	}

	/**
	 * Always inserts into the fixed cs_security_dataaudit table, whatever keys the map holds, and
	 * stamps only the CREATED columns.
	 */
	public void SaveAuditData(Map<String, Object> aFieldData, Long anUserId) throws Exception {
		if (databaseQuery == null) {
			databaseQuery = new DatabaseQuery(dataStorePoolName);
		}
		TableAccess tableAccess = tableMap.get("cs_security_dataaudit");
		if (tableAccess == null) {
			tableAccess = new TableAccess(dataStorePoolName, "cs_security_dataaudit");
			tableMap.put("cs_security_dataaudit", tableAccess);
		}
		aFieldData.put("CREATEDDATE", new Date());
		aFieldData.put("CREATEDBY", anUserId);

		tableAccess.applyTableData(databaseQuery, TableAccess.INSERT, aFieldData);
	}

	/**
	 * Any failure while building the query or reading the vendor is printed, and "Unknown" is
	 * returned.
	 */
	public String getVendorName() {
		try {
			if (databaseQuery == null) {
				databaseQuery = new DatabaseQuery(dataStorePoolName);
			}
			return databaseQuery.getDBAccess().getVendorName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "Unknown";
	}

	public void shutdown() {
	}

	public void connectToDB(Map<String, String> aDatabaseParam) throws Exception {

		DataSourceMgr dataSourceMgr = DataSourceMgr.getInstance();
		DataSource ds = null;
		try {
			// The pool name is taken from "PoolName" before the lookup, so it stays set even when
			// the lookup throws.
			dataStorePoolName = aDatabaseParam.get("PoolName");
			// A lookup failure is swallowed and treated as no data source. When a data source
			// already exists, all other parameters are ignored.
			ds = dataSourceMgr.getDataSource(dataStorePoolName);
		} catch (Exception dne) {
		}

		if (ds == null) {

			String className = aDatabaseParam.get("DatabaseClassName");
			String databaseName = aDatabaseParam.get("DatabaseName");
			String ipAddr = aDatabaseParam.get("IPAddr");
			String portNumber = aDatabaseParam.get("PortNumber");
			String user = aDatabaseParam.get("User");
			String password = aDatabaseParam.get("Password");
			String passEncrypted = aDatabaseParam.get("Encrypted");
			int error;
			int maxPool = 50;

			// The pool maximum defaults to 50; a non-numeric "MaxPool" value makes parseInt throw
			// NumberFormatException.
			String maxPoolStr = aDatabaseParam.get("MaxPool");
			if (maxPoolStr != null && !maxPoolStr.isEmpty()) {
				maxPool = Integer.parseInt(maxPoolStr);
			}
			if ((passEncrypted != null) && (passEncrypted.equals("true"))) {
				String encryptionClassName = aDatabaseParam.get("EncryptClassName");
				if ((encryptionClassName != null) && !encryptionClassName.isEmpty()) {

					ClassCache classCache = new ClassCache();
					// The decryptor class is loaded by name and must implement
					// StringEncryptionIntf, or the cast fails.
					StringEncryptionIntf encryptionClass = (StringEncryptionIntf) classCache.generateObject(encryptionClassName);
					password = encryptionClass.decryptString(password);
				} else {
					throw new Exception("Error retrieving EncryptionClassName from setup.");
				}
			}
			ds = DatabaseFactory.createDataSource(dataStorePoolName, className, databaseName, ipAddr, portNumber);
			// The pool starts with a minimum of 1 and a maximum of maxPool; any positive return
			// code is treated as failure, so the data source is not registered.
			if ((error = ds.createConnectionPool(dataStorePoolName, user, password, 1, maxPool, false)) > 0) {
				throw new Exception("Failed to create connection pool error: " + error);
			}
			dataSourceMgr.setDataSource(dataStorePoolName, ds);
			// A global is overwritten each time a new pool is created, so it holds the most
			// recently created pool name.
			Variables.DS_MYSQL = dataStorePoolName;
		}
	}

	public void removeMetadata(String aRefName) {
		// No lazy creation here: if no earlier call has built databaseQuery, this throws
		// NullPointerException.
		databaseQuery.removeMetadata(aRefName);
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}

/*
 * Supplies table metadata by reflection on a generated schema data class. getTableInfo creates
 * that class once through ClassCache and calls its no-argument init method. It then calls the
 * one-argument method getTable_<tableName> with false and caches the result per table name.
 * saveTableInfo fetches the metadata through the shared instance and saves a row in update mode.
 */
package com.cs.software.engine.schema;

import com.cs.software.api.Variables;
import com.cs.software.engine.util.ClassCache;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchemaFactory {
	public static String SCHEMA_DATA_CLASS = "com.cs.software.engine.schema.SchemaData";
	private static final int DEF_ERROR_CODE = -9119;
	private Object schemaObject;
	private static SchemaFactory schemaFactory;
	private static Map<String, TableInfoIntf> tableInfoMap;
	private ClassCache classCache;
	
	/**
	 * The map is static, so creating any instance empties the cache that every instance reads.
	 */
	public SchemaFactory() {
		tableInfoMap = new ConcurrentHashMap<String, TableInfoIntf>();
	}

	public static SchemaFactory getInstance() {
		// The lock covers creating the instance; getTableInfo takes the instance's own lock.
		synchronized (SchemaFactory.class) {
			if (schemaFactory == null) {
				schemaFactory = new SchemaFactory();
			}
		}

		return schemaFactory;
	}

	/**
	 * Synchronized so the class cache and schema object are built only once. A table with no
	 * matching getTable_ method is not cached, so every call for it repeats the reflective search.
	 */
	public synchronized TableInfoIntf getTableInfo(String aTableName) throws Exception {

		TableInfoIntf tableInfo = tableInfoMap.get(aTableName);
		if (tableInfo != null)
			return tableInfo;

		if (classCache == null) {
			classCache = new ClassCache();
		}

		if (schemaObject == null) {
			schemaObject = classCache.generateObject(SCHEMA_DATA_CLASS);
			Method m = getMethod(schemaObject.getClass().getName(), "init", 0);

			if (m != null)
				tableInfo = (TableInfo) m.invoke(schemaObject);
		}

		Method m = getMethod(schemaObject.getClass().getName(), "getTable_" + aTableName, 1);
		if (m != null) {
			Object[] args = new Object[1];
			args[0] = Boolean.valueOf(false);

			tableInfo = (TableInfo) m.invoke(schemaObject, args);

			tableInfoMap.put(aTableName, tableInfo);
		}

		return tableInfo;
	}

	public void saveTableInfo(String aTableName, Map<String, Object> aData, Long anUserId) throws Exception {
		SchemaFactory schemaFactory = getInstance();
		TableInfoIntf tableInfo = schemaFactory.getTableInfo(aTableName);
		if (tableInfo == null) {
			throw new Exception("No table info for table: " + aTableName);
		}

		SchemaDataConfig schemaDataConfig = tableInfo.getSchemaDataConfig();
		// The table's config is switched to CRUD mode "U" before each save.
		schemaDataConfig.setCrud("U");

		tableInfo.saveData(Variables.DS_MYSQL, aData, anUserId, schemaDataConfig, "Schema Factory");
	}

	/**
	 * Returns the first method with that exact name and parameter count, or null; overloads with
	 * equal counts are not told apart.
	 */
	private Method getMethod(String aClassName, String aMethodName, int aCount) {
		Method[] ms = classCache.getMethods(aClassName);
		for (int x = 0; x < ms.length; x++) {
			String name = ms[x].getName();
			int count = ms[x].getParameterCount();
			if (aMethodName.equals(name) && count == aCount) {
				return ms[x];
			}
		}

		return null;
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}

}

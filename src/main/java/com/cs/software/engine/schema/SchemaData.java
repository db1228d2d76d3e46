package com.cs.software.engine.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables of the project's schema (src/main/resources/schema.sql): one getTable_<name> method
 * each, which SchemaFactory finds by name. aNonSql marks the table info as kept outside SQL.
 */
public class SchemaData implements SchemaConfigIntf
{
	private List<TableInfo> tableInfoList;

	/**
	 * Duplicate fields are one column or a ";" list such as "LOOKUPGROUPID;CODE", and null where a
	 * table sets none.
	 */
	private TableInfo newTable(String aTableName, String aPrimaryKey, String aDupFields, boolean aNonSql)
	{
		TableInfo ti = new TableInfo();
		ti.setTableName(aTableName);
		ti.setPrimaryKey(aPrimaryKey);
		ti.setDuplicateFields(aDupFields);
		ti.setNonSql(aNonSql);
		return ti;
	}

	/**
	 * Each getTable_ name must end in the exact table name, or lookup by name won't find the
	 * table.
	 */
	public TableInfo getTable_cs_setup_table(boolean aNonSql)
	{
		return newTable("cs_setup_table", "TABLEID", "TABLENAME", aNonSql);
	}

	public TableInfo getTable_cs_setup_tableinfo(boolean aNonSql)
	{
		return newTable("cs_setup_tableinfo", "TABLEINFOID", null, aNonSql);
	}

	public TableInfo getTable_cs_security_dataaudit(boolean aNonSql)
	{
		// This is the only table built here with auditing turned off.
		TableInfo ti = newTable("cs_security_dataaudit", "DATAAUDITID", null, aNonSql);
		ti.setAudit(false);
		return ti;
	}

	public TableInfo getTable_cs_setup_lookupgroup(boolean aNonSql)
	{
		return newTable("cs_setup_lookupgroup", "LOOKUPGROUPID", "GROUPNAME", aNonSql);
	}

	/**
	 * A lookup's LOOKUPGROUPID is found from its GROUPNAME in cs_setup_lookupgroup, once per name.
	 */
	public TableInfo getTable_cs_setup_lookup(boolean aNonSql)
	{
		TableInfo ti = newTable("cs_setup_lookup", "LOOKUPID", "LOOKUPGROUPID;CODE", aNonSql);
		Map<String, String> foreignKey = new HashMap<String, String>();
		// LOOKUPGROUPID gets its value from the input's GROUPNAME, matched against GROUPNAME in
		// cs_setup_lookupgroup, whose LOOKUPGROUPID is taken.
		foreignKey.put("COLUMN", "LOOKUPGROUPID");
		foreignKey.put("INPUT_COLUMN", "GROUPNAME");
		foreignKey.put("LOOKUP_COLUMN", "GROUPNAME");
		foreignKey.put("FOREIGN_TABLE", "cs_setup_lookupgroup");
		foreignKey.put("FOREIGN_KEY", "LOOKUPGROUPID");
		foreignKey.put("CacheKey", "true");
		ti.setForeignKeyMap(foreignKey);
		return ti;
	}

	/**
	 * Adds the table info of every table of the schema to the list.
	 */
	public void createTableInfoJSON(List<TableInfo> aTableInfoList)
	{
		// Every entry is built with aNonSql false, and the list follows this order.
		aTableInfoList.add(getTable_cs_setup_table(false));
		aTableInfoList.add(getTable_cs_setup_tableinfo(false));
		aTableInfoList.add(getTable_cs_security_dataaudit(false));
		aTableInfoList.add(getTable_cs_setup_lookupgroup(false));
		aTableInfoList.add(getTable_cs_setup_lookup(false));
	}

	public void setTableInfo(List<TableInfo> aTableInfoList)
	{
		tableInfoList = aTableInfoList;
	}
}

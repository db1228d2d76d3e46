package com.cs.software.engine.schema;

import java.util.Map;

/**
 * How one record is saved: its table, its data, and the CRUD mode ("U" or "D" look the row up by
 * the CRUD fields, anything else inserts).
 */
public interface SchemaDataConfigIntf
{
	/**
	 * The mode letter decides whether the CRUD fields are used at all.
	 */
	public String getCrud();

	public String getCrudField();

	public void setTableName(String aTableName);

	public void setDataMap(Map<String, Object> aDataMap);
}

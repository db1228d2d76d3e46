package com.cs.software.engine.schema;

import java.util.Map;

/**
 * The setters keep the caller's objects as given, so the data map is shared and not copied.
 */
public class SchemaDataConfig implements SchemaDataConfigIntf
{
	private String crud;
	private String crudField;
	private String tableName;
	private Map<String, Object> dataMap;

	public String getCrud()
	{
		return crud;
	}

	public void setCrud(String aCrud)
	{
		crud = aCrud;
	}

	/**
	 * The ";" list of key fields; null means the table's own duplicate fields.
	 */
	public String getCrudField()
	{
		return crudField;
	}

	public void setTableName(String aTableName)
	{
		tableName = aTableName;
	}

	public void setDataMap(Map<String, Object> aDataMap)
	{
		dataMap = aDataMap;
	}
}

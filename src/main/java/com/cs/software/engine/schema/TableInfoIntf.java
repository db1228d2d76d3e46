/*
 * Read view of one table's schema settings (key, parent, CRUD fields, foreign keys, memory tables,
 * validations, audit and version flags), plus saveData, which writes one row's fields to a pool
 * for a user and screen.
 */
package com.cs.software.engine.schema;

import java.util.List;
import java.util.Map;

public interface TableInfoIntf
{
	public String getTableName();

	public String getPrimaryKey();

	public Object getPrimaryKeyValue();

	public String getParentTable();

	public String getCrudFields();

	public List<Map<String, String>> getForeignKey();

	public List<Map<String, String>> getMemoryTable();

	public List<Map<String, Object>> getValidationList();

	public SchemaDataConfig getSchemaDataConfig();

	public boolean isAudit();

	public boolean isVersioned();

	public void saveData(String aPoolName, Map<String, Object> aFieldData, Long anUserId,
			SchemaDataConfigIntf aSchemaData, String aScreenName) throws Exception;
}

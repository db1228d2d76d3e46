/*
 * Contract for a schema source that receives the table info list.
 */
package com.cs.software.engine.schema;

import java.util.List;

public interface SchemaConfigIntf
{
	public void setTableInfo(List<TableInfo> aTableInfoList);
}

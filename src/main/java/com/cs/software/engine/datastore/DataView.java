/*
 * The constructor reads a whole ResultSet at once. It records a TypeDB per column, with its label
 * and whether it may be null, and each row as an Object array. The rows can then be read by index
 * or by label, one value or one row map at a time, after the statement is gone.
 */
package com.cs.software.engine.datastore;

import com.cs.software.engine.datastore.storage.TypeDB;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows and column metadata of one query result, held in memory.
 */
public class DataView {

	private List<TypeBaseIntf> fields = new ArrayList<TypeBaseIntf>();
	private List<Object[]> rows = new ArrayList<Object[]>();

	public DataView(ResultSet aResultSet) throws Exception {
		ResultSetMetaData meta = aResultSet.getMetaData();
		int count = meta.getColumnCount();
		for (int i = 1; i <= count; i++) {
			// columnNullableUnknown counts as nullable; only columnNoNulls gives false.
			fields.add(new TypeDB(meta.getColumnLabel(i), meta.isNullable(i) != ResultSetMetaData.columnNoNulls));
		}
		// Consumes the ResultSet to its end. Closing it is left to the caller.
		while (aResultSet.next()) {
			Object[] row = new Object[count];
			for (int i = 0; i < count; i++) {
				row[i] = aResultSet.getObject(i + 1);
			}
			rows.add(row);
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Rows and columns are zero-based here, while JDBC columns are one-based. An index out of
	 * range throws.
	 */
	public Object getField(int aRow, int aColumn) {
		return rows.get(aRow)[aColumn];
	}

	/**
	 * The column is found by its label, in any letter case.
	 */
	public Object getField(int aRow, String aFieldName) {
		// A linear scan in column order; when labels repeat, the first matching column wins.
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getFieldName().equalsIgnoreCase(aFieldName)) {
				return getField(aRow, i);
			}
		}
		throw new IllegalArgumentException("Unknown field: " + aFieldName);
	}

	/**
	 * SQL NULL gives "".
	 */
	public String getFieldStr(int aRow, int aColumn) {
		Object val = getField(aRow, aColumn);
		return val == null ? "" : val.toString();
	}

	public String getFieldStr(int aRow, String aFieldName) {
		Object val = getField(aRow, aFieldName);
		return val == null ? "" : val.toString();
	}

	public Map<String, Object> getDataMap(int aRow) {
		Map<String, Object> data = new HashMap<String, Object>();
		for (int i = 0; i < fields.size(); i++) {
			// Keys keep the label's case and are case-sensitive. When labels repeat, the later
			// column's value replaces the earlier one.
			data.put(fields.get(i).getFieldName(), getField(aRow, i));
		}
		return data;
	}

	public Map<String, String> getDataMapStr(int aRow) {
		Map<String, String> data = new HashMap<String, String>();
		for (int i = 0; i < fields.size(); i++) {
			data.put(fields.get(i).getFieldName(), getFieldStr(aRow, i));
		}
		return data;
	}

	public MetadataIntf getMetadata() {
		// Each call gives a fresh enumeration over the live column list.
		return () -> Collections.enumeration(fields);
	}

	/**
	 * Only the rows are dropped; the column metadata stays.
	 */
	public void clearTableData() {
		rows.clear();
	}
}

/*
 * Runs a configured SQL query through a DataStoreUtil and turns its result into one page of text
 * lines, shaped like the pages the base reader builds from a file, so the inherited getHeader and
 * processTemplate work on query results unchanged. The first line holds the column names and each
 * later line holds one row; every value is followed by the NUL separator. The lines go into
 * pageList, and the same lines joined with newlines go into pages. The no-argument loadDataFile
 * throws, so callers must use the two-argument form after setFileData has created the lists and
 * openInput has set the config and template.
 */
package com.cs.software.engine.dataprocess.reader;

import com.cs.software.engine.dataprocess.DataProcess;
import com.cs.software.engine.dataprocess.DataProcessSql;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.MetadataIntf;
import com.cs.software.engine.datastore.TypeBaseIntf;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class DataProcessDatabase extends DataProcessReaderBase  {
	
	private final static int DEF_ERROR_CODE = -9119;
	protected String filePath;
	/**
	 * This subclass field is the separator appended after every column name and value, the last
	 * one included.
	 */
	protected String fileToken = "\0";
	protected DataStoreUtil dataStore = null;
	
	public DataProcessDatabase() {
		super();
	}
	
	/**
	 * aLoader is not used. The query comes from the template, chosen by the reader map's "SQLName"
	 * entry.
	 */
	public void loadDataFile(DataProcess aLoader, DataStoreUtil aDataStore) throws Exception {
		this.dataStore = aDataStore;
		if (this.dataStore == null)
			throw new Exception("Data Store Util is null - must be configuired");
		
		StringBuffer tmp = new StringBuffer();
		List<String> page = new ArrayList<String>();
		// The page is registered in pageList before it is filled, so the rows added below show up
		// in that entry.
		pageList.add(page);
		
		Map<String,String> readerData = dataProcessConfig.getReaderMap();
		String sqlName = readerData.get("SQLName");
		
		DataProcessSql outputSql = template.getSql(sqlName);
		List<Object> paramList = new ArrayList<Object>();
		paramList.addAll(outputSql.getParams());
		String sqlStr = outputSql.getSqlStr();
		String groupBy = outputSql.getGroupBy();
		//  Append the group by clause to the query when one is configured
		if (groupBy != null && !groupBy.isEmpty() ) {
			// The group-by text is joined with a single space, for example "SELECT ..." plus
			// "GROUP BY A" gives "SELECT ... GROUP BY A".
			sqlStr += " " + groupBy;
		}
		
		
		try {
			
			// The view reference name is "DPS_" plus the SQL name; for example, SQL "Orders" gives
			// "DPS_Orders".
			String refName = "DPS_"+outputSql.getName(); 
			DataView view = this.dataStore.getData(refName, sqlStr, paramList);
			
			// A missing or empty result fails the load instead of producing a page with only a
			// header.
			if (view == null || view.getRowCount() == 0 ) {
				throw new Exception("Error while fetching data from table using query:" + sqlStr + ", No data rows are returned");
			}
				
			MetadataIntf metaData = view.getMetadata();
			Enumeration<TypeBaseIntf> columns = metaData.getDataFields();
			
			// The header's column count also sets how many fields are read from each row.
			int colCount = 0;
			StringBuilder buf = new StringBuilder();
			while (columns.hasMoreElements()) {
				
				TypeBaseIntf typeBase = columns.nextElement();
				String name = typeBase.getFieldName();
				
				buf.append(name);
				// Columns ID and NAME give the header line "ID\0NAME\0".
				buf.append(this.fileToken);
				colCount++;
			}
			if (buf.length() != 0) {
				page.add(buf.toString());
				tmp.append(buf);
				tmp.append("\n");
			}
			
			for ( int i = 0; i < view.getRowCount(); i++) {			
				buf = new StringBuilder();
				for (int col = 0; col < colCount; col++) {
					String fieldValue = view.getFieldStr(i, col);
					buf.append(fieldValue);
					buf.append(this.fileToken);
				}
				if (buf.length() != 0) {
					page.add(buf.toString());
					tmp.append(buf);
					tmp.append("\n");
				}
			}
			// Table data is cleared from the view only after every row has been copied into the
			// page.
			view.clearTableData();
			pages.add(tmp.toString());
		} catch (Exception e) {
			throw e;
		}
	}
	
	@Override
	public void loadDataFile() throws Exception {
		throw new Exception("Invalid method call");
	}
	
	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
	
	
}

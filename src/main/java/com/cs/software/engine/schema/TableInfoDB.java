/*
 * Saves one row of a table described by a TableInfoIntf, preparing the field map first. saveData
 * fills empty foreign key columns by SQL lookup, copies keys of tables this instance saved
 * earlier, runs the configured validation classes, encrypts a PASSWORD value, and chooses insert,
 * update or delete by looking up an existing row. On an audited table, an update or delete makes
 * auditRow write one audit record per changed field. setTableInfo must be called before saveData
 * or auditRow.
 */
package com.cs.software.engine.schema;

import com.cs.software.api.GenPasswordIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.ClassCache;
import com.cs.software.engine.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableInfoDB {
	private static final int DEF_ERROR_CODE = -9119;
	private static final int AUDIT_CHAR_COUNT = 1000;
	/**
	 * Static, so it is shared by every instance; it holds only lookups whose config sets CacheKey
	 * to "true", and entries are never removed.
	 */
	private static final Map<String, Object> foreignKeyCache = new ConcurrentHashMap<String, Object>();

	/**
	 * Maps a table name to the primary key this instance last saved for it; the memory table step
	 * reads it.
	 */
	private Map<String, Object> tableInfoMap = new HashMap<String, Object>();
	private ClassCache classCache;
	private DataStoreUtil dataStore;
	private TableInfoIntf tableInfo ;
	/**
	 * Key of the row last saved or found by the CRUD lookup, written to audit rows as PRIMARYID.
	 */
	private Object primaryKeyValue;
	/**
	 * Written as PRIMARYID_PARENT in audit rows, with primaryKeyValue used instead while it is
	 * null.
	 */
	private Object primaryKeyParentValue;
	
	private DateUtil dateUtil;
	

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object aValue) {
		primaryKeyValue = aValue;
	}
	
	public void setDataStore(DataStoreUtil aDataStore) {
		dataStore = aDataStore;
	}

	public void setTableInfo(TableInfoIntf aTable) {
		tableInfo = aTable;
	}
	
	/**
	 * Saves a row of the table after resolving foreign keys, memory table keys,
	 * validations and password encryption.
	 *
	 * @param aFieldData
	 * @param anUserId
	 * 
	 * Special Fields: 
	 *    		__CRUD --> set to 'C', or to 'U' / 'D' when the CRUD mode of aSchemaData
	 *    		           finds exactly one existing row.
	 * 
	 * @throws Exception
	 */
	public void saveData(String aPoolName, Map<String, Object> aFieldData, Long anUserId, SchemaDataConfigIntf aSchemaData, String aScreenName) throws Exception {
		// The store is created once with the first pool name; later calls reuse it and ignore
		// aPoolName.
		if(dataStore == null)
		{
			dataStore = new DataStoreUtil();
			dataStore.setDataStorePoolName(aPoolName);
		}

		List<Object> params = new ArrayList<Object>();
		int listSize = 0;
		
		List<Map<String, String>> foreignKeyList = tableInfo.getForeignKey();
		List<Map<String, String>> memoryTableList = tableInfo.getMemoryTable();
		List<Map<String, Object>> validationList = tableInfo.getValidationList();

		String tableName = tableInfo.getTableName();
		String primaryKey = tableInfo.getPrimaryKey();
		boolean auditFlag = tableInfo.isAudit();
		
		// Process Foreign Key Information
		if (foreignKeyList != null) {
			listSize = foreignKeyList.size();
		}
		
		// Each entry fills the field named by COLUMN from FOREIGN_TABLE, pairing LOOKUP_COLUMN and
		// INPUT_COLUMN entries by position. For example, CODE "X", LOOKUP_COLUMN "CCODE",
		// FOREIGN_TABLE "t" and FOREIGN_KEY "ID" give SELECT F.ID FROM t F WHERE F.CCODE = ? with
		// "X" bound.
		for (int f = 0; f < listSize; f++) {
			params.clear();
			Map<String, String> fData = foreignKeyList.get(f);

			String tmpValue = fData.get("COLUMN");
			if(tmpValue != null)
			{
				Object outCol = aFieldData.get(tmpValue);
				if ( (outCol != null) && (!outCol.toString().isEmpty()) ) // Skip if the Column is populated
				{
					continue;
				}
				
				// Get The Input Columns
				String inputCols = fData.get("INPUT_COLUMN");
				String[] inputC = inputCols.split(";");
	
				// Only the first input column must have a value; the others are bound as found,
				// nulls included.
				Object inputCol = aFieldData.get(inputC[0]);
				if ( (inputCol == null) || (inputCol.toString().isEmpty()) )
					continue;
	
				// Get The lookup Columns
				String lookupCol = fData.get("LOOKUP_COLUMN");
	
				// get table name and field
				String foreignTableName = fData.get("FOREIGN_TABLE");
				String keyField = fData.get("FOREIGN_KEY");
	
				// The cache key joins table, key field, any lookup group, then "_" plus each bound
				// value, so the example above becomes "tID_X".
				StringBuilder foreignKeyCacheKey = new StringBuilder(foreignTableName);
				foreignKeyCacheKey.append(keyField);
	
				String dataBuf;
				String tmpSql = null;
				// A leading "!" uses the rest of FOREIGN_KEY as the select list as written,
				// without the F. prefix.
				if(keyField.startsWith("!"))
				{	
					//use sql passed in directly
					tmpSql = "SELECT " + keyField.substring(1) + " FROM " + foreignTableName + " F"; 
				}
				else
				{	
					tmpSql = "SELECT F." + keyField + " FROM " + foreignTableName + " F"; 
				}
						
				// Lookup tables are filtered by their lookup group
				if (foreignTableName.equals("cs_setup_lookup"))
				{
					String lookupGroup = fData.get("LOOKUPGROUPNAME");

					params.add(lookupGroup);
					foreignKeyCacheKey.append(lookupGroup);

					tmpSql = tmpSql
								+ " INNER JOIN (SELECT LOOKUPGROUPID FROM cs_setup_lookupgroup WHERE GROUPNAME = ?) G ON F.LOOKUPGROUPID = G.LOOKUPGROUPID";
				}

				tmpSql = tmpSql + " WHERE ";
				String[] lookupC = lookupCol.split(";");
				for (int q = 0; q < lookupC.length; q++) {

					if (q == 0) {
						dataBuf = "F." + lookupC[q] + " = ?";
					} else {
						dataBuf = " AND F." + lookupC[q] + " = ?";
					}

					foreignKeyCacheKey.append("_");
					Object fkVal = aFieldData.get(inputC[q]);
					foreignKeyCacheKey.append(fkVal);

					params.add(fkVal);
					tmpSql = tmpSql + dataBuf;
				}

				DataView dbView;
				Object foreignKeyResult = foreignKeyCache.get(foreignKeyCacheKey.toString());

				if (foreignKeyResult == null) {
					// The query is named by the table name plus the entry index, for example
					// "orders0" for the first entry.
					dbView = dataStore.getData(tableName + f, tmpSql, params);
					// Only the first column of the first row is used. A miss stores null in the
					// column and is never cached, so it is queried again on the next save.
					if( dbView.getRowCount() > 0)
					{
						
						foreignKeyResult = dbView.getField(0, 0);
	
						String cacheKey = fData.get("CacheKey");
						if( (cacheKey != null) && 
							(cacheKey.equals("true")) )
						{
							foreignKeyCache.put(foreignKeyCacheKey.toString(), foreignKeyResult);
						}
						
						aFieldData.put(tmpValue, foreignKeyResult);
						dbView.clearTableData();
					}
					else
						aFieldData.put(tmpValue, null);
				}
				else
				{
					aFieldData.put(tmpValue, foreignKeyResult);
				}
			}
		}

		// Process Memory tables
		params.clear();
		if (memoryTableList == null) {
			listSize = 0;
		} else {
			listSize = memoryTableList.size();
		}

		// Copies the key last saved for MEMORY_TABLE into COLUMN when COLUMN is null, so a row
		// saved after another table's row on this instance can take that row's key.
		for (int f = 0; f < listSize; f++) {
			Map<String, String> fData = memoryTableList.get(f);

			String tmpTableName = fData.get("MEMORY_TABLE");
			Object tableInfoMemory = tableInfoMap.get(tmpTableName);
			if (tableInfoMemory != null) {
				Object keyCol = aFieldData.get(fData.get("COLUMN"));
				if (keyCol == null) {
					aFieldData.put(fData.get("COLUMN"), tableInfoMemory);
				}
			}
		}

		// Process Validation Objects
		if (validationList == null) {
			listSize = 0;
		} else {
			listSize = validationList.size();
		}

		// Validators run in list order, and the first failure stops the save with its message
		// after shutdown is called.
		for (int f = 0; f < listSize; f++) {
			Map<String, Object> fData = validationList.get(f);

			String className = (String) fData.get("CLASSNAME");
			
			if(className == null || className.isEmpty())
				continue;
			
			if (classCache == null) {
				classCache = new ClassCache();
			}

			ValidationIntf valObj = (ValidationIntf) classCache.generateObject(className);

			if(valObj != null)
			{	
				valObj.init(fData);
				valObj.doValidation(tableInfo, aFieldData, anUserId, aScreenName);
	
				// Process Validation failures
				if (!valObj.isValid()) {
					String errMsg = valObj.getErrorMessage();
					valObj.shutdown();
					throw new Exception(errMsg);
				}
				
				valObj.shutdown();
			}
		}
		
		// handle encrypted fields
		try
		{
			//NOTE: Hardcoded field name --> "PASSWORD"
			String tmpPass = (String) aFieldData.get("PASSWORD");
			
			// Only a non-empty PASSWORD is replaced, by the encryptPassword result, so the plain
			// text does not stay in the map.
			if( (tmpPass != null) && (!tmpPass.isEmpty()) )
			{	
				//get Password class
				GenPasswordIntf genPass = Variables.getPasswordClass();
	
				//override new password
				aFieldData.put("PASSWORD", genPass.encryptPassword(tmpPass));
			}	
        } catch(Exception ep)
        {
        	// An encryption failure stops the save, so the value is never stored unencrypted.
        	throw ep;
        }
		

		// updating data
		aFieldData.put("__CRUD", "C");
		

		// process CRUD fields
		String crud = aSchemaData.getCrud();

		// Any mode other than U or D, null included, keeps __CRUD "C". U and D change it only when
		// exactly one row matches; otherwise the row is saved as "C".
		if ((crud != null) && 
			(crud.equalsIgnoreCase("U") || 
			crud.equalsIgnoreCase("D")) ) 
		{

			boolean runLookup = true;
			String fieldNameTmp;
			String[] fields = null;
			List<Object> keyDataList = new ArrayList<Object>();

			// The config's CRUD field list takes precedence over the table's; with neither, no
			// lookup runs.
			String crudField = aSchemaData.getCrudField();
			if (crudField == null)
				crudField = tableInfo.getCrudFields();

			// Process CRUD Lookup Fields
			if (crudField != null) {

				StringBuilder whereKeyBuf = new StringBuilder();
				fields = crudField.split(";");
				// Each listed field becomes a WHERE term. A null value gives IS NULL and binds
				// nothing, and a name ending in DATE compares through DATE(?). For example, NAME
				// "A" with STARTDATE null gives NAME = ? AND STARTDATE IS NULL and binds one
				// value.
				for (int z = 0; z < fields.length; z++) {

					if (z > 0)
						whereKeyBuf.append(" AND ");

					fieldNameTmp = fields[z];
					Object crudValue = aFieldData.get(fieldNameTmp);
					if (crudValue != null) {
						
						if(fieldNameTmp.endsWith("DATE"))
						{
							whereKeyBuf.append(fieldNameTmp);
							whereKeyBuf.append(" = DATE(?)");
						}
						else
						{	
							whereKeyBuf.append(fieldNameTmp);
							whereKeyBuf.append(" = ?");
						}
						
						keyDataList.add(crudValue);
					} else {
						whereKeyBuf.append(fieldNameTmp);
						whereKeyBuf.append(" IS NULL");
					}
				}
				
				if( runLookup )
				{	
					//Do lookup for data
					String tmpSql = "SELECT * FROM " + tableName 
											+ " WHERE " + whereKeyBuf;

					DataView dbView = dataStore.getData(tableName + "_LookupKey", tmpSql, keyDataList);
					// Zero or several matches leave the row as an insert; a single match supplies
					// the primary key and the old values for the audit.
					if(dbView.getRowCount() == 1)
					{	

						primaryKeyValue = dbView.getField(0, primaryKey);
						aFieldData.put(primaryKey, primaryKeyValue );
						Map<String, Object> oldData = dbView.getDataMap(0);					
						if(crud.equalsIgnoreCase("D"))
						{
							aFieldData.put("__CRUD", "D" );
							aFieldData.put("_DeleteRecord", "true" );

							//Audit Data class if used
							if( auditFlag )
							{	
								auditRow(anUserId, "Delete", aScreenName, aFieldData, oldData);
							}
						}
						else
						{
							aFieldData.put("__CRUD", "U" );

							//Audit Data class if used
							if( auditFlag )
							{	
								auditRow(anUserId, "Update", aScreenName, aFieldData, oldData);
							}
						}
						
						dbView.clearTableData();
					}
				}
			}
		}
			
		dataStore.SaveData(tableName, aFieldData, anUserId);
		// The key is read back from the map after SaveData; later saves' memory table steps use it
		// through tableInfoMap.
		setPrimaryKeyValue(aFieldData.get(primaryKey));
		tableInfoMap.put(tableName, aFieldData.get(primaryKey));

		//record the table name on the saved data
		aFieldData.put("__TABLE", tableName);

		//versioned tables: the id set defaults to the row's own primary key
		if(tableInfo.isVersioned())
		{	
			// A versioned row without a <key>SET value gets a second save setting it to its own
			// key; with primary key ID = 42 that update is ID=42, IDSET=42.
			Object idSet = aFieldData.get(primaryKey + "SET" );
			if(idSet == null)
			{	
				Map<String, Object> idSetUpdate = new HashMap<String, Object>();
				idSetUpdate.put(primaryKey, getPrimaryKeyValue());
				idSetUpdate.put(primaryKey + "SET", getPrimaryKeyValue() );
   
				dataStore.SaveData(tableName, idSetUpdate, anUserId);
			}
		}
	}
	
	/**
	 * Writes one audit record for each field whose value differs from the old row, comparing as
	 * strings; an error is thrown, so the save it belongs to stops.
	 */
	public void auditRow(Long anUserId, String anAction, String aScreenName, Map<String, Object> aData, Map<String, Object> anOldData) throws Exception
	{
		Iterator<String> it;
		try
		{	
			if( aData != null )
			{
				String tableName = tableInfo.getTableName();
				String parentTableName = tableInfo.getParentTable();
				
				boolean auditField;
				Map<String, Object> tableFieldMap = aData;
				Map<String, Object> auditData = new HashMap<String, Object>();

				it = tableFieldMap.keySet().iterator();
				while (it.hasNext()) {
					
					auditField = false;
					String fieldName = it.next();

					Object newValue = aData.get(fieldName);
					
					// A field absent from the old row is compared with itself and never audited,
					// while a key present with a null value stays null.
					Object oldValue = anOldData.get(fieldName);
					//Set value to old value if is missing from the old row
					if( (oldValue == null) && (!anOldData.containsKey(fieldName)) )
						oldValue = newValue;
					
					
					//NOTE: Hardcoded list of standard fields to skip
					if( ! TableInfo.fieldSkipAuditList.contains(fieldName) )
					{	
						// A null or empty new value is audited as "[NULL]" only over a non-null
						// old value, and a new value over a null old one records the old value as
						// "[NULL]".
						if( (newValue == null) || (newValue.toString().isEmpty()) )
						{
							if(oldValue != null)
							{
								auditField = true;
								newValue = "[NULL]";
							}
						}
						else
						{
							if(oldValue == null)
							{
								auditField = true;
								oldValue = "[NULL]";
							}
							else
							{
								if(dateUtil == null)
									dateUtil = new DateUtil();
								
								String tmpOldValue = null;
								// Dates compare through DateUtil.getDateOnlyString and byte arrays
								// as UTF-8 text; other values compare by toString.
								if(oldValue instanceof Date)
									tmpOldValue = dateUtil.getDateOnlyString( (Date) oldValue);
								else if(oldValue instanceof byte[])
									tmpOldValue = new String( (byte[]) oldValue, "UTF-8" );
								else
									tmpOldValue = oldValue.toString();
								
								String tmpNewValue = null;
								if(newValue instanceof Date)
									tmpNewValue = dateUtil.getDateOnlyString( (Date) newValue);
								else if(newValue instanceof byte[])
									tmpNewValue = new String( (byte[]) newValue, "UTF-8" );
								else
									tmpNewValue = newValue.toString();
								
								//values are shortened for auditing only
								if(tmpOldValue.length() >= AUDIT_CHAR_COUNT)
									tmpOldValue = tmpOldValue.substring(0, AUDIT_CHAR_COUNT-1);
								
								if(tmpNewValue.length() >= AUDIT_CHAR_COUNT)
									tmpNewValue = tmpNewValue.substring(0, AUDIT_CHAR_COUNT-1);
								
								//compare as string don't care about ints, booleans
								if( ! tmpOldValue.equals(tmpNewValue) )
								{
									auditField = true;
								}
							}
						}
					}

					if(auditField)
					{	
						// The parent key defaults to this row's key, for this row only.
						if(parentTableName == null)
							parentTableName = tableName;
						
						//Save audit Data
						auditData.put("FIRMID", anOldData.get("FIRMID"));  
						auditData.put("COMPANYID", anOldData.get("COMPANYID"));  
						auditData.put("PRIMARYID", primaryKeyValue);
						auditData.put("PRIMARYID_PARENT", (primaryKeyParentValue == null) ? primaryKeyValue : primaryKeyParentValue);
						auditData.put("TABLENAME", tableName);
						auditData.put("TABLENAME_PARENT", parentTableName);
						auditData.put("SCREENNAME", aScreenName);
						auditData.put("FIELDNAME", fieldName);
						auditData.put("VALUE_OLD", oldValue.toString());
						auditData.put("VALUE_NEW", newValue.toString());
						auditData.put("ACTION",anAction);
						
						dataStore.SaveAuditData(auditData, anUserId);
						auditData.clear();
					}
				}
			}
		} catch (Exception e)
		{
			throw e;
		}
	}
	
	public DataView getDataView(String aPoolName, String aRefName, String aQuery, List<Object> aParams) throws Exception
	{
		// Shares the lazily created store with saveData, so the first pool name either method
		// receives is kept.
		if(dataStore == null)
		{
			dataStore = new DataStoreUtil();
			dataStore.setDataStorePoolName(aPoolName);
		}
		
		return dataStore.getData(aRefName, aQuery, aParams);
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}

}

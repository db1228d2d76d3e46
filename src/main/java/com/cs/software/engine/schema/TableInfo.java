/*
 * Holds the schema settings for one table and drives how rows of that table are saved. Those
 * settings are its name, primary key, parent table and audit field, key field list, version,
 * non-SQL and audit flags, and lists of foreign-key, memory-table and validation entries.
 * loadTableInfo reads the settings from cs_setup_table and cs_setup_tableinfo, and saveTableInfo
 * writes them back. For a row, saveData fills empty foreign-key columns by lookup and null columns
 * from other tables' last saved key, runs validators and encrypts PASSWORD. For an update or
 * delete it then finds the existing row by its key fields and audits each changed field before
 * saving. The first call that needs a DataStoreUtil creates one on the given pool, and later calls
 * reuse it whatever pool they pass.
 */
package com.cs.software.engine.schema;

import com.cs.software.api.GenPasswordIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.MetadataIntf;
import com.cs.software.engine.datastore.TypeBaseIntf;
import com.cs.software.engine.datastore.TypeIntf;
import com.cs.software.engine.datastore.storage.TypeDB;
import com.cs.software.engine.util.ClassCache;
import com.cs.software.engine.util.DateUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jackson writes these properties first, in this order; fields and methods marked JsonIgnore hold
 * runtime state and stay out of the JSON.
 */
@JsonPropertyOrder({"tableName", "primaryKey", "parentTableName", "parentFieldName","memoryTableList","foreignKeyList"} )
public class TableInfo implements TableInfoIntf
{
	@JsonIgnore
	private static final long serialVersionUID = -5844773718691898618L;
	@JsonIgnore
    public static final String FIELD_SEP = ";";
    @JsonIgnore
    private static final String ENTRYTYPE_FOREIGNKEY = "Foreign Key";
	@JsonIgnore
    private static final String ENTRYTYPE_MEMORY = "Memory";
	@JsonIgnore
    private static final String ENTRYTYPE_VALIDATION = "Validation";
	@JsonIgnore
    private static final String TABLEINFO_DELETE =  "DELETE FROM cs_setup_tableinfo WHERE TABLEID = ?";
	@JsonIgnore
    private static final String TABLEINFODETAILS_SELECT = "SELECT * FROM cs_setup_tableinfo WHERE TABLEID = ?";
	@JsonIgnore
    private static final String TABLEINFODETAILS_REFNAME = "TABLEINFODETAILS";
	@JsonIgnore
    private static final String TABLEINFO_SELECT = "SELECT * FROM cs_setup_table WHERE TABLENAME = ?"; 
	@JsonIgnore
    private static final String TABLEINFO_REFNAME = "TABLEINFO_SELECT";
	@JsonIgnore
    private static final int    DEF_ERROR_CODE = -9119;
	@JsonIgnore
    private static final int    AUDIT_CHAR_COUNT = 1000;
	@JsonIgnore
    private DataStoreUtil dataStore;
	// Set by saveData to the key of the row it just saved, or found during an update or delete
	// lookup. It is written as PRIMARYID in audit rows and is what other tables read through
	// getPrimaryKeyValue for their memory-table entries.
	@JsonIgnore
    private Object              primaryKeyValue;
	// Used as PRIMARYID_PARENT in audit rows when not null; otherwise the row's own
	// primaryKeyValue is used.
	@JsonIgnore
    private Object              primaryKeyParentValue;
	// Static, so it is shared by every instance and filled by the first constructor that finds it
	// null. A field named here is never written to the audit trail, whatever its old and new
	// values.
	@JsonIgnore
    public static Set<String> fieldSkipAuditList;
	@JsonIgnore
    private DateUtil dateUtil;
	@JsonIgnore
    private ClassCache classCache;

    // Each map is one entry row from cs_setup_tableinfo, with COLUMN copied from OUTPUT_COLUMN on
    // load. saveData reads the map keys COLUMN, INPUT_COLUMN, LOOKUP_COLUMN, FOREIGN_KEY and
    // FOREIGN_TABLE.
    private List<Map<String, String>> foreignKeyList;
	// Entries whose COLUMN is filled from the primary key value of the table named by
	// MEMORY_TABLE.
	private List<Map<String, String>> memoryTableList;
	// Entries whose CLASSNAME is built as a ValidationIntf and run on every saveData. Values keep
	// their stored types, unlike the other two lists.
	private List<Map<String, Object>> validationList;
	// The same key fields kept in two forms, as a list here and as a ';'-joined string in
	// crudFields. saveData uses crudFields as the default WHERE fields for update and delete
	// lookups.
	protected List<String>            dupFieldList;
	protected SchemaFactory           schemaFactory;
	private SchemaDataConfig          schemaDataConfig;
	private String                    crudFields;
    private String  tableName;
    private String  primaryKey;
    private String  parentTableName;
    private String  parentFieldName;
    private boolean versionFlag;
    private boolean nonSqlFlag;
    private boolean auditFlag;
    
    // Auditing starts on and non-SQL off; versionFlag keeps Java's default of false until loaded
    // or set.
    public TableInfo()
    {
    	if (fieldSkipAuditList == null)
    	{
    		fieldSkipAuditList = new HashSet<String>();
	    	fieldSkipAuditList.add("CREATEDBY");
	    	fieldSkipAuditList.add("CREATEDDATE");
	    	fieldSkipAuditList.add("CHANGEDDATE");
	    	fieldSkipAuditList.add("CHANGEDBY");
	    	fieldSkipAuditList.add("PASSWORD");
    	}
    	nonSqlFlag = false;
    	auditFlag = true;
    	
    }

    public String getTableName()
    {
        return tableName;
    }
    
    public void setTableName(String aTableName)
    {
    	tableName = aTableName;
    }

    public String getPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(String aFieldName)
    {
    	primaryKey = aFieldName;
    }
    
    public String getParentTable()
    {
        return parentTableName;
    }
    
    public void setParentTable(String aTableName)
    {
    	parentTableName = aTableName;
    }

    public String getParentAuditField()
    {
        return parentFieldName;
    }
    
    public void setParentAuditField(String aFieldName)
    {
    	parentFieldName = aFieldName;
    }
    
    public List<Map<String, String>> getForeignKey()
    {
    	return foreignKeyList;
    }

	// Appends one entry and creates the list on first use. JsonIgnore keeps Jackson from taking
	// this as the setter for a property.
	@JsonIgnore
    public void setForeignKeyMap(Map<String, String> aData)
    {
    	if (foreignKeyList == null)
    	{
    		foreignKeyList = new CopyOnWriteArrayList<>();
    	}
    	foreignKeyList.add(aData);
    }
    
    // Replaces the whole list with a new CopyOnWriteArrayList copy, so aData must not be null.
    public void setForeignKey(List<Map<String, String>> aData)
    {
    	foreignKeyList = new CopyOnWriteArrayList<Map<String, String>>(aData);
    }

	@JsonIgnore
    public void setMemoryTableMap(Map<String, String> aData)
    {
    	if (memoryTableList == null)
    	{
    		memoryTableList = new CopyOnWriteArrayList<>();
    	}
    	memoryTableList.add(aData);
    }
    
    public List<Map<String, String>> getMemoryTable()
    {
    	return memoryTableList;
    }
    
    public void setMemoryTable(List<Map<String, String>> aData)
    {
    	memoryTableList = new CopyOnWriteArrayList<Map<String, String>>(aData);
    }
    
	@JsonIgnore
    public void setValidationMap(Map<String, Object> aData)
    {
    	if (validationList == null)
    	{
    		validationList = new CopyOnWriteArrayList<>();
    	}
    	validationList.add(aData);    	
    }
    
    public List<Map<String, Object>> getValidationList()
    {
    	return validationList;
    }

    public void setValidationList(List<Map<String, Object>> aData)
    {
    	validationList = new CopyOnWriteArrayList<Map<String, Object>>(aData);
    }

    // Creates an empty SchemaDataConfig on first call, so callers never get null back.
    public SchemaDataConfig getSchemaDataConfig()
    {
    	if (schemaDataConfig == null)
    	{
    		schemaDataConfig = new SchemaDataConfig();
    	}
    	return schemaDataConfig;
    }
    
    public void setSchemaDataConfig(SchemaDataConfig aSchemaDataConfig)
    {
        schemaDataConfig = aSchemaDataConfig;
    }
    
	@JsonIgnore
    public Object getPrimaryKeyValue()
	{
		return primaryKeyValue;
	}

	@JsonIgnore
	public void setPrimaryKeyValue(Object aValue)
	{
		primaryKeyValue = aValue;
	}

	@JsonIgnore
	public void setDataStore(DataStoreUtil aDataStore)
	{
		dataStore = aDataStore;
	}
    
    // The condition 1 = 2 matches no row, so the returned view carries only the table's column
    // metadata. aPoolName only matters if no DataStoreUtil exists yet.
    public DataView getFields(String aPoolName, String aTableName) throws Exception
    {
    	if (dataStore == null)
    	{
	        dataStore = new DataStoreUtil();
	        dataStore.setDataStorePoolName(aPoolName);
    	}
        String tmpSql = "SELECT * FROM "+aTableName+" WHERE 1 = 2";
        DataView view = dataStore.getData(aTableName, tmpSql, null);
        return view;
    }

    public List<String> getDuplicateFieldList()
    {
        return dupFieldList;
    }

    public String getCrudFields()
    {
        return crudFields;
    }

    // Rebuilds crudFields from the list; for example ["FIRMID", "CODE"] gives "FIRMID;CODE". A
    // null or empty list leaves crudFields as it was.
    public void setDuplicateFieldList(List<String> aFieldList)
    {
    	dupFieldList = aFieldList;
    	if (dupFieldList != null)
    	{
	        for (int i=0; i<dupFieldList.size(); i++)
	        {
	        	String field = dupFieldList.get(i);
	        	if (i == 0)
	        	{
	        		crudFields = field;
	        	}
	        	else
	        	{
	        		crudFields = crudFields + FIELD_SEP + field;
	        	}
	        }
    	}
    }
    
	// Replaces crudFields but appends the split names to any list already held rather than
	// replacing it; "FIRMID;CODE" adds FIRMID and CODE. A null or empty string changes nothing.
	public void setDuplicateFields(String aDupFields)
    {
    	if (aDupFields != null && !aDupFields.isEmpty())
    	{
    		crudFields = aDupFields; 
    		if (dupFieldList == null)
    		{
    			dupFieldList = new ArrayList<String>();
    		}
    		String[] fields = aDupFields.split(FIELD_SEP);
    		for (int i=0; i<fields.length; i++)
    		{
    			dupFieldList.add(fields[i]);
    		}
    	}
    }
        
	public boolean isNonSql()
	{
        return nonSqlFlag;
    }

    public void setNonSql(boolean aFlag)
    {
        nonSqlFlag = aFlag;
    }

    public boolean isAudit()
    {
        return auditFlag;
    }

    public void setAudit(boolean aFlag)
    {
    	auditFlag = aFlag;
    }

    public boolean isVersioned()
    {
        return versionFlag;
    }

    public void setVersioned(boolean aFlag)
    {
    	versionFlag = aFlag;
    }
    
	/////////////////////////////////////////////////////////////////////////
	//Method: saveData
	//
	//Purpose:
	//	  Saves the table data.  On an update or delete an audit trail is
	//    done.
	//Arguments:
	//	  aPoolName - connection pool name
	//    aFieldData - map of field data
	//    anUserId - user id
	//    aSchemaData - crud record with the key field names used to look up
	//                  the existing row
	//    aScreenName - screen name for the audit trail
	//
	//Returns:
	//	  n/a
	/////////////////////////////////////////////////////////////////////////
	@JsonIgnore
    public void saveData(String aPoolName, Map<String, Object> aFieldData, Long anUserId, 
    		SchemaDataConfigIntf aSchemaData, String aScreenName) throws Exception
    {
		// Saves one row after filling derived columns, validating and encrypting, and audits it
		// first on update or delete. Steps run in a fixed order: foreign keys, memory tables,
		// validation, password, key lookup and audit, save, version set id.
		if (dataStore == null)
    	{
	        dataStore = new DataStoreUtil();
	        dataStore.setDataStorePoolName(aPoolName);
    	}
		
		if (schemaFactory == null)
		{
			schemaFactory = SchemaFactory.getInstance();
		}
		// One params list is reused by every foreign-key lookup, so it is cleared at the start of
		// each pass.
		List<Object> params = new ArrayList<Object>();
        int listSize = 0;
		if (foreignKeyList != null) {listSize = foreignKeyList.size();}
        // A lookup runs only when the entry's output column is null or empty and its first input
        // column has a value. Input and lookup columns pair up by position. INPUT_COLUMN
        // "CUSTCODE;FIRMID", LOOKUP_COLUMN "CODE;FIRMID", FOREIGN_KEY "ID" and FOREIGN_TABLE
        // "CUSTOMER" give SELECT ID FROM CUSTOMER WHERE CODE = ? AND FIRMID = ? with the two input
        // values as parameters.
        for (int f=0; f<listSize; f++) //foreign key searches
        {
        	params.clear();
        	Map<String, String> fData = foreignKeyList.get(f);
        	String tmpValue = fData.get("COLUMN");
        	if (tmpValue != null)
        	{
        		Object outCol = aFieldData.get(tmpValue);
        		if (outCol == null || outCol.toString().isEmpty())
        		{
	        		String inputCols = fData.get("INPUT_COLUMN");
	        		// INPUT_COLUMN needs at least as many entries as LOOKUP_COLUMN, since
	        		// inputC[q] is read for each lookup column.
	        		String[] inputC = inputCols.split(FIELD_SEP);        		
	        		Object inputCol = aFieldData.get(inputC[0]);            	
	                if (inputCol != null && !inputCol.toString().isEmpty()) 
	        		{
		                String lookupCol = fData.get("LOOKUP_COLUMN");
		                String keyField = fData.get("FOREIGN_KEY");
		                String tmpSql = "SELECT "+keyField+" FROM "+fData.get("FOREIGN_TABLE")+" WHERE ";
		                String dataBuf = null;
		                String[] lookupC = lookupCol.split(FIELD_SEP);
		                for (int q=0; q<lookupC.length; q++)
		                {
		                	if (q == 0)
		                	{
		                		dataBuf = lookupC[q]+" = ?";
		                	}
		                	else
		                	{
		                		dataBuf = " AND "+lookupC[q]+" = ?";
		                	}
		                	
		                	params.add(aFieldData.get(inputC[q])); //using inputCol for the data
		                	tmpSql = tmpSql+dataBuf;
		                }
		                
		                // The reference name is the table name plus the entry index, such as
		                // ORDERS0. When nothing matches, the output column is set to null.
		                DataView dbView = dataStore.getData(tableName+f, tmpSql, params);
		                if (dbView.getRowCount() > 0)
		                {
		                	aFieldData.put(tmpValue, dbView.getField(0, keyField));
		                	dbView.clearTableData();
		                }
		                else
		                {
		                	aFieldData.put(tmpValue, null);
		                }
	        		} 
        		}
        	}   	
        	
        }
        
        params.clear();
        if (memoryTableList == null) {listSize = 0;}
        else {listSize = memoryTableList.size();}
        // Only a column that is null or absent is filled, never an empty string. The value is
        // whatever getPrimaryKeyValue returns on the TableInfo the factory gives for MEMORY_TABLE;
        // on a TableInfo that is the key from its latest saveData.
        for (int f=0; f<listSize; f++) //memory table
        {
        	Map<String, String> fData = memoryTableList.get(f);
        	String tmpTableName = fData.get("MEMORY_TABLE"); 
        	TableInfoIntf tableInfoMemory = schemaFactory.getTableInfo(tmpTableName);        	
    		if (tableInfoMemory != null)
    		{
    			Object keyCol = aFieldData.get(fData.get("COLUMN"));
    			if (keyCol == null) //only for null columns
    			{
    				aFieldData.put(fData.get("COLUMN"), tableInfoMemory.getPrimaryKeyValue());			
    			}
    		}
        }
        
        if (validationList == null) {listSize = 0;}
        else {listSize = validationList.size();}
        // Each entry's class is built through ClassCache on every save, initialised with the entry
        // map and then given this TableInfo and the field data.
        for (int f=0; f<listSize; f++) //validation
        {
        	Map<String, Object> fData = validationList.get(f);
        	String className = (String)fData.get("CLASSNAME");
        	if (className != null && !className.isEmpty())
    		{
	        	if (classCache == null)
	        	{
	        		classCache = new ClassCache();
	        	}
	        	ValidationIntf valObj = (ValidationIntf)classCache.generateObject(className);
	        	if (valObj != null)
	        	{
	        		valObj.init(fData);
	        		valObj.doValidation(this, aFieldData, anUserId, aScreenName);
	        		// A validator whose isValid() returns false stops the save here: its error
	        		// message becomes the exception text, and shutdown() runs before the throw so
	        		// the validator is released on this path too.
	        		if (!valObj.isValid())
	        		{
	        			String errMsg = valObj.getErrorMessage();
	        			valObj.shutdown();
	        			throw new Exception(errMsg);
	        		} 
	        		// shutdown also runs when validation passes, so every built validator is shut
	        		// down before the next one starts.
	        		valObj.shutdown();
	        	}
    		}
        }
		
        try
        {
	        // Only a non-empty PASSWORD is replaced by its encrypted form, before any lookup or
	        // audit; PASSWORD is in the skip list, so it never reaches the audit trail.
	        String tmpPass = (String)aFieldData.get("PASSWORD");
	    	if (tmpPass != null && !tmpPass.isEmpty())
	    	{
	    		GenPasswordIntf genPass = Variables.getPasswordClass();
	    		aFieldData.put("PASSWORD", genPass.encryptPassword(tmpPass));
	    	}
        }catch (Exception ep)
        {
        	// A password that cannot be encrypted stops the save, so it is never stored as given.
        	throw ep;
        }
        
        // Only U or D, in either case, triggers the key lookup and audit. Any other value, null
        // included, goes straight to SaveData.
        String crud = aSchemaData.getCrud();
    	if (crud != null && (crud.equalsIgnoreCase("U") || crud.equalsIgnoreCase("D")))
    	{ 
        	boolean runLookup = true;
            String[] fields = null;
            List<Object> keyDataList = new ArrayList<Object>();
        	//look up the existing row by its key fields
        	String crudField = aSchemaData.getCrudField(); //get update key fields
    		// Key fields given for this call take precedence over the table's own crudFields; if
    		// both are null no lookup runs.
    		if (crudField == null) 
    		{
    			crudField = crudFields; //get key fields for table
    		}
    		if (crudField != null)
        	{
                StringBuilder whereKeyBuf = new StringBuilder();
                fields = crudField.split(FIELD_SEP);
                // Each key name is trimmed, upper-cased and checked against the table's real
                // columns before it goes into the WHERE text. An unknown name throws before any
                // query runs.
                Set<String> tableColumns = getColumnNames(aPoolName);
                for (int z=0; z<fields.length; z++)
                {
                    if (!tableColumns.contains(fields[z].trim().toUpperCase(Locale.ROOT)))
                    {
                        throw new Exception("Unknown key field: "+fields[z]);
                    }
                    if (z > 0) {whereKeyBuf.append(" AND ");}
                    whereKeyBuf.append(fields[z]);
                    whereKeyBuf.append(" = ?");
                    Object crudValue = aFieldData.get(fields[z]);
                    // A key field with no value turns the lookup off, but the loop goes on so
                    // every remaining name is still checked.
                    if (crudValue != null)
                    {
                        keyDataList.add(crudValue);
                    }
                    else
                    {
                        runLookup = false;
                    }   
                }
                
                if (runLookup)
                {
                    String tmpSql = "SELECT * FROM "+tableName+" WHERE "+whereKeyBuf;
                    DataView dbView = dataStore.getData(tableName+"_LookupKey", tmpSql, keyDataList);
                    // Only exactly one match counts. With zero or several rows there is no key
                    // fill and no audit, and the save proceeds with the data as given.
                    if (dbView.getRowCount() == 1)
                    {
                    	// The primary key is copied into the field data so the following SaveData
                    	// acts on the row that was found.
                    	primaryKeyValue = dbView.getField(0, primaryKey);
                    	aFieldData.put(primaryKey, primaryKeyValue); //got the primary key get data from db as current
                    	Map<String, Object> oldData = dbView.getDataMap(0);
			        	if (crud.equalsIgnoreCase("D"))
                        {
                            // The delete flag travels to SaveData inside the field map. The audit
                            // is written before the save, from the row as it stood.
                            aFieldData.put("_DeleteRecord", "true"); //set delete flag
                            if (auditFlag)
                            {
                    		    auditRow(anUserId, "Delete", aScreenName, aFieldData, oldData);
                    	    }
                        }
			        	else if (auditFlag)
			        	{
			        		auditRow(anUserId, "Update", aScreenName, aFieldData, oldData);
			        	}
			        	dbView.clearTableData();
                    }
                }
        	}
    	}

		//Save data
    	dataStore.SaveData(tableName, aFieldData, anUserId);
    	// After SaveData the key is read back out of the field map, which carries the new key for
    	// a new row; saveTableInfo reads its header id the same way.
    	setPrimaryKeyValue(aFieldData.get(primaryKey));
    	// A versioned table keeps a set id in the column named by the primary key plus SET;
    	// ORDERID gives ORDERIDSET. When the data has no set id, a second save writes the new key
    	// into it, so the first version's set id equals its own id.
    	if (isVersioned()) //table has history
    	{
    		Object idSet = aFieldData.get(primaryKey+"SET");
    		if (idSet == null) //set the id set column to the primary key on first save
    		{
    			Map<String, Object> idSetUpdate = new HashMap<String, Object>();
    			idSetUpdate.put(primaryKey, getPrimaryKeyValue());
    			idSetUpdate.put(primaryKey+"SET", getPrimaryKeyValue());
    			dataStore.SaveData(tableName, idSetUpdate, anUserId);
    		}
    	}
	}

	// Column names come from the metadata of an empty result, upper-cased with Locale.ROOT so the
	// key-field check in saveData does not depend on case or the default locale.
	private Set<String> getColumnNames(String aPoolName) throws Exception
	{
		Set<String> columns = new HashSet<String>();
		DataView view = getFields(aPoolName, tableName);
		Enumeration<TypeBaseIntf> enumType = view.getMetadata().getDataFields();
		while (enumType.hasMoreElements())
		{
			TypeBaseIntf typeBase = enumType.nextElement();
			columns.add(typeBase.getTypeIntf().getFieldName().toUpperCase(Locale.ROOT));
		}
		view.clearTableData();
		return columns;
	}

	// Writes one audit record per changed field through SaveAuditData, walking the keys of aData.
	// anOldData must not be null when aData is set. A key missing from anOldData counts as
	// unchanged, so a field like _DeleteRecord is never audited. A new value against an old null
	// logs old as [NULL], and a null or empty new value against an old value logs new as [NULL].
	@JsonIgnore
    public void auditRow(Long anUserId, String anAction, String aScreenName, Map<String, Object> aData, Map<String, Object> anOldData) throws Exception
    {
		try
		{

	        if (aData != null)
	        {
	        	Map<String, Object> tableFieldMap = aData;
	            Map<String, Object> auditData = new HashMap<String, Object>();
	            Iterator<String> it = tableFieldMap.keySet().iterator();
	            while (it.hasNext())
	            {
	            	boolean auditField = false;
	            	String fieldName = it.next();
	                Object newValue = aData.get(fieldName);
	                Object oldValue = anOldData.get(fieldName);
	                if (oldValue == null && !anOldData.containsKey(fieldName))
	                {
	                	oldValue = newValue;
	                }
	                if (!fieldSkipAuditList.contains(fieldName))
	                {
		                if (newValue != null && !newValue.toString().isEmpty())
		                {
		                	if (oldValue == null)
		                	{
		                		auditField = true;
		                		oldValue = "[NULL]";
		                	}
		                	else
		                	{
		                		if (dateUtil == null)
		            			{
		            				dateUtil = new DateUtil();
		            			}
		            			String tmpOldValue = null;
		            			// Dates compare by their date-only string, so a change in time of
		            			// day alone is not audited; byte arrays compare as UTF-8 text.
		            			if (oldValue instanceof Date)
		            			{
		            				tmpOldValue = dateUtil.getDateOnlyString((Date)oldValue);
		            			}
		            			else if (oldValue instanceof byte[])
		            			{
		            				tmpOldValue = new String((byte[])oldValue, "UTF-8");
		            			}
		            			else
		            			{
		            				tmpOldValue = oldValue.toString();
		            			} 
		                
		            			String tmpNewValue = null;
		            			if (newValue instanceof Date)
		            			{
		            				tmpNewValue = dateUtil.getDateOnlyString((Date)newValue);
		            			}
		            			else if (newValue instanceof byte[])
		            			{
		            				tmpNewValue = new String((byte[])newValue, "UTF-8");
		            			}
		            			else
		            			{
		            				tmpNewValue = newValue.toString();
		            			}
		                    
		            			// Values of 1000 characters or more are cut to their first 999, so
		            			// a 1500-character value is compared and stored as its first 999.
		            			// Two values that differ only past that point count as equal.
		            			if (tmpOldValue.length() >= AUDIT_CHAR_COUNT)
				                {
				                	tmpOldValue = tmpOldValue.substring(0, (AUDIT_CHAR_COUNT-1));
				                }
				                if (tmpNewValue.length() >= AUDIT_CHAR_COUNT)
				                {
				                	tmpNewValue = tmpNewValue.substring(0, (AUDIT_CHAR_COUNT-1));
				                }
		                
				                if (!tmpOldValue.equals(tmpNewValue))
				                {
				                	auditField = true;
				                }
		                	}
		                }
		                else if (oldValue != null)
		                {
		                	auditField = true;
		                	newValue = "[NULL]";
		                }
	                }	
	                
	                if (auditField)
	                {
	                	// A parent id or table that is not set defaults to this row's key and this
	                	// table, for this row only.
		                // FIRMID and COMPANYID come from the old row, not from the incoming data.
		                auditData.put("FIRMID", anOldData.get("FIRMID"));
		                auditData.put("COMPANYID", anOldData.get("COMPANYID"));
		                // PRIMARYID is the key saveData found in its lookup just before calling
		                // here.
		                auditData.put("PRIMARYID", primaryKeyValue);
		                auditData.put("PRIMARYID_PARENT", (primaryKeyParentValue == null) ? primaryKeyValue : primaryKeyParentValue);
	                    auditData.put("TABLENAME", tableName);
		                // With no parent table set, the audit row names this table as its own
		                // parent.
		                auditData.put("TABLENAME_PARENT", (parentTableName == null) ? tableName : parentTableName);
		                auditData.put("SCREENNAME", aScreenName);
		                auditData.put("FIELDNAME", fieldName);
		                auditData.put("VALUE_OLD", oldValue.toString());
		                auditData.put("VALUE_NEW", newValue.toString());
		                auditData.put("ACTION", anAction);
		                // auditData is one map reused for every changed field, so it is cleared
		                // after each write.
		                dataStore.SaveAuditData(auditData, anUserId);
		                auditData.clear();
	                }
	            }
	        }
		}
		catch (Exception e)
		{
			// An audit row that cannot be written stops the save it belongs to.
			throw e;
		}
    }
    
	@JsonIgnore
	public DataView getDataView(String aPoolName, String aRefName, String aQuery, List<Object> aParams) throws Exception
	{
		if (dataStore == null)
    	{
	        dataStore = new DataStoreUtil();
	        dataStore.setDataStorePoolName(aPoolName);
    	}
		return dataStore.getData(aRefName, aQuery, aParams);
	}

	@JsonIgnore
	public boolean loadTableInfo(String aPoolName, String aTableName) throws Exception
	{
		if (dataStore == null)
    	{
	        dataStore = new DataStoreUtil();
	        dataStore.setDataStorePoolName(aPoolName);
    	}
		
		boolean found = false;
		tableName = aTableName;
        Object tableId = null;
        List<Object> params = new ArrayList<Object>();
        params.add(tableName);
        DataView view = dataStore.getData(TABLEINFO_REFNAME, TABLEINFO_SELECT, params);
        if (view.getRowCount() > 0)
        {
        	found = true;
            tableId = view.getField(0, "TABLEID");
            tableName = view.getFieldStr(0, "TABLENAME");
            primaryKey = view.getFieldStr(0, "PRIMARYKEY");
            parentTableName = view.getFieldStr(0, "TABLENAME_PARENT");
            // An empty parent table or audit field becomes null, so auditRow falls back to this
            // table and row.
            if (parentTableName.isEmpty()) {parentTableName = null;}
            parentFieldName = view.getFieldStr(0, "AUDITFIELD_PARENT");
            if (parentFieldName.isEmpty()) {parentFieldName = null;}
            versionFlag = (Boolean)view.getField(0, "VERSIONFLAG");
            nonSqlFlag = (Boolean)view.getField(0, "NONSQLFLAG");
            auditFlag = (Boolean)view.getField(0, "AUDITFLAG");
            String tmpDup = view.getFieldStr(0, "DUPLICATEFIELDLIST");
            setDuplicateFields(tmpDup);
            params.clear();
            params.add(tableId);
            DataView view2 = dataStore.getData(TABLEINFODETAILS_REFNAME, TABLEINFODETAILS_SELECT, params);
            for (int i=0; i<view2.getRowCount(); i++)
            {
            	Map<String, String> data = view2.getDataMapStr(i);
            	String entry = data.get("ENTRYTYPE");
            	// The stored column name OUTPUT_COLUMN is copied to COLUMN, the key saveData
            	// reads.
            	data.put("COLUMN", data.get("OUTPUT_COLUMN"));
            	// saveTableInfo writes the entries anew, so they do not keep their own key.
            	data.remove("TABLEINFOID");
            	if (entry.equals(ENTRYTYPE_FOREIGNKEY))
            	{
			        setForeignKeyMap(data);
            	}
            	else if (entry.equals(ENTRYTYPE_MEMORY))
            	{
            		setMemoryTableMap(data);
            	}
            	else if (entry.equals(ENTRYTYPE_VALIDATION))
            	{
            		// Validation entries are read again as an Object map so non-string values keep
            		// their types; saveTableInfo reads ERRORFLAG back as a Boolean.
            		Map<String, Object> dataV = view2.getDataMap(i);
            		dataV.put("COLUMN", dataV.get("OUTPUT_COLUMN"));
            		dataV.remove("TABLEINFOID");
            		setValidationMap(dataV);
            	}
            }
            view2.clearTableData();
        }
        view.clearTableData();
		return found;
	}
	
	@JsonIgnore
	public void saveTableInfo(String aPoolName, Long anUserId) throws Exception
	{
		if (dataStore == null)
    	{
	        dataStore = new DataStoreUtil();
	        dataStore.setDataStorePoolName(aPoolName);
    	}

		SchemaFactory sf = SchemaFactory.getInstance();
		TableInfoIntf tableInfoTable = sf.getTableInfo("cs_setup_table");

		Object tableId = null;
        List<Object> params = new ArrayList<Object>();
        params.add(tableName);
        DataView view = dataStore.getData(TABLEINFO_REFNAME, TABLEINFO_SELECT, params);
        if (view.getRowCount() > 0)
        {
        	 tableId = view.getField(0, "TABLEID");
        }
        view.clearTableData();
        
        Map<String, Object> dbData = new HashMap<String, Object>();
    	dbData.put("TABLENAME", tableName);
    	dbData.put("TABLENAME_DISPLAY", tableName);
    	dbData.put("PRIMARYKEY", primaryKey);
    	dbData.put("TABLENAME_PARENT", parentTableName);
    	dbData.put("AUDITFIELD_PARENT", parentFieldName);
    	dbData.put("ACTIVEFLAG", Boolean.valueOf(true));
    	dbData.put("VERSIONFLAG", Boolean.valueOf(versionFlag));
    	dbData.put("NONSQLFLAG", Boolean.valueOf(nonSqlFlag));
    	dbData.put("AUDITFLAG", Boolean.valueOf(auditFlag));
        if (tableId != null)
        {
        	dbData.put("TABLEID", tableId);
        	params.clear();
        	params.add(tableId);
        	// The delete removes only the detail rows in cs_setup_tableinfo; the header row in
        	// cs_setup_table is saved over, not deleted.
        	dataStore.doSql(TABLEINFO_DELETE, params);
        }
        
        // The key field list is stored ';'-joined, the same form loadTableInfo splits again.
        if (dupFieldList == null)
        {
        	dbData.put("DUPLICATEFIELDLIST", null);
        }
        else
        {
        	StringBuilder dups = new StringBuilder();
        	for (int i=0; i<dupFieldList.size(); i++)
        	{
        		if (i > 0) {dups.append(FIELD_SEP);}
        		dups.append(dupFieldList.get(i));
        	}
        	dbData.put("DUPLICATEFIELDLIST", dups.toString());
        }
        dataStore.SaveData("cs_setup_table", dbData, anUserId);
        Object id = dbData.get(tableInfoTable.getPrimaryKey());
        
        if (foreignKeyList != null)
        {
	        for (int i=0; i<foreignKeyList.size(); i++)
	        {
	        	// dbData is reused for every entry, so it is cleared first to keep header fields
	        	// and earlier entries out of the next row.
	        	dbData.clear();
	        	Map<String, String> data = foreignKeyList.get(i);
	        	dbData.putAll(data);
		    	dbData.put("OUTPUT_COLUMN", dbData.get("COLUMN"));
		    	dbData.put("ENTRYTYPE", ENTRYTYPE_FOREIGNKEY);
		    	dbData.put("TABLEID", id);
		    	dbData.put("ERRORFLAG", Boolean.valueOf(false));
		    	dataStore.SaveData("cs_setup_tableinfo", dbData, anUserId);
	        }
        }
        if (memoryTableList != null)
        {
	        for (int i=0; i<memoryTableList.size(); i++)
	        {
	        	dbData.clear();
	        	Map<String, String> data =  memoryTableList.get(i);
	        	dbData.putAll(data);
		    	dbData.put("OUTPUT_COLUMN", dbData.get("COLUMN"));
		    	dbData.put("ENTRYTYPE", ENTRYTYPE_MEMORY);
		    	dbData.put("TABLEID", id);
		    	dbData.put("ERRORFLAG", Boolean.valueOf(false));
		    	dataStore.SaveData("cs_setup_tableinfo", dbData, anUserId);
	        }
        }
        if (validationList != null)
        {
	        for (int i=0; i<validationList.size(); i++)
	        {
	        	dbData.clear();
	        	Map<String, Object> data =validationList.get(i);
	        	dbData.putAll(data);
		    	dbData.put("OUTPUT_COLUMN", dbData.get("COLUMN"));
		    	dbData.put("ENTRYTYPE", ENTRYTYPE_VALIDATION);
		    	dbData.put("TABLEID", id);
		    	// A validation entry keeps any stored ERRORFLAG and gets true when it has none;
		    	// foreign-key and memory entries always get false.
		    	Boolean b = (Boolean)dbData.get("ERRORFLAG");
		    	if (b == null)
		    	{
		    		dbData.put("ERRORFLAG", Boolean.valueOf(true));
		    	}
		    	dataStore.SaveData("cs_setup_tableinfo", dbData, anUserId);
	        }
        }
	}
	
	@JsonIgnore
    public TableInfoIntf getTableInfo()
    {
    	TableInfo ti = new TableInfo();
    	ti.setTableName(tableName);
    	ti.setPrimaryKey(primaryKey);
    	ti.setParentTable(parentTableName);
    	ti.setParentAuditField(parentFieldName);
    	if (foreignKeyList != null)
        {
    		ti.setForeignKey(new ArrayList<Map<String, String>>(foreignKeyList));
        }
    	if (memoryTableList != null)
        {
    		ti.setMemoryTable(new ArrayList<Map<String, String>>(memoryTableList));
        }
    	if (dupFieldList != null)
    	{
    		ti.setDuplicateFieldList(new ArrayList<String>(dupFieldList));
    	}
    	ti.setNonSql(nonSqlFlag);
    	ti.setAudit(auditFlag);
        return ti;
    }
	
	// Lists every column that does not allow null, except the primary key, which is matched by
	// exact case. Variables.DS_MYSQL is the pool only if no DataStoreUtil exists yet, and each
	// field's metadata is cast to TypeDB.
	public List<String> getRequiredFields() throws Exception
	{
		List<String> reqFieldList = new ArrayList<String>();
    	DataView view = getFields(Variables.DS_MYSQL, tableName);
        MetadataIntf meta = view.getMetadata();
        Enumeration<TypeBaseIntf> enumType = meta.getDataFields();
        while (enumType.hasMoreElements())
        {
            TypeBaseIntf  typeBase = enumType.nextElement();
            TypeDB  typeDB = (TypeDB)typeBase;
            TypeIntf typeIntf = typeBase.getTypeIntf();
            String fieldName = typeIntf.getFieldName();
            if (!fieldName.equals(getPrimaryKey()))
            {
            	if (!typeDB.isNullAllowed())
            	{
                    reqFieldList.add(fieldName);
                }
            }
        }
        view.clearTableData();
        return reqFieldList;
	}
	
	@JsonIgnore
	public int getDefError()
	{
		return DEF_ERROR_CODE;
	}
}

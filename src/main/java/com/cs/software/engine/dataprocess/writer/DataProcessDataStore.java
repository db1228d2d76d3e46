/*
 * Writer that saves each processed block record into a data store instead of writing text.
 * openOutput reads "OutputType" and "SchemaDataClass" from the output map and builds that class by
 * name as the SchemaData. For each block, processBlockDetail evaluates the active fields through
 * the engine into a map keyed by output name and collects any field errors. When the record is
 * free of errors, it is saved through TableInfoDB if the schema has a table with the block's
 * output name, or through DataStoreUtil.SaveData if not, and the child blocks then run through the
 * engine. The table info list is built once and reused, and TableInfoDB is created on the first
 * save.
 */
package com.cs.software.engine.dataprocess.writer;

import com.cs.software.api.FileUtilIntf;
import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.DataProcessWriterIntf;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.schema.SchemaConfigIntf;
import com.cs.software.engine.schema.SchemaData;
import com.cs.software.engine.schema.SchemaDataConfig;
import com.cs.software.engine.schema.SchemaDataConfigIntf;
import com.cs.software.engine.schema.TableInfo;
import com.cs.software.engine.schema.TableInfoDB;
import com.cs.software.engine.util.ClassCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessDataStore implements DataProcessWriterIntf {
	
	private static Logger cat = LoggerFactory.getLogger(DataProcessDataStore.class.getName());
	protected SchemaConfigIntf schemaConfig;
	protected SchemaDataConfigIntf schemaDataConfig;
	protected DataStoreUtil dataStore;
	protected SchemaData schemaData;
	private TableInfoDB tableInfoDB;
	protected TableInfo tableInfo;
	protected List<TableInfo> tableInfoList;
	protected Map<String,String> outputMap;
	protected Long userId;
	protected String outputType;
	protected String schemaDataClass;
	
	
	public DataProcessDataStore() {
		
	}
	
	
	@Override
	public void openOutput(DataProcessConfigIntf aConfig) throws Exception {
		
		this.outputMap = aConfig.getOutputMap();
		this.outputType = this.outputMap.get("OutputType");
		this.schemaDataClass = this.outputMap.get("SchemaDataClass");
		// The configured class is created by name and must be a SchemaData, or the cast fails.
		this.schemaData = (SchemaData) new ClassCache().generateObject(this.schemaDataClass);
		// The same object also serves as the schema config that receives the table info list.
		this.schemaConfig = this.schemaData;
	}

	@Override
	public void writeHeaderOutput() throws Exception {

	}
	
	/**
	 * The list is built from the schema only on the first call and reused afterwards. tableInfo is
	 * cleared on each call so a match from an earlier block does not carry over, and each call
	 * gets a fresh SchemaDataConfig for the named table.
	 */
	private void setTableInfo(String aTableName) throws Exception {
		if (this.tableInfoList == null ) {	
			this.tableInfoList = new ArrayList<TableInfo>();
			this.schemaData.createTableInfoJSON(this.tableInfoList);
		}
		
	    this.schemaConfig.setTableInfo(this.tableInfoList);
	    this.tableInfo = null;
		for (int i=0; i < this.tableInfoList.size(); i++) {
			TableInfo ti = this.tableInfoList.get(i);
			// If no table name matches, no table info is set.
			if (aTableName.equals(ti.getTableName()) ) {
				this.tableInfo = ti;
				break;
			}
		}
		
	    this.schemaDataConfig = new SchemaDataConfig();
	    this.schemaDataConfig.setTableName(aTableName);
	}
	

	@Override
	public void writeOutput(String aData) throws Exception {
	
	}
	
	
	@Override
	public void processBlockDetail(DataProcessEngine anEngine, DataProcessBlock aBlock, int aCount) throws Exception {
		
		// The data store is taken from the engine for every block, so saves go to the engine's
		// current store.
		this.dataStore = anEngine.getDataStore();
		this.setTableInfo(aBlock.getOutputName());
		
		// Every record is saved with user id 1.
		this.userId = Long.valueOf(1); 
		
		
		StringBuilder errorBuf = new StringBuilder();
		List<DataProcessField> fields = aBlock.getFields();
		
		int size = fields.size();
		if ( size > 0 ) {
			Map<String,Object> dataMap = new HashMap<String,Object>();
			for (int i = 0; i < size; i++) {
				// The date-format skip flag is reset for each field so a setting made while
				// processing one field does not affect the next.
				anEngine.setSkipDateFormat(false);
				DataProcessField field = fields.get(i);
				
				if (field.isInactive()) {
					continue;
				}
				
				anEngine.setErrorCode(0);  // Reset ERROR code for current field processing.
				String val = anEngine.processField(aBlock, field);
				
				// The value is stored under the field's output name even when the field failed;
				// the error check below then keeps the record from being saved.
				dataMap.put(field.getOutputName(), val);
				int errorCode = anEngine.getErrorCode();
				// Code 200 is reported as a validation failure and any other positive code as a
				// field level failure; for example, field Amount with code 200 adds `
				// Amount="Validation failure"`.
				if (errorCode > 0) {
					errorBuf.append(" ");
					errorBuf.append(field.getName());
					if ( errorCode == 200 ) 
						errorBuf.append("=\"Validation failure\"");
					else 
						errorBuf.append("=\"Field level failure\"");
				} else if ((val == null || val.equals("")) && field.isRequired()) {
					// A required field that comes back null or empty without an engine error sets
					// code 100 and is reported as required.
					anEngine.setErrorCode(100);
					errorBuf.append(" ");
					errorBuf.append(field.getName());
					errorBuf.append("=\"Is Required\"");
				}
			}
			
			// A record with errors is logged and not saved, and its child blocks do not run.
			if (errorBuf.length() > 0) {
				cat.error("Error processing Data capture template: " + errorBuf.toString());
				return;
			}  
			
			//  Save Record to database using engine.getDataStore()
			if ( this.tableInfo != null ) {
					this.schemaDataConfig.setDataMap(dataMap);
					// The TableInfoDB is created once with the first block's data store; later
					// blocks only switch its table info.
					if ( this.tableInfoDB == null ) { 
						this.tableInfoDB = new TableInfoDB();
						this.tableInfoDB.setDataStore(this.dataStore);
					}
					this.tableInfoDB.setTableInfo(this.tableInfo);
					// The save also gets the store's pool name, the per-table config holding the
					// same map, and the label "ETL Data Store".
					this.tableInfoDB.saveData(this.dataStore.getDataStorePoolName(), dataMap, this.userId, this.schemaDataConfig, "ETL Data Store");
			} else {
				// With no matching table info, the block's output name is used directly as the
				// table name.
				this.dataStore.SaveData(aBlock.getOutputName(), dataMap, this.userId);
			}
		}
		
		// Child blocks are reached after a successful save, or directly when the block has no
		// fields.
		List<DataProcessBlock> subBlocks = aBlock.getBlocks();
		
		size = subBlocks.size();
		// Children are processed one level deeper than this block.
		int subCount = aCount + 1;
		if (errorBuf.length() == 0 ) {
			for (int i = 0; i < size; i++) {
				DataProcessBlock block = subBlocks.get(i);
				// Duplicate-value tracking is reset on every child, including inactive ones,
				// before they are skipped.
				block.resetDupValues();
				if (block.isInactive()) {
					continue;
				}
				// Every child learns the parent's line; children that use the parent's line also
				// start at the parent's line and page.
				block.setParentCurrentLine(aBlock.getCurrentLine());
				if (block.isUseParentLine()) {
					block.setCurrentLine(aBlock.getCurrentLine());
					block.setCurrentPage(aBlock.getCurrentPage());
				}
				anEngine.processBlock(block, subCount);
			}
		}
	}
	
	
	public FileUtilIntf getFileUtil() {
		return null;
	}
	
	/**
	 * There is nothing to flush because each record is saved as its block is processed.
	 */
	public void closeOutput() throws Exception {
		System.out.println("Conversion to Data Store Complete");
	}




	
}

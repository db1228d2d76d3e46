/*
 * Writer that loads processed block records into the single table named by "OutputTable". Each
 * block's active fields are evaluated into a map keyed by field name. A block with no field errors
 * bumps the engine's per-name block count and runs its child blocks through the engine. Only
 * blocks named "Database", in any case, are saved, with the input file name added under FILENAME:
 * at once, row by row, for pdf inputs, and otherwise in batches that are flushed at 50 records or
 * when the block reaches the end of its page. closeOutput saves any batch still pending.
 */
package com.cs.software.engine.dataprocess.writer;

import com.cs.software.api.FileUtilIntf;
import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.DataProcessWriterIntf;
import com.cs.software.engine.datastore.DataStoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessDatabase implements DataProcessWriterIntf {

	private static Logger cat = LoggerFactory.getLogger(DataProcessDatabase.class.getName());
	/**
	 * A batch is written once this many records have been collected.
	 */
	private static final int BATCH_SIZE = 50;
	
	protected Map<String,String> outputMap;
	protected DataStoreUtil dataStore;
	protected List<Map<String,Object>> saveList;
	protected Long userId;
	protected String outputType;
	protected String tableName;
	/**
	 * counter is the number of records in the current batch, remaining is the lines left on the
	 * page after the current one, and batchCount is the number of flushes; once set, finished
	 * stays true, so each later batched record is flushed at once.
	 */
	protected int counter = 0;
	protected int remaining = 0;
	protected int batchCount = 0;
	protected boolean finished = false;
	
	
	public DataProcessDatabase() {
		// One list is reused for every batch and cleared after each flush.
		this.saveList = new ArrayList<Map<String,Object>>();
	}
	
	@Override
	public void openOutput(DataProcessConfigIntf aConfig) throws Exception {
		
		this.outputMap = aConfig.getOutputMap();
		this.outputType = this.outputMap.get("OutputType");
		this.tableName = this.outputMap.get("OutputTable");
		
	}

	@Override
	public void writeHeaderOutput() throws Exception {

	}

	@Override
	public void writeOutput(String anOutputString) throws Exception {
		
	}
	
	
	@Override
	public void processBlockDetail(DataProcessEngine anEngine, DataProcessBlock aBlock, int aCount) throws Exception {
		
		this.dataStore = anEngine.getDataStore();
		
		this.userId = Long.valueOf(1); 
		
		Map<String,Object> dataMap = new HashMap<String,Object>();
		
		String name = aBlock.getName();
		// The engine's count for this block name becomes 1 if none is stored yet, otherwise one
		// more; for example, a stored 4 becomes 5, and it is written back only when no field
		// fails.
		Integer cb = anEngine.getCountBlockMap(name);
		if( cb == null ) {
			cb = Integer.valueOf(1);
		} else {
			cb = Integer.valueOf(cb.intValue() + 1);
		}

		List<DataProcessField> fields = aBlock.getFields();
		
		StringBuffer errorBuf = new StringBuffer();

		int size = fields.size();
		for (int i = 0; i < size; i++) {
			anEngine.setSkipDateFormat(false);
			DataProcessField field = fields.get(i);
			
			if (field.isInactive()) {
				continue;
			}
			
			anEngine.setErrorCode(0);
			String val = anEngine.processField(aBlock, field);
			
			// Unlike the data store writer, values are keyed by field name, not output name.
			dataMap.put(field.getName(), val);
			int errorCode = anEngine.getErrorCode();
			if (errorCode > 0) {
				errorBuf.append(" ");
				errorBuf.append(field.getName());
				// Code 200 is reported as a validation failure and any other positive code as a
				// field level failure.
				if ( errorCode == 200 ) 
					errorBuf.append("=\"Validation failure\"");
				else 
					errorBuf.append("=\"Field level failure\"");
			} else if ((val == null || val.equals("")) && field.isRequired()) {
				// A required field that is null or empty with no engine error sets code 100.
				anEngine.setErrorCode(100);
				errorBuf.append(" ");
				errorBuf.append(field.getName());
				errorBuf.append("=\"Is Required\"");
			}
			
		}
		if (errorBuf.length() > 0) {
			cat.error("Error processing Data capture template: " + errorBuf.toString());
		} else {
			anEngine.updateCountBlockMap(name, cb);
		}
		
		
		List<DataProcessBlock> subBlocks = aBlock.getBlocks();
		
		size = subBlocks.size();
		int subCount = aCount + 1;
		if (errorBuf.length() == 0 ) {
			for (int i = 0; i < size; i++) {
				DataProcessBlock block = subBlocks.get(i);
				block.resetDupValues();
				if (block.isInactive()) {
					continue;
				}
				block.setParentCurrentLine(aBlock.getCurrentLine());
				if (block.isUseParentLine()) {
					block.setCurrentLine(aBlock.getCurrentLine());
					block.setCurrentPage(aBlock.getCurrentPage());
				}
				anEngine.processBlock(block, subCount);
			}
		}

		if( errorBuf.length() > 0 ) {
			// writeOutput does nothing in this writer, so this call has no effect.
			this.writeOutput("-->\n");
		} 
		
		// Only the block named "Database" is saved to the output table
		if ( aBlock.getName().equalsIgnoreCase("Database")) {
			// FILENAME is added after the child blocks have run and is saved with the row.
			dataMap.put("FILENAME", anEngine.getDataInputFileName());
			String fileType = anEngine.getInputFileType();
			// pdf inputs skip batching; each row is saved as soon as its block finishes.
			if ( fileType != null && ( fileType.equalsIgnoreCase("pdf")) ) {
				this.dataStore.SaveData(this.tableName, dataMap, this.userId);
			} else {
				this.saveList.add(dataMap);
				this.counter++;
				
				int currentPage = aBlock.getCurrentPage();
				int currentLineNumber = aBlock.getCurrentLine();
				// The block's current page is treated as one-based here, so page 1 reads the
				// engine's list at index 0.
				List<String> currentPageList = anEngine.getPageList(currentPage-1);
				
				int currentPageSize = currentPageList.size();
				this.remaining = currentPageSize - currentLineNumber;
				if ( this.remaining == 1 ) {
					this.finished = true;
				} else if ( this.remaining == 2 && !aBlock.isProcessEndMatch()) {
					this.finished = true;
				}
				
				try {
							
					// When a flush happens, the batch is saved in one call, the counter returns to
					// 0, the list is cleared and batchCount goes up.
					if ( this.counter == BATCH_SIZE || this.finished ) {
						this.dataStore.SaveDataList(this.tableName, this.saveList, this.userId);
						this.counter = 0;
						this.saveList.clear();
						this.batchCount++;
					}
					
					if ( this.finished ) {
						// The time is logged as milliseconds since the epoch.
						long finishTime = System.currentTimeMillis();
						cat.info("Load data to table from file:"+anEngine.getDataInputFileName() + " Finish Time (ms) "+finishTime);
					}

				} catch ( Exception ex ) {
					throw ex;
				
				}
				
			}
		}
		
	}
	
	
	public FileUtilIntf getFileUtil() {
		return null;
	}
	
	public void closeOutput() throws Exception {
		// What is still in the batch at the end is saved here.
		if (this.saveList.size() > 0) {
			// This uses the data store captured during block processing; when no block was saved
			// the list is empty and this step is skipped.
			this.dataStore.SaveDataList(this.tableName, this.saveList, this.userId);
			this.saveList.clear();
		}
		System.out.println("Conversion to Database Complete");
	}


	
}

/*
 * Writes processed data blocks to a file as one JSON array of table objects, each holding a
 * "tableName" and a "dataList" of row objects. openOutput must run first to choose the file
 * service and file name. After that, writeHeaderOutput opens the array, the engine calls
 * processBlockDetail once per block occurrence, and closeOutput flushes pending batches and closes
 * the array and stream. Root blocks can gather several rows into one table object, using a
 * per-block buffer kept across calls; the batch position is stored in the engine's count map under
 * the block name plus "_COUNTER". Every table object passes through writeOutput, which inserts the
 * separating commas.
 */
package com.cs.software.engine.dataprocess.writer;

import com.cs.software.api.FileUtilIntf;
import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.DataProcessWriterIntf;
import com.cs.software.engine.util.CloudFactory;
import com.cs.software.engine.util.JSONUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/* Convert data into JSON format
 * 
 * Each block is written as an object with a "tableName" and a "dataList"
 * of row objects; root blocks may buffer several rows per object.
*/
public class DataProcessJSON implements DataProcessWriterIntf {

   protected CloudFactory cloudFactory;
   protected FileUtilIntf fileUtil;
   protected Map<String, String> outputMap;  
   /**
    * Parallel to outputBufs: the buffer at index i holds the unfinished batch for the root block
    * named at index i. Entries are added on first use and are not removed.
    */
   protected List<String> outputRoots;
   protected List<StringBuilder> outputBufs;
   protected String outputType;
   /**
    * Rows per table object taken from the BulkRows setting, used by root blocks that set no bulk
    * count of their own.
    */
   protected int bulkRowsSetting;
   protected int bulkRows = 1;
   /**
    * One-based position of the current row within its batch, reloaded from the engine on each call
    * because several blocks share this writer.
    */
   protected int bulkCounter = 1;
   /**
    * Counts writeOutput calls; only zero versus non-zero matters, to decide whether a comma
    * separator is needed.
    */
   protected int tableCount;
   
   public DataProcessJSON() {
      
      outputRoots = new ArrayList<String>();
      outputBufs = new ArrayList<StringBuilder>();     

   }
   
   /**
    * Reads the output settings, gets the file service for the configured cloud tag and starts its
    * file stream. A non-numeric BulkRows makes Integer.parseInt throw NumberFormatException.
    */
   public void openOutput(DataProcessConfigIntf aConfig) throws Exception {

      if (cloudFactory == null) {
         cloudFactory = CloudFactory.getInstance();
      }      
      outputMap = aConfig.getOutputMap();
      outputType = outputMap.get("OutputType");
      if (outputType == null || outputType.isEmpty()) {
         outputType = "json";
      } 
      String outputDir = outputMap.get("OutputDir");
      String outputFileName = outputMap.get("OutputFileName");     
      String bucket = outputMap.get("Bucket");
      String cloudTagStr = outputMap.get("CloudTag");
      String bulkRowsStr = outputMap.get("BulkRows");
      if (bulkRowsStr != null && !bulkRowsStr.isEmpty()) {
         bulkRowsSetting = Integer.parseInt(bulkRowsStr);
      } else {
         bulkRowsSetting = 1;
      }
      
      CloudFactory.CloudTag cloudTag = CloudFactory.getCloudTag(cloudTagStr);
      fileUtil = (FileUtilIntf) cloudFactory.getCloudService(cloudTag, "FileService");
      
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
      
      String loaderFileName = "";
      // A null or "USE_DEFAULT" name (in any case) gives the template name, an underscore and a
      // yyyyMMdd_HHmmss timestamp, e.g. template "Orders" gives "Orders_<timestamp>.json".
      if (outputFileName != null && !outputFileName.equalsIgnoreCase("USE_DEFAULT")) {
         loaderFileName += outputFileName+".json";
      } else {
         loaderFileName += aConfig.getTemplateName()+"_"+dateFormat.format(new Date())+".json";
      }
      // The replacement covers the file name only, not OutputDir. For example, OutputDir "out dir"
      // and OutputFileName "Sales Report" give "out dir/Sales_Report.json".
      loaderFileName = outputDir + File.separator + loaderFileName.replace(" ", "_");
      
      fileUtil.setBucketName(bucket);
      fileUtil.setFileName(loaderFileName);
      fileUtil.initFileStream(aConfig.getTemplateName(), ".tmp", true);
      
   }
   
   public void processBlockDetail(DataProcessEngine anEngine, DataProcessBlock aBlock, 
   int aCount) throws Exception {
      
      String name = aBlock.getName();
      
      // Occurrence number this row would have: one more than the engine's count for the block,
      // which only grows when a row is written without errors.
      Integer cb = anEngine.getCountBlockMap(name);
      if (cb == null) {
         cb = Integer.valueOf(1);
      } else {
         cb = Integer.valueOf(cb.intValue() + 1);
      }
      Integer counter = anEngine.getCountBlockMap(name+"_COUNTER");
      if (counter != null) {
         bulkCounter = counter.intValue();
      } else {
         bulkCounter = 1;
      }      
         
      String parent = aBlock.getParent();
      if (parent != null && parent.equals("root")) {
         String blockBulkRows = aBlock.getBulkOutputRows();
         if (blockBulkRows != null && !blockBulkRows.isEmpty()) {
            bulkRows = Integer.parseInt(blockBulkRows); 
         } else {
            bulkRows = bulkRowsSetting;
         }
      } else {
         bulkRows = 1; // FORCE SINGLE ROW OUTPUT FOR NON-ROOT BLOCKS
         bulkCounter = 1;
      }
      StringBuilder outBuf = null;
      // When batching, the buffer is found by block name so rows from successive calls build up in
      // the same table object; single rows get a fresh buffer each call.
      if (bulkRows > 1) {
         for (int i=0; i<outputRoots.size();i++) {
            if (name.equals(outputRoots.get(i))) {
               outBuf = outputBufs.get(i);
            } 
         }
         if (outBuf == null) {
            outBuf = new StringBuilder();
            outputRoots.add(name);
            outputBufs.add(outBuf);
         }       
      } else {
         outBuf = new StringBuilder();
      }
      int num = aBlock.getNumber();
      // A positive block number caps how many error-free rows are emitted. With number 2 and two
      // rows already counted, cb is 3, so the call returns before writing anything or visiting
      // child blocks.
      if (num > 0) {
         if (num < cb.intValue()) {
            return;
         }
      }
      StringBuilder errorBuf = new StringBuilder();
      List<DataProcessField> fields = aBlock.getFields();
      int size = fields.size();
      if (size > 0) {
         // The first row of a batch opens the table object and its dataList array; later rows only
         // add a comma before their own object.
         if (bulkCounter == 1) {
            outBuf.append(" {\"tableName\" : \"" + aBlock.getOutputName() + "\",\n");
            outBuf.append("   \"dataList\" : [");
         }
         StringBuilder attrBuf = new StringBuilder();
         if (bulkCounter > 1) {
            attrBuf.append(",\n                 {");
         } else {
            attrBuf.append("{");
         }
         boolean hasField = false;
         for (int i=0; i<size; i++) {
         
            anEngine.setSkipDateFormat(false);
            DataProcessField field = fields.get(i);
            if (field.isInactive()) {
               continue;
            }
            // The error code is cleared per field so each field's failure is read on its own.
            anEngine.setErrorCode(0);
            String val = anEngine.processField(aBlock, field);
            if (hasField) {
               attrBuf.append(", \"");
            } else {
               attrBuf.append("\"");
            }
            hasField = true;
            attrBuf.append(field.getOutputName());
            attrBuf.append("\" : \"");   
            attrBuf.append(JSONUtil.convertToJSON(val));
            attrBuf.append("\"");
            int errorCode = anEngine.getErrorCode();
            if (errorCode > 0) {
               errorBuf.append(" ");
               errorBuf.append(field.getName());
               // Code 200 is reported as a validation failure and any other positive code as a
               // field-level failure.
               if (errorCode == 200) {
                  errorBuf.append("=Validation failure");
               } else {
                  errorBuf.append("=Field level failure");
               }
            } else {
               // check for required field missing a value
               if ((val == null || val.equals("")) && field.isRequired()) {
                  anEngine.setErrorCode(100);
                  errorBuf.append(" ");
                  errorBuf.append(field.getName());
                  errorBuf.append("=Is Required");
               }
            }
         }
         outBuf.append(attrBuf.toString());
         if (errorBuf.length() > 0) { // write ERRORMSG if we have errors for this BLOCK
            outBuf.append(", \"ERRORMSG\" : \"");
            outBuf.append(errorBuf.toString());
            outBuf.append("\"\n");
         } else {
            // The block count advances only for rows without errors, so rows carrying ERRORMSG
            // don't count toward the block-number limit.
            anEngine.updateCountBlockMap(name, cb);
         }
         outBuf.append("}");
         // With bulkRows 3, calls one and two append rows and raise bulkCounter to 2 and then 3.
         // The third call sees 3 == 3, so it closes dataList and the object, writes them, resets
         // the counter and empties the shared buffer. Non-root blocks always have both values at 1
         // and are written at once.
         if (bulkRows == bulkCounter) {
            outBuf.append("      ]}\n");
            bulkCounter = 1;
            writeOutput(outBuf.toString());
            outBuf.delete(0, outBuf.length()); // EMPTY BUFFER
         } else {
            bulkCounter++;
            if (bulkRows == 1) {
               writeOutput(outBuf.toString());
            }
         }
         // Saved so that the next call for this block resumes at the right batch position.
         anEngine.updateCountBlockMap(name+"_COUNTER", Integer.valueOf(bulkCounter));

      }
      List<DataProcessBlock> subBlocks = aBlock.getBlocks();
      size = subBlocks.size();
      int subCount = aCount+1;
      // Children run at depth aCount+1. A root block's children are written before its buffered
      // batch is flushed, so their table objects come before the parent's in the file.
      if (errorBuf.length() == 0) { // only process child nodes if we didn't have an error
         for (int i=0; i<size; i++) {
            DataProcessBlock block = subBlocks.get(i);
            // Duplicate-value state is reset for every child, including inactive ones that are
            // then skipped.
            block.resetDupValues();
            if (block.isInactive()) {
               continue;
            }
            block.setParentCurrentLine(aBlock.getCurrentLine());
            if (block.isUseParentLine()) {
               block.setCurrentLine(aBlock.getCurrentLine());
               block.setCurrentPage(aBlock.getCurrentPage());     
            }

            anEngine.processBlock(block,subCount);
         }
      }
   }
   
   public void writeHeaderOutput() throws Exception {
      
      if (fileUtil != null) {
         // Wraps all table objects in one outer JSON array, which closeOutput closes.
         fileUtil.writeFileStream("[\n");  // OPEN JSON ARRAY
      }
   }
   
   public void writeOutput(String aData) throws Exception {
      
      if (fileUtil != null) {
         // Each table object after the first follows a comma in the outer array.
         if (tableCount++ > 0) {
            fileUtil.writeFileStream(",");
         }
         fileUtil.writeFileStream(aData);
      }
   }
   
   public FileUtilIntf getFileUtil() {
      return fileUtil;
   }
   
   public void closeOutput() throws Exception {

      // flush any partially filled bulk buffers
      for (int i=0; i<outputRoots.size();i++) {
         // A batch that ended short of bulkRows still has an open object and dataList, so they are
         // closed here. Buffers that were just flushed are empty and are skipped.
         StringBuilder outBuf = outputBufs.get(i);
         if (outBuf.length() > 0) {
            outBuf.append("      ]}\n");
            writeOutput(outBuf.toString());
         }
      }         
      if (fileUtil != null) {
         // The outer array must be closed before the stream, otherwise the file ends without its
         // final bracket.
         fileUtil.writeFileStream("]\n"); // CLOSE JSON ARRAY
         fileUtil.closeFileStream();
      }
   }
   

}

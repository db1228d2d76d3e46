/*
 * Writes processed data blocks to a file as nested XML elements, one per block occurrence, with
 * each active field written as an attribute. openOutput selects the file service and name, and
 * writeHeaderOutput writes the XML declaration. processBlockDetail writes one element and goes
 * through the engine into child blocks, one indent level deeper; closeOutput then closes the
 * stream. A block whose fields report errors is written inside an XML comment together with a
 * RowErrors line, and its children are skipped.
 */
package com.cs.software.engine.dataprocess.writer;

import com.cs.software.api.FileUtilIntf;
import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.DataProcessWriterIntf;
import com.cs.software.engine.util.CloudFactory;
import com.cs.software.engine.util.XMLUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/* Convert data into XML format
*/
public class DataProcessXML implements DataProcessWriterIntf {

   protected CloudFactory cloudFactory;
   protected FileUtilIntf fileUtil;
   protected Map<String, String> outputMap;  
   protected String outputType;
   
   /**
    * Opens the output the same way as the JSON writer but with an ".xml" extension. A null or
    * "USE_DEFAULT" file name selects the template name plus a timestamp, and spaces in the file
    * name become underscores.
    */
   public void openOutput(DataProcessConfigIntf aConfig) throws Exception {

      if (cloudFactory == null) {
         cloudFactory = CloudFactory.getInstance();
      }      
      outputMap = aConfig.getOutputMap();
      outputType = outputMap.get("OutputType");
      if (outputType == null || outputType.isEmpty()) {
         outputType = "xml";
      } 
      String outputDir = outputMap.get("OutputDir");
      String outputFileName = outputMap.get("OutputFileName");     
      String bucket = outputMap.get("Bucket");
      String cloudTagStr = outputMap.get("CloudTag");
      
      CloudFactory.CloudTag cloudTag = CloudFactory.getCloudTag(cloudTagStr);
      fileUtil = (FileUtilIntf) cloudFactory.getCloudService(cloudTag, "FileService");
      
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
      
      String loaderFileName = "";
      if (outputFileName != null && !outputFileName.equalsIgnoreCase("USE_DEFAULT")) {
         loaderFileName += outputFileName+".xml";
      } else {
         loaderFileName += aConfig.getTemplateName()+"_"+dateFormat.format(new Date())+".xml";
      }
      loaderFileName = outputDir + File.separator + loaderFileName.replace(" ", "_");
      
      fileUtil.setBucketName(bucket);
      fileUtil.setFileName(loaderFileName);
      fileUtil.initFileStream(aConfig.getTemplateName(), ".tmp", true);
      
   }
   
   public void processBlockDetail(DataProcessEngine anEngine, DataProcessBlock aBlock, 
   int aCount) throws Exception {
      
      String name = aBlock.getName();
      
      // Occurrence number this row would have; it is stored back in the engine only when the row
      // has no errors.
      Integer cb = anEngine.getCountBlockMap(name);
      if (cb == null) {
         cb = Integer.valueOf(1);
      } else {
         cb = Integer.valueOf(cb.intValue() + 1);
      }
      
      StringBuffer outBuf = new StringBuffer();
      // Indents three spaces per nesting level, so aCount 2 gives six spaces before the tag.
      for (int i=0; i<aCount; i++) {
         outBuf.append("   ");
      }
      outBuf.append("<"+aBlock.getName());
      List<DataProcessField> fields = aBlock.getFields();
      StringBuffer attrBuf = new StringBuffer();
      StringBuffer errorBuf = new StringBuffer();
      int size = fields.size();
      for (int i=0; i<size; i++) {
      
         anEngine.setSkipDateFormat(false);
         DataProcessField field = fields.get(i);
         if (field.isInactive()) {
            continue;
         }
         anEngine.setErrorCode(0);
         String val = anEngine.processField(aBlock, field);
         attrBuf.append(" ");
         // Attributes are keyed by the field's name rather than its output name, and XMLUtil
         // escapes the value before it is quoted.
         attrBuf.append(field.getName());
         attrBuf.append("=\"");
         attrBuf.append(XMLUtil.convertToXml(val));
         attrBuf.append("\"");
         int errorCode = anEngine.getErrorCode();
         if (errorCode > 0) {
            errorBuf.append(" ");
            errorBuf.append(field.getName());
            // Code 200 is reported as a validation failure and any other positive code as a
            // field-level failure.
            if (errorCode == 200) {
               errorBuf.append("=\"Validation failure\"");
            } else {
               errorBuf.append("=\"Field level failure\"");
            }
         } else {
            // check for required field missing a value
            if ((val == null || val.equals("")) && field.isRequired()) {
               anEngine.setErrorCode(100);
               errorBuf.append(" ");
               errorBuf.append(field.getName());
               errorBuf.append("=\"Is Required\"");
            }
         }
      }
      outBuf.append(attrBuf.toString());
      // The comment opener is written before the element text, so the failed element, its
      // RowErrors line and any end tag all fall inside one comment, which closes at the end of the
      // method.
      if (errorBuf.length() > 0) {
         writeOutput("<!--\n");
      } else {
         anEngine.updateCountBlockMap(name, cb);
      }
      writeOutput(outBuf.toString());
      
      List<DataProcessBlock> subBlocks = aBlock.getBlocks();
      size = subBlocks.size();
      // A block with no child blocks is self-closed; otherwise the start tag stays open for
      // children and the end tag written further down.
      if (size == 0) {
         writeOutput("/>\n");
      } else {
         writeOutput(">\n");
      }
      if (errorBuf.length() > 0) { // write RowErrors if we have errors for this BLOCK
         for (int i=0; i<aCount; i++) {
            writeOutput("   ");
         }
         // Error entries reuse the attribute form, e.g. ` Qty="Is Required"`, so the comment reads
         // like an element carrying the failed field names.
         writeOutput("<RowErrors ");
         writeOutput(errorBuf.toString());
         writeOutput(">\n");
      }
      int subCount = aCount+1;
      // Children are skipped for a failed row, but the end tag below is still written, so the
      // commented-out element stays balanced.
      if (errorBuf.length() == 0) { // only process child nodes if we didn't have an error
         for (int i=0; i<size; i++) {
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
   
            anEngine.processBlock(block,subCount);
         }
      }
      // Only non-self-closed elements need an end tag, indented to match their start tag.
      if (size > 0) {
         for (int i=0; i<aCount; i++) {
            writeOutput("   ");
         }
         writeOutput("</"+aBlock.getName()+">\n");
      }
      if (errorBuf.length() > 0) { // close the comment around a failed BLOCK
         writeOutput("-->\n");
      }
      
   }
   
   public void writeHeaderOutput() throws Exception {
      
      if (fileUtil != null) {
         fileUtil.writeFileStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");  // HEADER FOR XML FILE
      }
   }
   
   public void writeOutput(String aData) throws Exception {
      
      if (fileUtil != null) {
         // Text goes straight to the stream with no separators, unlike in the JSON writer.
         fileUtil.writeFileStream(aData);
      }
   }
   
   public FileUtilIntf getFileUtil() {
      return fileUtil;
   }
   
   public void closeOutput() throws Exception {

      // Nothing more is written before the stream closes; the output ends with the last element or
      // comment.
      if (fileUtil != null) {
         fileUtil.closeFileStream();
      }
   }
   

}

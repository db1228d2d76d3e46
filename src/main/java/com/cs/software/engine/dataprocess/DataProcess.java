/*
 * Entry point of a run. The constructor binds the config and template JSON files with Jackson.
 * process builds the reader and writer by class name through ClassCache and connects to the
 * database unless the config skips it. It then runs the reader through open, load and template
 * steps, with the writer's output open around the template step. The getters let the reader and
 * writer reach the shared cache, config, writer, store and input file name.
 */
package com.cs.software.engine.dataprocess;

import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.util.ClassCache;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;

/**
 * The program's start: converts one input by a template, with the reader and writer the config
 * names. Usage: DataProcess <config.json> <template.json> [<input file>]
 */
public class DataProcess {

  private ClassCache classCache = new ClassCache();
  private DataProcessConfig dataProcessConfig;
  private DataProcessTemplate template;
  private DataProcessReaderIntf reader;
  private DataProcessWriterIntf writer;
  private DataStoreUtil dataStore;
  private String dataInputFileName;

  public DataProcess(String aConfigFileName, String aTemplateFileName, String anInputFileName) throws Exception {
    ObjectMapper objectMapper = new ObjectMapper();
    // A missing file or JSON that does not fit the class throws, and the constructor fails before
    // process can run.
    this.dataProcessConfig = objectMapper.readValue(new File(aConfigFileName), DataProcessConfig.class);
    this.template = objectMapper.readValue(new File(aTemplateFileName), DataProcessTemplate.class);
    this.dataInputFileName = anInputFileName;
  }

  public static void main(String[] args) throws Exception {
    // Fewer than two arguments prints the usage and ends the JVM with status 1.
    if (args.length < 2) {
      System.err.println("Usage: DataProcess <config.json> <template.json> [<input file>]");
      System.exit(1);
    }
    // The input file is optional; without a third argument it stays null.
    new DataProcess(args[0], args[1], args.length > 2 ? args[2] : null).process();
  }

  /**
   * Reads the whole input, then walks the template over it into the writer.
   */
  public void process() throws Exception {
    // The class names come from the "ReaderClass" key of the reader map and the "WriterClass" key
    // of the output map. A class that does not implement the interface fails this cast.
    this.reader = (DataProcessReaderIntf) this.classCache.generateObject(this.dataProcessConfig.getReaderMap().get("ReaderClass"));
    this.writer = (DataProcessWriterIntf) this.classCache.generateObject(this.dataProcessConfig.getOutputMap().get("WriterClass"));
    // With skipDB set, dataStore stays null, and loadDataFile and getDataStore see null.
    if (!this.dataProcessConfig.isSkipDB()) {
      this.dataStore = new DataStoreUtil();
      this.dataStore.connectToDB(this.dataProcessConfig.getDatabaseMap());
    }
    // No bucket name is given; only the file path, which may be null, is passed.
    this.reader.setFileData(null, this.dataInputFileName);
    // A reader with no input file (rows from SQL) is handed an empty one, so it opens no file.
    BufferedReader noInput = this.dataInputFileName == null ? new BufferedReader(new StringReader("")) : null;
    this.reader.openInput(this.dataProcessConfig, this.template, noInput);
    this.reader.loadDataFile(this, this.dataStore);
    // The output opens only after the whole input is loaded. It is closed before the reader shuts
    // down.
    this.writer.openOutput(this.dataProcessConfig);
    this.reader.processTemplate(this.template, this);
    this.writer.closeOutput();
    this.reader.shutdown();
  }

  public ClassCache getClassCache() {
    return this.classCache;
  }

  public DataProcessConfigIntf getDataProcessConfigIntf() {
    return this.dataProcessConfig;
  }

  public DataProcessWriterIntf getDataProcessWriter() {
    return this.writer;
  }

  public DataStoreUtil getDataStore() {
    return this.dataStore;
  }

  public String getDataInputFileName() {
    return this.dataInputFileName;
  }

  public String getInputFileShortName() {
    // Drops the directories, so "/in/2020/data.txt" gives "data.txt". No input file gives null.
    return this.dataInputFileName == null ? null : new File(this.dataInputFileName).getName();
  }

  public String getInputFileType() {
    return this.template.getInputFileType();
  }

  /**
   * Works only once process has created the writer; before that writer is null.
   */
  public void writeHeaderOutput() throws Exception {
    this.writer.writeHeaderOutput();
  }
}

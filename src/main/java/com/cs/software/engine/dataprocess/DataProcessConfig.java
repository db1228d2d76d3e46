package com.cs.software.engine.dataprocess;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.HashMap;
import java.util.Map;

/**
 * One run's settings, read from JSON: the match and function classes by key, the reader and
 * writer settings ("ReaderClass", "WriterClass" and their own keys), and the database map that
 * DataStoreUtil.connectToDB takes.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class DataProcessConfig implements DataProcessConfigIntf {

  private String templateName;
  /**
   * False when missing from the JSON, so a database connection is made unless the JSON sets it.
   */
  private boolean skipDB;
  /**
   * Each map starts empty, so a map missing from the JSON is empty rather than null, and a missing
   * key gives null.
   */
  private Map<String, String> functionMap = new HashMap<String, String>();
  private Map<String, String> matchMap = new HashMap<String, String>();
  private Map<String, String> readerMap = new HashMap<String, String>();
  private Map<String, String> outputMap = new HashMap<String, String>();
  /**
   * Not part of DataProcessConfigIntf; DataProcess reads it from this class.
   */
  private Map<String, String> databaseMap = new HashMap<String, String>();

  public String getTemplateName() {
    return templateName;
  }

  public boolean isSkipDB() {
    return skipDB;
  }

  public Map<String, String> getFunctionMap() {
    return functionMap;
  }

  public Map<String, String> getMatchMap() {
    return matchMap;
  }

  public Map<String, String> getReaderMap() {
    return readerMap;
  }

  public Map<String, String> getOutputMap() {
    return outputMap;
  }

  public Map<String, String> getDatabaseMap() {
    return databaseMap;
  }
}

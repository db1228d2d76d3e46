package com.cs.software.engine.dataprocess;

import com.cs.software.engine.datastore.DataStoreUtil;

import java.io.BufferedReader;

public interface DataProcessReaderIntf {

  /**
   * Called before openInput.
   */
  public void setFileData(String aBucketName, String aFilePath);

  /**
   * With a null reader the input is opened from the path given to setFileData.
   */
  public void openInput(DataProcessConfigIntf aConfig, DataProcessTemplateIntf aTemplate, BufferedReader aBufferedReader) throws Exception;

  /**
   * Runs before the writer opens, and aDataStore is null when the config skips the database.
   */
  public void loadDataFile(DataProcess aLoader, DataStoreUtil aDataStore) throws Exception;

  public String getHeader() throws Exception;

  public void processTemplate(DataProcessTemplateIntf aTemplate, DataProcess aDataProcess) throws Exception;

  public void shutdown() throws Exception;
}

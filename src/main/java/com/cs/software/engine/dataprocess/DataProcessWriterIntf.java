package com.cs.software.engine.dataprocess;

import com.cs.software.api.FileUtilIntf;

public interface DataProcessWriterIntf {

  /**
   * DataProcess opens the output only after the reader has loaded all input, and closes it before
   * the reader shuts down.
   */
  public void openOutput(DataProcessConfigIntf aConfig) throws Exception;

  public void writeHeaderOutput() throws Exception;

  /**
   * Writes one row of the block, then runs its active child blocks through the engine.
   */
  public void processBlockDetail(DataProcessEngine anEngine, DataProcessBlock aBlock, int aCount) throws Exception;

  public void writeOutput(String aData) throws Exception;

  public void closeOutput() throws Exception;

  public FileUtilIntf getFileUtil();
}

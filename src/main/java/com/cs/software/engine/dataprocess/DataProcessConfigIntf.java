/*
 * Read access to a run's settings. DataProcess takes the database map from the concrete
 * DataProcessConfig instead.
 */
package com.cs.software.engine.dataprocess;

import java.util.Map;

public interface DataProcessConfigIntf {

  public String getTemplateName();

  public boolean isSkipDB();

  public Map<String, String> getFunctionMap();

  public Map<String, String> getMatchMap();

  public Map<String, String> getReaderMap();

  public Map<String, String> getOutputMap();
}

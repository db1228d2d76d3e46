/*
 * The template as its users reach it: the root block, block variables, variables and named SQL by
 * tag, the input date format, file header positions, and named from-to value maps with a loaded
 * flag per map.
 */
package com.cs.software.engine.dataprocess;

import java.util.List;
import java.util.Map;

public interface DataProcessTemplateIntf {

  public DataProcessBlock getRootBlock();

  public List<DataProcessField> getBlockVariables() throws Exception;

  public DataProcessField getVariable(String aTag);

  public DataProcessSql getSql(String aSqlTag);

  public String getInputDateFormat();

  public void setHeadersToFile(Map<String, Integer> aFileHeader);

  public boolean isMapLoaded(String aMapString);

  public void setMapLoaded(String aMapString);

  public String getMapValue(String aName, String aFromValue);

  public void setMap(String aName, String aFromValue, String aToValue);
}

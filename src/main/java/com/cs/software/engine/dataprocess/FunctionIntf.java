package com.cs.software.engine.dataprocess;

/**
 * A function class named in the config's function map; aFunction is "KEY:args".
 */
public interface FunctionIntf {

  public void init(DataProcessConfigIntf aConfig, DataProcessEngine anEngine);

  /**
   * aFunction keeps its "KEY:" prefix, and FunctionFieldMath reads its arguments from after the
   * first ':'.
   */
  public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception;

  public String doColumnMath(DataProcessField aField, String aValue, String aSign, String aColumnValue) throws Exception;

  public boolean isSkipDateFormat();

  public void shutdown();
}

package com.cs.software.engine.dataprocess;

import java.util.List;

/**
 * A match class named in the config's match map by the text before the first ':' of a match.
 */
public interface MatchIntf {

  /**
   * Given the same config and engine as FunctionIntf.init.
   */
  public void init(DataProcessConfigIntf aConfig, DataProcessEngine anEngine);

  public void setFoundPosition(int aPosition);

  public int getFoundPosition();

  public void setFoundPositionLength(int aLength);

  public int getFoundPositionLength();

  public void setToken(String aToken, List<String> aTokenData);

  public String getToken();

  public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock) throws Exception;

  public void shutdown();
}

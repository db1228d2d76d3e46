/*
 * Match rule that reads a fixed position from the text after the first ':' of the match string and
 * stores it as the found position. Subclasses change only how that text becomes a position, so
 * init must run first for one that needs the engine.
 */
package com.cs.software.engine.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.MatchIntf;

import java.util.List;

/**
 * "COLUMN:n": found at position n, the 1-based column in token mode, the 1-based start or end
 * column in text mode.
 */
public class MatchColumn implements MatchIntf {

  protected DataProcessEngine engine;
  protected String token;
  protected int foundPosition;
  /**
   * Changed only through its setter; findMatch leaves it as it was.
   */
  protected int foundPositionLength;

  public void init(DataProcessConfigIntf aConfig, DataProcessEngine anEngine) {
    this.engine = anEngine;
  }

  public void setFoundPosition(int aPosition) {
    this.foundPosition = aPosition;
  }

  public int getFoundPosition() {
    return this.foundPosition;
  }

  public void setFoundPositionLength(int aLength) {
    this.foundPositionLength = aLength;
  }

  public int getFoundPositionLength() {
    return this.foundPositionLength;
  }

  public void setToken(String aToken, List<String> aTokenData) {
    this.token = aToken;
  }

  public String getToken() {
    return this.token;
  }

  public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock) throws Exception {
    // Text after the first ':' is trimmed and parsed, e.g. "COLUMN: 4" gives 4; text that is not a
    // number makes Integer.valueOf throw NumberFormatException.
    Integer position = getPosition(aMatch.substring(aMatch.indexOf(':') + 1).trim());
    // A null position and positions below 1 are no match, and foundPosition keeps its earlier
    // value.
    if (position == null || position < 1) {
      return false;
    }
    this.foundPosition = position;
    return true;
  }

  /**
   * The position the text after "KEY:" names.
   */
  protected Integer getPosition(String aValue) {
    return Integer.valueOf(aValue);
  }

  public void shutdown() {
  }
}

package com.cs.software.engine.match;

/**
 * "HEADER:name": found at the column of that name in the input's header row, or of a field alias
 * the template recorded for it.
 */
public class MatchHeader extends MatchColumn {

  @Override
  protected Integer getPosition(String aValue) {
    // A null from the engine makes findMatch return false instead of throwing.
    return this.engine.getHeaderPosition(aValue);
  }
}

/*
 * Template block bound by Jackson through its fields alone. Setters and getters are hidden from
 * Jackson, so the setters here fill only the run state. Every getter is a plain read except
 * getOutputName. The ignored fields are filled while the template runs: child blocks through
 * addBlock, then the page list, line and page positions and the set of values already seen.
 */
package com.cs.software.engine.dataprocess;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One block of a template: how its rows are found (matches, pages, counts, token) and its fields.
 * Only the settings go to JSON; the child blocks are rebuilt by the template's addBlock from each
 * block's parent, and the run state stays out.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DataProcessBlock {

  private String name;
  private String parent;
  private String occurrence;
  private String outputName;
  private String token;
  private String matchStart;
  private String matchStart2;
  private String matchNext;
  private String matchNext2;
  private String matchEnd;
  /**
   * The int settings are 0 and the booleans false when the JSON leaves them out.
   */
  private int pageStart;
  private int pageEnd;
  private int number;
  private int minNumber;
  private boolean headerRecord;
  private boolean processEndMatch;
  private boolean useParentLine;
  private boolean inactive;
  private String duplicateFieldName;
  private String bulkOutputRows;
  /**
   * Starts empty, so a block whose JSON has no fields gives an empty list rather than null.
   */
  private List<DataProcessField> fields = new ArrayList<DataProcessField>();

  /**
   * Ignored by Jackson, so child blocks enter only through addBlock.
   */
  @JsonIgnore private List<DataProcessBlock> blocks = new ArrayList<DataProcessBlock>();
  /**
   * A HashSet, so each value is held once and lookups are exact and case-sensitive.
   */
  @JsonIgnore private Set<String> dupValues = new HashSet<String>();
  /**
   * Null until setPageList is called.
   */
  @JsonIgnore private List<String> pageList;
  @JsonIgnore private String fullPage;
  @JsonIgnore private int currentLine;
  @JsonIgnore private int currentPage;
  @JsonIgnore private int endLineNumber;
  @JsonIgnore private int parentCurrentLine;
  @JsonIgnore private boolean rootBlock;

  public String getName() {
    return name;
  }

  public String getParent() {
    return parent;
  }

  public String getOccurrence() {
    return occurrence;
  }

  public String getOutputName() {
    // Never null, the same as DataProcessField.getOutputName.
    if (outputName == null) {
      return "";
    }
    return outputName;
  }

  public String getToken() {
    return token;
  }

  public String getMatchStart() {
    return matchStart;
  }

  public String getMatchStart2() {
    return matchStart2;
  }

  public String getMatchNext() {
    return matchNext;
  }

  public String getMatchNext2() {
    return matchNext2;
  }

  public String getMatchEnd() {
    return matchEnd;
  }

  public int getPageStart() {
    return pageStart;
  }

  public int getPageEnd() {
    return pageEnd;
  }

  public int getNumber() {
    return number;
  }

  public int getMinNumber() {
    return minNumber;
  }

  public boolean isHeaderRecord() {
    return headerRecord;
  }

  public boolean isProcessEndMatch() {
    return processEndMatch;
  }

  public boolean isUseParentLine() {
    return useParentLine;
  }

  public boolean isInactive() {
    return inactive;
  }

  public String getDuplicateFieldName() {
    return duplicateFieldName;
  }

  public String getBulkOutputRows() {
    return bulkOutputRows;
  }

  /**
   * The live list is returned, so a change made by a caller changes the block.
   */
  public List<DataProcessField> getFields() {
    return fields;
  }

  /**
   * Returns the live child list in the order addBlock received the blocks.
   */
  public List<DataProcessBlock> getBlocks() {
    return blocks;
  }

  public void addBlock(DataProcessBlock aBlock) {
    blocks.add(aBlock);
  }

  /**
   * Exact match: "ABC" and "abc" are different values.
   */
  public boolean isDupValue(String aValue) {
    return dupValues.contains(aValue);
  }

  public void addDupValue(String aValue) {
    dupValues.add(aValue);
  }

  /**
   * Empties the set, so every value counts as new again.
   */
  public void resetDupValues() {
    dupValues.clear();
  }

  public List<String> getPageList() {
    return pageList;
  }

  /**
   * Keeps the caller's list itself, not a copy.
   */
  public void setPageList(List<String> aPageList) {
    pageList = aPageList;
  }

  public void setFullPage(String aPage) {
    fullPage = aPage;
  }

  public int getCurrentLine() {
    return currentLine;
  }

  public void setCurrentLine(int aLine) {
    currentLine = aLine;
  }

  public int getCurrentPage() {
    return currentPage;
  }

  public void setCurrentPage(int aPage) {
    currentPage = aPage;
  }

  public int getEndLineNumber() {
    return endLineNumber;
  }

  public void setEndLineNumber(int aLine) {
    endLineNumber = aLine;
  }

  public int getParentCurrentLine() {
    return parentCurrentLine;
  }

  public void setParentCurrentLine(int aLine) {
    parentCurrentLine = aLine;
  }

  public void setRootBlock(boolean aFlag) {
    rootBlock = aFlag;
  }
}

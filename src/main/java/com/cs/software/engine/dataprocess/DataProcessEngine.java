/*
 * Extracts field values from paged text input, following a template of blocks and fields, and
 * passes each matched row to a writer. processTemplate binds the process, its config, the writer
 * and the template, and resets the per-run maps. It then runs processBlock on the root block.
 * processBlock finds rows across pages with line-match rules: the first header-record row fills
 * the column header map, and every other row goes to the writer's processBlockDetail, which can
 * call back into processField. processField picks a line and narrows it with start and end matches
 * and column positions. It then applies defaults, conversions, data-type formatting and
 * validations, and stores the result under "$F{name}". Match and function classes come from config
 * maps, and SQL lookups run through the data store. Much mutable state is shared between calls
 * (foundPos, foundPosLen, token, tokenData, lineTxt), so a later step reads what the previous
 * match call left there.
 */
package com.cs.software.engine.dataprocess;

import com.cs.software.engine.dataprocess.function.FunctionFieldMath;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.ClassCache;
import com.cs.software.engine.util.XMLUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessEngine {

  private static Logger cat = LoggerFactory.getLogger(DataProcessEngine.class.getName());

  /**
   * Returned only by getDefError; nothing in this class assigns it to errorCode.
   */
  private static final int DEF_ERROR_CODE = -9119;

  // this is used to build up the error map for this files data error
  private Map<String, List<Map<String, Object>>> errorMap;

  /**
   * Supplies the root block, block variables, named SQL definitions, lookup maps and the input
   * date format.
   */
  private DataProcessTemplateIntf template;

  private DataProcessConfigIntf dataProcessConfig;

  private DataProcess dataProcess;

  /**
   * Marked as root in processTemplate and used as the block context when header-time variables are
   * evaluated.
   */
  private DataProcessBlock rootBlock;

  private DataProcessWriterIntf writerIntf;

  /**
   * Variables keyed by plain name, read by "VAR:" defaults and conversions; filled when the header
   * row is found and through setVariable.
   */
  private Map<String, String> varDataMap;

  /**
   * Per-block row counts kept by callers through updateCountBlockMap; getCount reports the largest
   * single value. Null until processTemplate runs.
   */
  private Map<String, Integer> countBlockMap;

  /**
   * Per-block error counts, updated through updateCountErrorBlockMap or addCountErrorBlockMap;
   * getErrorCount reports the largest single value.
   */
  private Map<String, Integer> countErrorBlockMap;

  /**
   * Maps trimmed, uppercased header text to its 1-based column number; built by processHeader from
   * the first header-record row.
   */
  private Map<String, Integer> headerMap;

  /**
   * Holds "$F{name}" field values and "$V{name}" variables under those full placeholder keys;
   * doSubstitution and the SQL parameter lookups read it. Cleared at the start of each
   * processTemplate.
   */
  private Map<String, String> processDataMap;

  /**
   * Cache for runFieldSql keyed by tag, SQL text and parameter values; processTemplate does not
   * reset it, so entries persist across runs on the same engine.
   */
  private Map<String, String> fieldSqlMap;

  /**
   * Cache for runValidateSql with the same key form; it stores false results too and is also kept
   * across processTemplate calls.
   */
  private Map<String, Boolean> validateSqlMap;

  /**
   * Names of data store metadata entries created by SQL lookups, so releaseMetadataResources can
   * remove each one afterwards.
   */
  private Set<String> metaReferences;

  /**
   * The current thread id, used as the first part of each metadata reference name, so the names
   * differ between threads.
   */
  private String metaPrefix;

  /**
   * Tokens of the most recently split line; processBlock drops them after each row search so they
   * do not carry over to the row's field processing.
   */
  private List<String> tokenData;

  private List<String> pages;

  private List<List<String>> pageList;

  /**
   * When non-null, each listed 1-based column is combined with the found token through
   * FunctionFieldMath, using the sign at the same index in tokenSign (or "+" when absent). Reset
   * before each field match.
   */
  private int[] foundPosList;

  private String[] tokenSign;

  private String errorMessage;
  private String fileDate;
  private String dataType;
  private String token;
  /**
   * When non-null, it replaces the block token everywhere a line is split.
   */
  private String fileToken;
  private String lineTxt;
  private String headerTxt;
  private int errorCode;
  /**
   * Written back from the match class after every string match; a value of -1 means no position
   * was found.
   */
  private int foundPos; // used by findMatch method to records its position in line
  private int endLineNumber; // used by findMatch it records the position of the end in line
  private int foundPosLen; // length of match
  /**
   * Copied from the last function class run by doFunctions; while true, DATE formatting in
   * processField is skipped for the current field.
   */
  private boolean skipDateFormat = false;
  /**
   * Once true, later header-record rows are passed to the writer instead. processTemplate does not
   * reset it.
   */
  private boolean headerSetFlag;

  /**
   * Only varDataMap is created here; the count maps and processDataMap are created in
   * processTemplate, which must therefore run before field processing or the count accessors.
   */
  public DataProcessEngine() {
    this.errorCode = 0;
    this.errorMessage = "";
    this.headerSetFlag = false;
    this.varDataMap = new HashMap<String, String>();
  }

  /**
   * Removes every metadata entry registered by SQL lookups from the data store and then drops the
   * set. Afterwards metaReferences is null, so processTemplate has to run again before another SQL
   * lookup, because it recreates the set.
   */
  protected void releaseMetadataResources() throws Exception {
    if (DataProcessEngine.cat.isDebugEnabled()) {
      DataProcessEngine.cat.debug("=====  Releasing Metadata Cache Resources");
    }
    if (this.metaReferences != null) {
      DataStoreUtil dataStore = this.dataProcess.getDataStore();
      if (dataStore != null) {
        Iterator<String> it = this.metaReferences.iterator();
        while (it.hasNext()) {
          String refName = it.next();
          dataStore.removeMetadata(refName);
        }
      }
      // The set is cleared even when the process has no data store, in which case nothing is
      // removed from a store.
      this.metaReferences.clear();
      this.metaReferences = null;
    }
  }

  public String getLineText() {
    return this.lineTxt;
  }

  /**
   * Splits a line on aTag, which String.split treats as a regular expression, so regex
   * metacharacters in a token need escaping; trailing empty fields are dropped by split. A piece
   * wrapped in quotes loses them. A piece that only starts with a quote opens a run that rejoins
   * the following pieces with aTag until a piece ends with a quote. Example: a,"b,c",d split on
   * "," gives the tokens a, b,c and d. A quote run still open at the end of the line is not added
   * to the tokens.
   */
  private List<String> getTokens(String anInput, String aTag) throws Exception {
    List<String> tokens = new ArrayList<>();
    boolean startQ = false;
    StringBuffer buf = null;
    String[] fields = anInput.split(aTag);
    for (int i = 0; i < fields.length; i++) {
      String data = fields[i];
      if (data == null) {
        data = "";
      } else {
        data.trim();
      }
      if (!startQ) {
        int len = data.length();
        if (len == 0) {
          tokens.add(data);
        } else if ((len > 1) && (data.charAt(0) == '"') && (data.charAt(len - 1) == '"')) {
          String tmpData = data.substring(1, len - 1);
          tokens.add(tmpData);
        } else if (data.charAt(0) == '"') {
          startQ = true;
          buf = new StringBuffer();
          buf.append(data.substring(1));
        } else {
          tokens.add(data);
        }
      } else {
        // we are started a quoted field.
        // add until we see an ending quote
        if (data.length() == 0) {
          buf.append(aTag);
          buf.append(data);
        } else if (data.endsWith("\"")) {
          startQ = false;
          buf.append(aTag);
          buf.append(data.substring(0, data.length() - 1));
          tokens.add(buf.toString());
          buf = null;
        } else {
          buf.append(aTag);
          buf.append(data);
        }
      }
    }
    return tokens;
  }

  /**
   * aPages holds each page's full text and aPageList each page's lines, both indexed from 0 in the
   * same order. It must be called before processTemplate, which reads page 0.
   */
  public void setData(List<String> aPages, List<List<String>> aPageList) {
    this.pages = aPages;
    this.pageList = aPageList;
  }

  /**
   * Runs one template over the data set by setData. It binds the collaborators, creates fresh
   * count maps, clears or creates processDataMap and metaReferences, points the root block at page
   * 1, writes header output and processes the root block. FileDate and DataType are then read from
   * fields with those names.
   */
  public void processTemplate(DataProcessTemplateIntf aTemplate, DataProcess aDataProcess) throws Exception {
    this.dataProcess = aDataProcess;
    this.dataProcessConfig = this.dataProcess.getDataProcessConfigIntf();
    this.writerIntf = aDataProcess.getDataProcessWriter();
    this.template = aTemplate;
    this.countBlockMap = new HashMap<>();
    this.countErrorBlockMap = new HashMap<>();
    if (this.processDataMap != null) {
      this.processDataMap.clear();
    } else {
      this.processDataMap = new HashMap<>();
    }
    if (this.metaReferences != null) {
      this.metaReferences.clear();
    } else {
      this.metaReferences = new HashSet<>();
    }
    // Reference names for this run start with the calling thread's id.
    this.metaPrefix = "" + Thread.currentThread().getId();
    this.rootBlock = this.template.getRootBlock();
    this.rootBlock.setRootBlock(true);
    // default page 1
    int tmpCurrent = 0;
    // Index 0 is page 1, so setData must have supplied at least one page.
    String fullPage = this.pages.get(tmpCurrent); // can be used if block matches output full page
    List<String> pageData = this.pageList.get(tmpCurrent);
    this.rootBlock.setFullPage(fullPage);
    this.rootBlock.setPageList(pageData);
    // Header output is written before any block rows reach the writer.
    aDataProcess.writeHeaderOutput();
    this.processBlock(this.rootBlock, 0);
    this.fileDate = this.processDataMap.get("$F{FileDate}");
    this.dataType = this.processDataMap.get("$F{DataType}");
    // Any positive code, such as the 200 set by a failed validation, turns the run into a failure
    // message; getErrorCode still returns the raw code.
    if (this.errorCode > 0) {
      this.errorMessage = "Data Process Conversion failed found errors, errorCode: " + this.errorCode;
    }
  }

  /**
   * Repeats over rows for one block: the first pass uses matchStart, later passes advance one line
   * and use matchNext. Both roll onto following pages up to pageEnd. A page end of -1 means all
   * pages. Processing stops at -2 or on the end marker, when a pass finds no row, after one row
   * when number is 1, or once number rows are counted. minNumber forces that many passes even without a match.
   */
  public void processBlock(DataProcessBlock aBlock, int aCount) throws Exception {
    boolean processing = true;
    int currentLine = 0;
    // A block that uses its parent's line starts searching at the row where the parent block
    // currently stands.
    if (aBlock.isUseParentLine()) {
      currentLine = aBlock.getParentCurrentLine();
    }
    int tmpCounter = 0;
    int pageStart = aBlock.getPageStart();
    int pageEnd = aBlock.getPageEnd();
    // pageEnd is a 1-based bound that is capped at the page count: with 5 pages, -1 becomes 5 and
    // 9 also becomes 5.
    if (pageEnd == -1) {
      pageEnd = this.pages.size();
    }
    if (pageEnd > this.pages.size()) {
      pageEnd = this.pages.size();
    }
    while (processing) {
      int minNum = aBlock.getMinNumber();
      int num = aBlock.getNumber();
      boolean foundRow = false;
      boolean doNext = false;
      // The block keeps its page between calls. A page of 0 means it has not been positioned yet,
      // so pageStart is used. The first pass of each call (tmpCounter 0) searches with matchStart,
      // and later passes with matchNext.
      int currentPage = aBlock.getCurrentPage();
      if (currentPage == 0) {
        currentPage = pageStart;
      } else if (tmpCounter == 0) {
        doNext = false;
      } else {
        doNext = true;
      }
      // A pageStart of 0 is read as page 1; pages are 1-based here and become 0-based only when
      // indexing the lists.
      if (currentPage == 0) {
        currentPage = 1; // must be at least 1
      }
      int tmpCurrent = currentPage - 1; // this is 0 based
      if ((tmpCurrent < 0) || (tmpCurrent >= this.pages.size())) {
        DataProcessEngine.cat.error("Invalid page number: " + tmpCurrent);
      }
      String fullPage = this.pages.get(tmpCurrent); // can be used if block matches output full page
      List<String> pageData = this.pageList.get(tmpCurrent);
      aBlock.setCurrentPage(currentPage);
      aBlock.setFullPage(fullPage);
      aBlock.setPageList(pageData);
      // get matching strings if they exist
      String matchStart = aBlock.getMatchStart();
      if (matchStart == null) {
        matchStart = "";
      }
      String matchStart2 = aBlock.getMatchStart2();
      String matchNext = aBlock.getMatchNext();
      if (matchNext == null) {
        matchNext = "";
      }
      String matchNext2 = aBlock.getMatchNext2();
      String matchEnd = aBlock.getMatchEnd();
      if (matchEnd == null) {
        matchEnd = "";
      }
      if (doNext) {
        // The next row is searched from one line after the previous row, so the same line is not
        // found again.
        currentLine++;
        currentLine = this.findMatch(pageData, currentLine, matchNext, matchNext2, matchEnd, false, aBlock);
        int tmpCurrentLine = currentLine;
        while (((tmpCurrentLine == -2) || (tmpCurrentLine == -1)) && (pageEnd > currentPage)) {
          tmpCurrentLine = 0;
          currentPage++;
          tmpCurrent = currentPage - 1; // this is 0 based
          fullPage = this.pages.get(tmpCurrent); // can be used if block matches output full page
          pageData = this.pageList.get(tmpCurrent);
          aBlock.setCurrentPage(currentPage);
          aBlock.setFullPage(fullPage);
          aBlock.setPageList(pageData);
          currentLine = 0;
          currentLine = this.findMatch(pageData, currentLine, matchNext, matchNext2, matchEnd, false, aBlock);
          tmpCurrentLine = currentLine;
        }
      } else {
        currentLine = this.findMatch(pageData, currentLine, matchStart, matchStart2, matchEnd, aBlock.isUseParentLine(), aBlock);
        int tmpCurrentLine = currentLine;
        // For start searches only -1 rolls over. tmpCurrentLine is set to 0 first, so the loop
        // ends when no page is left, leaving currentLine at -1.
        while (tmpCurrentLine == -1) {
          tmpCurrentLine = 0;
          if (pageEnd > currentPage) {
            currentPage++;
            tmpCurrent = currentPage - 1; // this is 0 based
            fullPage = this.pages.get(tmpCurrent); // can be used if block matches output full page
            pageData = this.pageList.get(tmpCurrent);
            aBlock.setCurrentPage(currentPage);
            aBlock.setFullPage(fullPage);
            aBlock.setPageList(pageData);
            currentLine = 0;
            currentLine = this.findMatch(pageData, currentLine, matchStart, matchStart2, matchEnd, aBlock.isUseParentLine(), aBlock);
            tmpCurrentLine = currentLine;
          }
        }
      }
      // processing go on... set up next row processing
      if (this.tokenData != null) {
        this.tokenData.clear();
        this.tokenData = null;
      }
      // The row line and end marker are stored on the block for processHeader, processField and
      // the writer to read.
      aBlock.setCurrentLine(currentLine);
      aBlock.setEndLineNumber(this.endLineNumber);
      // A found line makes a row. Otherwise minNumber forces rows with a negative line until that
      // many passes have run. Example: with minNumber 2 and no match, passes 0 and 1 produce rows
      // and pass 2 stops. A block on its parent's line also counts as found.
      if (currentLine >= 0) {
        foundRow = true;
      } else if (minNum > 0) {
        if (tmpCounter < minNum) {
          foundRow = true;
        } else {
          processing = false;
          foundRow = false;
        }
      } else if (aBlock.isUseParentLine()) {
        foundRow = true;
      } else {
        processing = false;
      }
      // -2 means the data or the block end was reached, which stops the block even when minNumber
      // would force more rows.
      if (currentLine == -2) {
        processing = false;
        foundRow = false;
      }
      this.endLineNumber = aBlock.getEndLineNumber();
      // An end marker found during the search stops the block before this row, unless the block
      // processes its end match. In that case the end row is still output and the check after it
      // stops the loop.
      if ((!aBlock.isProcessEndMatch()) && (this.endLineNumber == -2)) {
        processing = false;
        foundRow = false;
      }
      if (foundRow) {
        // Only the first header-record row builds the header map. Template variables are then
        // evaluated once against the root block and stored both under their plain name and as
        // "$V{name}". This row is not passed to the writer.
        if ((!this.headerSetFlag) && (aBlock.isHeaderRecord())) {
          this.processHeader(aBlock);
          this.template.setHeadersToFile(this.headerMap);
          // lets initialize any variables at the point of the header setting
          List<DataProcessField> vars = this.template.getBlockVariables();
          for (int i = 0; i < vars.size(); i++) {
            DataProcessField field = vars.get(i);
            String val = this.processField(this.rootBlock, field);
            this.varDataMap.put(field.getName(), val);
            this.processDataMap.put("$V{" + field.getName() + "}", val);
          }
        } else {
          // The writer gets the engine, the block (positioned at the found row) and the caller's
          // count.
          this.writerIntf.processBlockDetail(this, aBlock, aCount);
        }
      }
      // Every pass is counted, including forced rows and the header row.
      tmpCounter++;
      this.endLineNumber = aBlock.getEndLineNumber();
      if (this.endLineNumber == -2) {
        processing = false;
        foundRow = false;
      }
      // A number of 1 stops after one pass. A number of 0 or less can never equal the counter
      // after its increment, so it sets no limit.
      if (num == 1) {
        processing = false;
      }
      if (num == tmpCounter) {
        processing = false;
      }
    }
  }

  /**
   * Reads the block's current line, splits it with the block token (or fileToken), and maps each
   * token to its 1-based column, with newlines turned into spaces and the text trimmed and
   * uppercased. Example: "Id,Name" gives {ID=1, NAME=2} and headerTxt "ID,NAME"; for a repeated
   * name the later column wins. When called from processBlock with no token, tokenData is still
   * null from processBlock's reset, so no map is built and headerSetFlag stays false.
   */
  public void processHeader(DataProcessBlock aBlock) throws Exception {
    List<String> pageData = null;
    // A page of 0 uses the list already set on the block; any other value is a 1-based page
    // number.
    int pageNum = aBlock.getCurrentPage();
    if (pageNum == 0) {
      pageData = aBlock.getPageList();
    } else {
      pageNum--;
      pageData = this.pageList.get(pageNum);
    }
    this.lineTxt = null;
    int lineNum = aBlock.getCurrentLine();
    // -1 is read as the first line; other negative values leave lineTxt null and build no header.
    if (lineNum == -1) {
      lineNum = 0;
    }
    if (lineNum >= 0) {
      this.lineTxt = pageData.get(lineNum);
      this.token = aBlock.getToken();
      if (this.token != null) {
        if (this.fileToken != null) {
          this.token = this.fileToken;
        }
        this.tokenData = this.getTokens(this.lineTxt, this.token);
      }
      // now get the header postions map
      if (this.tokenData != null) {
        this.headerMap = new HashMap<>();
        this.headerSetFlag = true;
        this.headerTxt = null;
        for (int i = 0; i < this.tokenData.size(); i++) {
          String tmp = this.tokenData.get(i);
          if (tmp != null) {
            tmp = tmp.replace("\n", " ");
            this.headerMap.put(tmp.trim().toUpperCase(), Integer.valueOf(i + 1));
            if (this.headerTxt == null) {
              this.headerTxt = tmp.trim().toUpperCase();
            } else {
              this.headerTxt = this.headerTxt + "," + tmp.trim().toUpperCase();
            }
          } else {
            this.headerMap.put("", Integer.valueOf(i + 1));
          }
        }
      }
    }
  }

  /**
   * Returns the comma-joined header names, or null before a header has been read.
   */
  public String getHeaderStr() {
    try {
      return this.headerTxt;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Computes one field's value for the block's current row and returns it as a string, or "" when
   * nothing is found and no default applies. The chosen line is narrowed by start and end matches
   * and by column positions. Empty results take the field default; the value then passes through
   * the conversions in order, then data-type formatting, then the validations. The result is
   * stored in processDataMap under "$F{name}". The block's current line is saved first and
   * restored before each return, so evaluating a field does not move the row.
   */
  public String processField(DataProcessBlock aBlock, DataProcessField aField) throws Exception {
    Object val = null;
    List<String> pageData = null;
    int currentlineNum = aBlock.getCurrentLine();
    // A pageNumber of 0 reads the block's current page; otherwise it is a 1-based page number.
    int pageNum = aField.getPageNumber();
    if (pageNum == 0) {
      pageData = aBlock.getPageList();
    } else {
      pageNum--;
      pageData = this.pageList.get(pageNum);
    }
    String tmp;
    this.lineTxt = null;
    boolean loopUntilFound = false;
    // A lineNumber of 0 uses the current row. -1 scans from the first line until the start match
    // hits. A positive number with offset "-" counts that many lines up from the current row, with
    // any other offset down, and with no offset it is an absolute 1-based line. Example with the
    // current row at 10 and lineNumber 2: "-" gives 8, "+" gives 12, no offset gives 1.
    int lineNum = aField.getLineNumber();
    if (lineNum == 0) {
      lineNum = aBlock.getCurrentLine();
    } else if (lineNum == -1) {
      lineNum = 0;
      loopUntilFound = true;
    } else {
      // need to check for line offset
      String lineOffset = aField.getLineOffset();
      if ((lineOffset != null) && (!lineOffset.equals(""))) {
        if (lineOffset.equals("-")) {
          int tmpLineNum = aBlock.getCurrentLine();
          lineNum = tmpLineNum - lineNum;
        } else {
          int tmpLineNum = aBlock.getCurrentLine();
          lineNum = tmpLineNum + lineNum;
        }
      } else {
        lineNum--;
      }
    }
    // The body runs once unless scanning. A negative line, such as the -1 row of a forced
    // minNumber pass, skips it entirely, leaving val null so the default applies.
    while (lineNum >= 0) {
      if ((lineNum >= 0) && (lineNum < pageData.size())) {
        this.lineTxt = pageData.get(lineNum);
        this.token = aBlock.getToken();
        if (this.token != null) {
          if (this.fileToken != null) {
            this.token = this.fileToken;
          }
          this.tokenData = this.getTokens(this.lineTxt, this.token);
        }
        String matchStart = aField.getFieldStartMatch();
        String matchEnd = aField.getFieldEndMatch();
        // With a token, foundPos is a 1-based column and the line becomes that token. Without a
        // token, a "COLUMN:" match stores foundPos as the field's start column (kept on the field
        // object for later rows), and any other match cuts the line from foundPos on.
        if ((matchStart != null) && (!matchStart.equals(""))) {
          this.foundPosList = null;
          this.tokenSign = null;
          this.foundPosLen = 0;
          this.foundPos = -1;
          boolean found = this.findMatch(this.lineTxt, 0, matchStart, true, aBlock);
          if (DataProcessEngine.cat.isDebugEnabled()) {
            DataProcessEngine.cat.debug(found + " " + this.foundPos + " " + this.lineTxt);
          }
          // A hit ends a -1 scan at this line.
          if (found && (this.foundPos >= 0)) {
            loopUntilFound = false;
            if (this.token != null) {
              // A column of 0, or one past the token count, yields an empty value rather than an
              // index error.
              if (this.foundPos <= 0) {
                this.lineTxt = "";
              } else if (this.foundPos <= this.tokenData.size()) {
                this.lineTxt = this.tokenData.get(this.foundPos - 1);
                if (this.foundPosList != null) {
                  // need to do some minuses or add stuff
                  int signPos = 0;
                  // Each extra column is folded into the running value by
                  // FunctionFieldMath.doColumnMath, together with its sign and that column's
                  // token. Columns past the token count are skipped, but their sign slot is still
                  // consumed.
                  for (int q = 0; q < this.foundPosLen; q++) {
                    String sign = null;
                    if (this.tokenSign.length > signPos) {
                      sign = this.tokenSign[signPos];
                    }
                    if ((sign == null) || (sign.equals(""))) {
                      sign = "+";
                    }
                    if (this.foundPosList[q] <= this.tokenData.size()) {
                      int tmpNum = this.foundPosList[q] - 1;
                      String tmpValue = this.tokenData.get(tmpNum);
                      FunctionIntf fieldMath = new FunctionFieldMath();
                      fieldMath.init(this.dataProcessConfig, this);
                      this.lineTxt = fieldMath.doColumnMath(aField, this.lineTxt, sign, tmpValue);
                    }
                    signPos++;
                  }
                }
              } else {
                this.lineTxt = "";
              }
            } else {
              if ((matchStart != null) && (matchStart.startsWith("COLUMN:"))) {
                aField.setFieldStart(this.foundPos);
              } else {
                this.lineTxt = this.lineTxt.substring(this.foundPos);
              }
            }
          } else {
            // A failed start match with no position empties the line, so the value falls back to
            // the default; during a -1 scan the search moves to the next line.
            if (this.foundPos < 0) {
              this.lineTxt = "";
            }
          }
        }
        // The end match is applied to whatever the start step left, not to the original line.
        if ((matchEnd != null) && (!matchEnd.equals(""))) {
          this.foundPosList = null;
          this.tokenSign = null;
          this.foundPosLen = 0;
          boolean found = this.findMatch(this.lineTxt, 0, matchEnd, true, aBlock);
          if (found) {
            // A position of 0 or less empties the value in both token and plain-text modes.
            if (this.foundPos <= 0) {
              this.lineTxt = "";
            } else if (this.token != null) {
              if (this.foundPos == 0) {
                this.lineTxt = "";
              } else if (this.foundPos <= this.tokenData.size()) {
                this.lineTxt = this.tokenData.get(this.foundPos - 1);
                if (this.foundPosList != null) {
                  // need to do some minuses or add stuff
                  int signPos = 0;
                  for (int q = 0; q < this.foundPosLen; q++) {
                    String sign = null;
                    if (this.tokenSign.length > signPos) {
                      sign = this.tokenSign[signPos];
                    }
                    if ((sign == null) || (sign.equals(""))) {
                      sign = "+";
                    }
                    if (this.foundPosList[q] <= this.tokenData.size()) {
                      int tmpNum = this.foundPosList[q] - 1;
                      String tmpValue = this.tokenData.get(tmpNum);
                      FunctionIntf fieldMath = new FunctionFieldMath();
                      fieldMath.init(this.dataProcessConfig, this);
                      this.lineTxt = fieldMath.doColumnMath(aField, this.lineTxt, sign, tmpValue);
                    }
                    signPos++;
                  }
                }
              } else {
                this.lineTxt = "";
              }
            } else {
              if ((matchEnd != null) && (matchEnd.startsWith("COLUMN:"))) {
                aField.setFieldEnd(this.foundPos);
              } else {
                // Keeps the text before the found position: a foundPos of 5 keeps the first 4
                // characters.
                this.lineTxt = this.lineTxt.substring(0, this.foundPos - 1);
              }
            }
          }
        }
        // now we may have cut down the line
        int fieldStart = aField.getFieldStart();
        int fieldEnd = aField.getFieldEnd();
        // fieldStart and fieldEnd are 1-based inclusive. Start 3 and end 6 on "abcdefgh" give
        // "cdef". An end beyond the line, or no end, takes the rest. An end less than start is
        // raised to start, giving one character. A start beyond the line gives "".
        if (fieldStart > 0) {
          if ((fieldEnd > 0) && (fieldStart > fieldEnd)) {
            fieldEnd = fieldStart;
          }
          if (fieldStart > this.lineTxt.length()) {
            fieldStart = this.lineTxt.length() + 1;
          }
          if (fieldEnd > 0) {
            if (fieldEnd > this.lineTxt.length()) {
              val = this.lineTxt.substring(fieldStart - 1).trim();
            } else {
              val = this.lineTxt.substring(fieldStart - 1, fieldEnd).trim();
            }
          } else {
            val = this.lineTxt.substring(fieldStart - 1).trim();
          }
        } else if (fieldEnd > 0) {
          if (fieldEnd > this.lineTxt.length()) {
            val = this.lineTxt.trim();
          } else {
            val = this.lineTxt.substring(0, fieldEnd).trim();
          }
        } else {
          val = this.lineTxt.trim();
        }
        // Without a -1 scan, only the one selected line is read.
        if (!loopUntilFound) {
          break;
        }
        lineNum++;
      } else {
        // A line outside the page ends the search, keeping whatever val was last computed.
        loopUntilFound = false;
        break;
      }
    }
    String tmpFieldName = "$F{" + aField.getName() + "}";
    // Both null and empty extracted values take the field default.
    if ((val == null) || (val.equals(""))) {
      val = this.doDefaultValue(aField);
    }
    if (val != null) {
      // Stored before the conversions so that SQL parameters and substitutions inside them can
      // read this field's current value.
      this.processDataMap.put(tmpFieldName, val.toString());
      String[] conversions = aField.getConvert();
      // Conversions are chained: each one gets the previous result, and once one yields null the
      // rest are skipped.
      if (conversions != null) {
        for (int c = 0; c < conversions.length; c++) {
          if (val != null) {
            val = this.doConversion(val.toString(), aField, conversions[c]);
          }
        }
      }
      if (val != null) {
        this.processDataMap.put(tmpFieldName, val.toString()); // important to reset data, in case method changed data/value
      }
    } else {
      this.processDataMap.remove(tmpFieldName);
    }
    String dataType = aField.getDataType();
    if ((dataType != null) && (val != null) && (!val.equals(""))) {
      // val could contain either a numeric type or a date or a decimal that we need to strip
      try {
        // Commas and "$" are stripped, and the value is truncated toward zero: "$1,234.56" becomes
        // 1234. A parse failure is caught below and leaves the value unchanged.
        if (dataType.equals("INTEGER")) {
          // there may or may not be two decimals, at this point it doesn't matter so we need to strip that part off
          String tmpData = this.stripPriceChars(val.toString());
          BigDecimal bd = new BigDecimal(tmpData);
          val = bd.longValue();
        } else if (dataType.equals("DECIMAL")) {
          try {
            String fieldFormat = aField.getFormat();
            tmp = val.toString();
            // An accounting-style negative "(12.50)" becomes "-12.50", and a leading "+" is
            // dropped before parsing.
            if (tmp.charAt(0) == '(') {
              tmp = "-" + tmp.substring(1, tmp.length() - 1);
            } else if (tmp.charAt(0) == '+') {
              tmp = tmp.substring(1);
            }
            // The value is parsed with a grouping pattern and re-emitted in the field format,
            // which defaults to "###0.00;-#": "1,234.5" becomes "1234.50". Any failure, including
            // an unparseable value, yields "0.00".
            DecimalFormat fmt = new DecimalFormat("#,##0.00;-#");
            if ((fieldFormat == null) || (fieldFormat.equals(""))) {
              fieldFormat = "###0.00;-#";
            }
            DecimalFormat fmt2 = new DecimalFormat(fieldFormat);
            Number amount = fmt.parse(tmp);
            val = fmt2.format(amount.doubleValue());
          } catch (Exception e) {
            val = "0.00";
          }
        } else if (dataType.equals("DATE") && (!this.skipDateFormat)) {
          String inputFormat = this.template.getInputDateFormat();
          String fieldFormat = aField.getFormat();
          if ((inputFormat != null) && (!inputFormat.equals("")) && (fieldFormat != null) && (!fieldFormat.equals(""))) {
            SimpleDateFormat tmpFormat = new SimpleDateFormat(inputFormat);
            SimpleDateFormat tmpFormat2 = new SimpleDateFormat(fieldFormat);
            Date tmpD = tmpFormat.parse(val.toString());
            val = tmpFormat2.format(tmpD);
          } else if ((fieldFormat != null) && (!fieldFormat.equals(""))) {
            SimpleDateFormat tmpFormat = new SimpleDateFormat(fieldFormat);
            SimpleDateFormat tmpFormat2 = null;
            if ((fieldFormat.contains("hh")) || (fieldFormat.contains("HH")) || (fieldFormat.contains("kk"))) {
              tmpFormat2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            } else {
              tmpFormat2 = new SimpleDateFormat("MM/dd/yyyy");
            }
            Date tmpD = tmpFormat.parse(val.toString());
            val = tmpFormat2.format(tmpD);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      // The flag is reset once a typed, non-empty value reaches this step, so a function's request
      // to skip date formatting covers only this field.
      this.skipDateFormat = false;
    }
    // Validations run in order and stop at the first failure. A failure sets errorCode to 200
    // through doValidation, but the value is still stored and returned.
    boolean valid = true;
    if (val != null) {
      this.processDataMap.put(tmpFieldName, val.toString());
      String[] validations = aField.getValidate();
      if (validations != null) {
        for (int v = 0; v < validations.length; v++) {
          if (valid) {
            valid = this.doValidation(val.toString(), aField, validations[v]);
          }
        }
      }
      this.processDataMap.put(tmpFieldName, val.toString()); // important to reset data, in case method changed data/value
    } else {
      this.processDataMap.remove(tmpFieldName);
    }
    if (val != null) {
      this.processDataMap.put(tmpFieldName, val.toString());
      aBlock.setCurrentLine(currentlineNum);
      return val.toString();
    } else {
      this.processDataMap.remove(tmpFieldName);
      aBlock.setCurrentLine(currentlineNum);
      return "";
    }
  }

  /**
   * Resolves a field default by prefix. "FUNC:" runs a function class, "VAR:" reads a variable by
   * name, "SQL:" runs the named template SQL through runFieldSql, and anything else is literal
   * text after placeholder substitution. Function and SQL failures are swallowed and leave null,
   * which processField turns into "".
   */
  private String doDefaultValue(DataProcessField aField) throws Exception {
    String val = null;
    String refName = this.metaPrefix + "_" + this.dataProcessConfig.getTemplateName() + "_DEF_" + aField.getName();
    String defaultValue = aField.getDefaultValue();
    if ((defaultValue != null) && (!defaultValue.equals(""))) {
      if (defaultValue.startsWith("FUNC:")) {
        try {
          val = this.doFunctions(val, defaultValue, aField);
        } catch (Exception e) {
          if (DataProcessEngine.cat.isDebugEnabled()) {
            e.printStackTrace();
          }
        }
      } else if (defaultValue.startsWith("VAR:")) {
        // The variable name is the text after "VAR:", trimmed; an unknown name gives null.
        String key = defaultValue.substring(4).trim();
        val = this.varDataMap.get(key);
      } else if (defaultValue.startsWith("SQL:")) {
        try {
          // The reference is registered before the lookup, so releaseMetadataResources removes it
          // even if the query fails.
          this.metaReferences.add(refName);
          String sqlTag = defaultValue.substring(4);
          DataProcessSql tmpSql = this.template.getSql(sqlTag);
          String sqlStr = tmpSql.getEngineSqlStr();
          List<String> params = tmpSql.getParams();
          String tmpVal = this.runFieldSql(refName, sqlStr, params);
          if (tmpVal != null) {
            val = tmpVal;
          }
        } catch (Exception e) {
          if (DataProcessEngine.cat.isDebugEnabled()) {
            e.printStackTrace();
          }
        }
      } else {
        // this should be a true default value, but may require substitutions
        val = this.doSubstitution(defaultValue);
      }
    }
    return val;
  }

  /**
   * Applies one conversion to a value. "SQL:" replaces it with a lookup result when one is found;
   * "VAR:" replaces it with a variable; "MAP:" translates it through a template map; "FUNC:" runs
   * a function class; anything else replaces it with the literal text after substitution. A
   * non-null result is trimmed.
   */
  private String doConversion(String aValue, DataProcessField aField, String aConvert) throws Exception {
    String val = aValue;
    String refName = this.metaPrefix + "_" + this.dataProcessConfig.getTemplateName() + "_CONV_" + aField.getName();
    String convert = aConvert;
    if ((convert != null) && (!convert.equals(""))) {
      if (convert.startsWith("SQL:")) {
        try {
          this.metaReferences.add(refName);
          String sqlTag = convert.substring(4);
          DataProcessSql tmpSql = this.template.getSql(sqlTag);
          String sqlStr = tmpSql.getEngineSqlStr();
          List<String> params = tmpSql.getParams();
          String tmpVal = this.runFieldSql(refName, sqlStr, params);
          if (tmpVal != null) {
            val = tmpVal;
          }
        } catch (Exception e) {
          if (!DataProcessEngine.cat.isDebugEnabled()) {
            DataProcessEngine.cat.warn("Redirecting exception to log file: " + e);
          } else {
            DataProcessEngine.cat.warn("Redirecting exception to log file: ", e);
          }
        }
      } else if (convert.startsWith("VAR:")) {
        String key = convert.substring(4).trim();
        val = this.varDataMap.get(key);
      } else if (convert.startsWith("MAP:")) {
        String mapString = convert.substring(4);
        // The whole two-column map is loaded once per map name. It is marked loaded even when no
        // SQL is defined or the database is skipped, so the load is not retried and lookups use
        // whatever the map holds.
        if (!this.template.isMapLoaded(mapString)) {
          DataProcessSql tmpSql = this.template.getSql(mapString);
          if (tmpSql != null) {
            this.metaReferences.add(refName);
            String sqlStr = tmpSql.getEngineSqlStr();
            List<String> params = tmpSql.getParams();
            this.runFieldSqlMap(mapString, refName, sqlStr, params);
          }
          this.template.setMapLoaded(mapString);
        }
        val = this.template.getMapValue(mapString, val);
      } else if (convert.startsWith("FUNC:")) {
        try {
          val = this.doFunctions(val, convert, aField);
        } catch (Exception e) {
          // The field keeps its value as it was before this conversion; the failure is logged.
          DataProcessEngine.cat.warn("Conversion " + convert + " of field " + aField.getName() + " failed: ", e);
        }
      } else {
        // this should be a true default value, but may require substitutions
        val = this.doSubstitution(convert);
      }
    }
    if (val != null) {
      return val.trim();
    }
    return val;
  }

  /**
   * Replaces every $F{..} from processDataMap, then every $V{..}. Unknown names insert the text
   * "null". The name ends at the first '}' after the placeholder's start.
   */
  private String doSubstitution(String aValue) {
    String var = null;
    String val = aValue;
    String match = "$F{";
    boolean notDone = true;
    while (notDone) {
      int pos = val.indexOf(match);
      if (pos >= 0) {
        int pos2 = val.indexOf("}", pos);
        // var is the whole placeholder, such as "$F{Amt}", which is the exact key processField
        // stores. Replacement text that itself holds a placeholder is expanded again on the next
        // pass.
        var = val.substring(pos, pos2 + 1);
        if (pos == 0) {
          val = this.processDataMap.get(var) + val.substring(pos2 + 1);
        } else if (pos2 == val.length()) {
          val = val.substring(0, pos) + this.processDataMap.get(var);
        } else {
          val = val.substring(0, pos) + this.processDataMap.get(var) + val.substring(pos2 + 1);
        }
      } else {
        if (match.equals("$V{")) {
          notDone = false;
        } else {
          match = "$V{";
        }
      }
    }
    return val;
  }

  /**
   * Checks one validation rule. "FUNC:" passes when the function returns "true", or returns the
   * unchanged input; it fails on "false", on null, or on any other result. "SQL:" passes when the
   * named query returns a row. Any other rule passes. A failure sets errorCode to 200, and nothing
   * here sets it back.
   */
  private boolean doValidation(String aValue, DataProcessField aField, String aValidate) throws Exception {
    boolean found = true;
    String refName = this.metaPrefix + " " + this.dataProcessConfig.getTemplateName() + "_VAL_" + aField.getName();
    String validate = aValidate;
    if ((validate != null) && (!validate.equals(""))) {
      if (validate.startsWith("FUNC:")) {
        try {
          // found is cleared before the call, so an exception from the function counts as a failed
          // validation.
          found = false;
          String val = this.doFunctions(aValue, validate, aField);
          if (aValue == null) {
            found = false;
          } else if (val == null) {
            found = false;
          } else if (val.equals("true")) {
            found = true;
          } else if (val.equals("false")) {
            found = false;
          } else {
            found = aValue.equals(val);
          }
        } catch (Exception e) {
          if (DataProcessEngine.cat.isDebugEnabled()) {
            e.printStackTrace();
          }
        }
      } else if (validate.startsWith("SQL:")) {
        try {
          // found is cleared here too, so a failed query or a missing SQL definition also fails
          // the validation.
          found = false;
          this.metaReferences.add(refName);
          String sqlTag = validate.substring(4);
          DataProcessSql tmpSql = this.template.getSql(sqlTag);
          String sqlStr = tmpSql.getEngineSqlStr();
          List<String> params = tmpSql.getParams();
          found = this.runValidateSql(refName, sqlStr, params);
        } catch (Exception e) {
          if (DataProcessEngine.cat.isDebugEnabled()) {
            e.printStackTrace();
          }
        }
      }
    }
    if (!found) {
      this.errorCode = 200;
    }
    return found;
  }

  /**
   * After "FUNC:" the function key runs up to the next colon, so the rule needs a second colon:
   * "FUNC:TRIM:x" gives the key "TRIM", and the function class receives "TRIM:x". The class comes
   * from the config's function map and the class cache, and is initialised, run and shut down on
   * every call. Its skipDateFormat flag is copied onto the engine.
   */
  private String doFunctions(String aValue, String aFunction, DataProcessField aField) throws Exception {
    String func = aFunction.substring(5);
    int pos = func.indexOf(":");
    String funcKey = func.substring(0, pos);
    Map<String, String> funcMap = this.dataProcessConfig.getFunctionMap();
    ClassCache classCache = this.dataProcess.getClassCache();
    String className = funcMap.get(funcKey);
    FunctionIntf funcIntf = (FunctionIntf) classCache.generateObject(className);
    funcIntf.init(this.dataProcessConfig, this);
    String val = funcIntf.doFunction(aValue, func, aField);
    this.skipDateFormat = funcIntf.isSkipDateFormat();
    funcIntf.shutdown();
    return val;
  }

  /**
   * Searches a page from aLineStart and returns the matching line index, -1 when nothing matched,
   * or -2 when the end of data or of the block was reached. It also sets endLineNumber to -1 (no
   * end), to -2 (end reached) or to a line index computed from a "LINE:" end rule. When aMatch2 is
   * given, a row needs aMatch on one line and then aMatch2 on that line or a later one.
   */
  private int findMatch(List<String> aPageData, int aLineStart, String aMatch, String aMatch2, String aMatchEnd, boolean anUseParent,
      DataProcessBlock aBlock) throws Exception {
    String currentMatch = aMatch;
    String tmpMatch = aMatch2;
    int lineNumber = -1;
    this.endLineNumber = -1;
    // A negative start means an earlier search already reached the end.
    if (aLineStart < 0) {
      return -2; // indicates end of match
    }
    // With no rules at all and no parent line, no row can be located, so the search reports not
    // found at once.
    if ((anUseParent == false) && ((aMatch == null) || (aMatch.equals(""))) && ((aMatch2 == null) || (aMatch2.equals(""))) && ((aMatchEnd == null) || (aMatchEnd.equals("")))) {
      return -1; // not a match position since no matches will be used.
    }
    int pageSize = aPageData.size();
    for (int i = aLineStart; i < pageSize; i++) {
      boolean found = false;
      boolean foundEnd = false;
      String val = aPageData.get(i);
      // The block is moved to each scanned line, so match classes and the duplicate check see the
      // line under test.
      aBlock.setCurrentLine(i);
      aBlock.setEndLineNumber(this.endLineNumber);
      // The end rule is tested first on every line, before the start rule.
      foundEnd = this.findMatch(val, 0, aMatchEnd, false, aBlock);
      if (foundEnd) {
        this.endLineNumber = -2;
        // this is the end with the find
      } else if ((aMatchEnd != null) && (aMatchEnd.equalsIgnoreCase("EOF:"))) {
        if (i == (pageSize - 1)) {
          this.endLineNumber = -2;
        }
      } else if ((aMatchEnd != null) && (aMatchEnd.equalsIgnoreCase("EOP:"))) {
        if (i == (pageSize - 1)) {
          this.endLineNumber = -2;
        }
      } else if (aMatchEnd.startsWith("LINE:")) {
        String match = aMatchEnd.substring(5).trim();
        if (match.charAt(0) == '+') {
          int n;
          n = Integer.parseInt(match.substring(1));
          n = n - 1;
          if (n == 0) {
            this.endLineNumber = i;
          } else {
            this.endLineNumber = i + n;
          }
        } else if (match.charAt(0) == '-') {
          int n;
          n = Integer.parseInt(match.substring(1));
          n = n - 1;
          if (n == 0) {
            this.endLineNumber = i;
          } else {
            this.endLineNumber = i - n;
          }
        } else {
          int n;
          n = Integer.parseInt(match);
          n = n - 1;
          if (n == 0) {
            this.endLineNumber = i;
          } else {
            this.endLineNumber = n;
          }
        }
      }
      // "LINE:" as a start match always counts as found for the signed forms. Otherwise the part
      // after "::" is matched against the line, and the value at the found position must be
      // non-null for NOTNULL, null for ISNULL, or else equal to the text before "::".
      if ((currentMatch != null) && (currentMatch.startsWith("LINE:"))) {
        found = true;
        String match = currentMatch.substring(5).trim();
        // Signed forms place the row relative to the scanned line in the same way as the end rule:
        // "+1" is the line itself and "+3" at i=4 is 6.
        if (match.charAt(0) == '+') {
          int n;
          n = Integer.parseInt(match.substring(1));
          n = n - 1;
          if (n == 0) {
            lineNumber = i;
          } else {
            lineNumber = i + n;
          }
        } else if (match.charAt(0) == '-') {
          int n;
          n = Integer.parseInt(match.substring(1));
          n = n - 1;
          if (n == 0) {
            lineNumber = i;
          } else {
            lineNumber = i - n;
          }
        } else {
          // have to lookup the value and see if it starts with
          String secondMatch = null;
          String tmpMatch2 = null;
          int secPos = match.indexOf("::");
          if (secPos >= 0) {
            secondMatch = match.substring(0, secPos);
            tmpMatch2 = match.substring(secPos + 2);
          } else {
            secondMatch = match;
            tmpMatch2 = match;
          }
          found = this.findMatch(val, 0, tmpMatch2, true, aBlock);
          if (found) {
            String matchVal = this.getValue(aBlock, val);
            if (match.startsWith("NOTNULL")) {
              if (matchVal == null) {
                found = false;
              }
            } else if (match.startsWith("ISNULL")) {
              if (matchVal != null) {
                found = false;
              }
            } else if (!secondMatch.equals(matchVal)) {
              found = false;
            }
            if (found) {
              lineNumber = i;
            }
          }
        }
      } else {
        found = this.findMatch(val, 0, currentMatch, false, aBlock);
        if (found) {
          // first match found, now check for second if one exists
          lineNumber = i;
        }
      }
      // After the first match, i-- makes the loop retest the same line with the second match, and
      // the row position is cleared until that match hits.
      if (found && (tmpMatch != null) && (!tmpMatch.equals(""))) {
        currentMatch = tmpMatch;
        found = false;
        lineNumber = -1;
        tmpMatch = null;
        i--;
      }
      if (found) {
        // if there is a unique field for duplicates, then lets check it.
        String dupFieldName = aBlock.getDuplicateFieldName();
        if ((dupFieldName != null) && (!dupFieldName.equals(""))) {
          DataProcessField dupField = this.template.getVariable(dupFieldName);
          if (dupField != null) {
            aBlock.setCurrentLine(lineNumber);
            aBlock.setEndLineNumber(this.endLineNumber);
            String dupVal = this.processField(aBlock, dupField);
            if (dupVal != null) {
              if (aBlock.isDupValue(dupVal)) {
                found = false;
                lineNumber = -1;
              } else {
                aBlock.addDupValue(dupVal);
              }
            }
          }
        }
      }
      // A row at or past a "LINE:" end line ends the block instead.
      if ((this.endLineNumber > 0) && (lineNumber >= this.endLineNumber)) {
        foundEnd = true;
        this.endLineNumber = -2; // end when past line, since we can only go foreward
      }
      if ((found == false) && (foundEnd == false)) {
        // In parent mode, a line with no start or end hit returns the starting line, so a child
        // block uses the parent's row.
        if (anUseParent == true) {
          found = true;
          return aLineStart;
        }
      } else {
        // A relative row that lands beyond the page counts as the end of data.
        if (lineNumber >= pageSize) {
          return -2; // past the last line, so the end of data
        }
        if (lineNumber >= 0) {
          return lineNumber;
        }
        // this means if there is an end, then this will provide the matching for the block
        return this.endLineNumber;
      }
    }
    // return found line or -1 (not found) if nothing found
    if (lineNumber >= 0) {
      if (lineNumber >= (aPageData.size() - 1)) {
        return -2; // last line of page, so the end of data
      }
      return lineNumber;
    }
    // A start at or beyond the page size is reported as the end of data; otherwise the end marker
    // is returned, which is -1 when no end was seen.
    if (aLineStart >= aPageData.size()) {
      return -2; // end of data
    }
    return this.endLineNumber;
  }

  /**
   * Reads the value at the position left by the last string match. With a token it is the 1-based
   * token; without one it is foundPosLen characters starting at foundPos. An empty string becomes
   * null, so "ISNULL" treats empty values as null. The call re-splits the line, replacing
   * tokenData.
   */
  private String getValue(DataProcessBlock aBlock, String aLineTxt) throws Exception {
    String val = null;
    this.token = aBlock.getToken();
    if (this.token != null) {
      if (this.fileToken != null) {
        this.token = this.fileToken;
      }
      this.tokenData = this.getTokens(aLineTxt, this.token);
      if ((this.foundPos > 0) && (this.tokenData.size() >= this.foundPos)) {
        val = this.tokenData.get(this.foundPos - 1);
      }
    } else {
      val = aLineTxt.substring(this.foundPos, (this.foundPos + this.foundPosLen));
    }
    if ((val != null) && (val.isEmpty())) {
      val = null;
    }
    return val;
  }

  /**
   * The match key is the text before the first colon: "COLUMN:5" gives "COLUMN"; with no colon, or
   * one at index 0, it is the whole string. The class for that key comes from the config's match
   * map. An unknown key or an empty match returns false with foundPos at -1.
   */
  private boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
      throws Exception {
    boolean found = false;
    this.foundPos = -1;
    if ((aMatch != null) && (!aMatch.equals(""))) {
      String matchKey = null;
      int pos = aMatch.indexOf(":");
      if (pos > 0) {
        matchKey = aMatch.substring(0, pos);
      } else {
        matchKey = aMatch;
      }
      MatchIntf matchIntf = null;
      Map<String, String> matchMap = this.dataProcessConfig.getMatchMap();
      ClassCache classCache = this.dataProcess.getClassCache();
      String className = matchMap.get(matchKey);
      if (className != null) {
        matchIntf = (MatchIntf) classCache.generateObject(className);
      }
      if (matchIntf != null) {
        matchIntf.init(this.dataProcessConfig, this);
        // The current position, length, token and tokens go in, and the position, length and token
        // are read back, so a match class can change the token used by later splits.
        matchIntf.setFoundPosition(this.foundPos);
        matchIntf.setFoundPositionLength(this.foundPosLen);
        matchIntf.setToken(this.token, this.tokenData);
        found = matchIntf.findMatch(aData, aColumnStart, aMatch, aFieldFlag, aBlock);
        this.foundPos = matchIntf.getFoundPosition();
        this.foundPosLen = matchIntf.getFoundPositionLength();
        this.token = matchIntf.getToken();
        matchIntf.shutdown();
      } else {
        found = false;
      }
      return found;
    }
    return found;
  }

  /**
   * Single-value lookup cached per tag, SQL and parameter values. Only non-empty results are cached,
   * so misses re-query. With skipDB it returns null, so defaults and conversions leave the value
   * as is.
   */
  private String runFieldSql(String aTag, String aSqlStr, List<String> aParams) throws Exception {
    String val = null;
    if (this.dataProcessConfig.isSkipDB()) {
      return val; // no tables available
    }
    // The cache key joins the tag, the raw SQL and each raw parameter value; a missing parameter
    // adds the text "null" to the key but is passed to the query as "".
    String keyStr = aTag + "_" + aSqlStr;
    List<Object> params = null;
    if ((aParams != null) && (aParams.size() > 0)) {
      // time to run a sql function with input params
      params = new ArrayList<>();
      for (int i = 0; i < aParams.size(); i++) {
        String key = aParams.get(i);
        // Parameters name processDataMap keys, so they use full placeholders such as "$F{Id}".
        String keyValue = this.processDataMap.get(key);
        if (keyValue == null) {
          params.add("");
        } else {
          // Parameter values, and below the SQL text, are passed through XMLUtil.convertCharToHex;
          // the cache key is built from the unconverted text.
          params.add(XMLUtil.convertCharToHex(keyValue));
        }
        keyStr += "_" + keyValue;
      }
    }
    if (this.fieldSqlMap == null) {
      this.fieldSqlMap = new HashMap<>();
    }
    String fieldVal = this.fieldSqlMap.get(keyStr);
    if (fieldVal != null) {
      return fieldVal;
    }
    aSqlStr = XMLUtil.convertCharToHex(aSqlStr);
    DataView view = null;
    DataStoreUtil dataStore = this.dataProcess.getDataStore();
    if ((params != null) && (params.size() != 0)) {
      view = dataStore.getData(aTag, aSqlStr, params);
    } else {
      view = dataStore.getData(aTag, aSqlStr, null);
    }
    if (view.getRowCount() > 0) {
      // Only the first column of the first row is used.
      val = view.getFieldStr(0, 0);
      System.out.println(params + " " + val);
      view.clearTableData();
      // cache so it is only loaded once
      this.fieldSqlMap.put(keyStr, val);
    }
    return val;
  }

  /**
   * Loads every result row into the named template map, column 0 to column 1. Unlike runFieldSql,
   * parameter values are passed unconverted and nothing is cached here; doConversion's loaded flag
   * prevents a second load.
   */
  private void runFieldSqlMap(String aMapString, String aTag, String aSqlStr, List<String> aParams) throws Exception {
    if (this.dataProcessConfig.isSkipDB()) {
      return; // no tables available
    }
    List<Object> params = null;
    if ((aParams != null) && (aParams.size() > 0)) {
      // time to run a sql function with input params
      params = new ArrayList<>();
      for (int i = 0; i < aParams.size(); i++) {
        String key = aParams.get(i);
        String keyValue = this.processDataMap.get(key);
        if (keyValue == null) {
          params.add("");
        } else {
          params.add(keyValue);
        }
      }
    }
    DataView view = null;
    DataStoreUtil dataStore = this.dataProcess.getDataStore();
    if ((params != null) && (params.size() != 0)) {
      view = dataStore.getData(aTag, aSqlStr, params);
    } else {
      view = dataStore.getData(aTag, aSqlStr, null);
    }
    for (int i = 0; i < view.getRowCount(); i++) {
      String fromVal = view.getFieldStr(i, 0);
      String toVal = view.getFieldStr(i, 1);
      this.template.setMap(aMapString, fromVal, toVal);
    }
    view.clearTableData();
  }

  /**
   * Existence check: any row means valid. Results, including false, are cached per tag, SQL and
   * parameters. skipDB counts as valid.
   */
  private boolean runValidateSql(String aTag, String aSqlStr, List<String> aParams) throws Exception {
    boolean found = false;
    if (this.dataProcessConfig.isSkipDB()) {
      return true; // no tables available
    }
    String keyStr = aTag + "_" + aSqlStr;
    List<Object> params = null;
    if ((aParams != null) && (aParams.size() > 0)) {
      // time to run a sql function with input params
      params = new ArrayList<>();
      for (int i = 0; i < aParams.size(); i++) {
        String key = aParams.get(i);
        String keyValue = this.processDataMap.get(key);
        if (keyValue == null) {
          params.add("");
        } else {
          params.add(keyValue);
        }
        keyStr += "_" + keyValue;
      }
    }
    if (this.validateSqlMap == null) {
      this.validateSqlMap = new HashMap<>();
    }
    Boolean b = this.validateSqlMap.get(keyStr);
    if (b != null) {
      return b.booleanValue();
    }
    DataView view = null;
    DataStoreUtil dataStore = this.dataProcess.getDataStore();
    if ((params != null) && (params.size() != 0)) {
      view = dataStore.getData(aTag, aSqlStr, params);
    } else {
      view = dataStore.getData(aTag, aSqlStr, null);
    }
    if (view.getRowCount() > 0) {
      found = true;
      view.clearTableData();
    }
    // false is cached as well, so a failed check does not query again for the same key.
    this.validateSqlMap.put(keyStr, Boolean.valueOf(found));
    return found;
  }

  public String getFileDate() {
    return this.fileDate;
  }

  public String getDataType() {
    return this.dataType;
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  public void setErrorCode(int aErrorCode) {
    this.errorCode = aErrorCode;
  }

  /**
   * Only the writer reference is dropped; the caches and maps stay.
   */
  protected void shutdown() throws Exception {
    this.writerIntf = null;
  }

  public String getDataInputFileName() {
    return this.dataProcess.getDataInputFileName();
  }

  public Integer getCountBlockMap(String aBlockName) {
    return this.countBlockMap.get(aBlockName);
  }

  public void updateCountBlockMap(String aBlockName, Integer aCount) {
    this.countBlockMap.put(aBlockName, aCount);
  }

  public Integer getCountErrorBlockMap(String aBlockName) {
    return this.countErrorBlockMap.get(aBlockName);
  }

  public void updateCountErrorBlockMap(String aBlockName, Integer aCount) {
    this.countErrorBlockMap.put(aBlockName, aCount);
  }

  /**
   * Increments a block's error count, starting at 1 for a block not yet counted.
   */
  public synchronized void addCountErrorBlockMap(String aBlockName) {
    int tmpCount = 1;
    Integer counter = this.countErrorBlockMap.get(aBlockName);
    if (counter != null) {
      tmpCount = counter.intValue() + 1;
    }
    this.countErrorBlockMap.put(aBlockName, tmpCount);
  }

  /**
   * Returns the largest per-block error count, not the sum; 0 when no block has errors.
   */
  public int getErrorCount() {
    int count = 0;
    Iterator<Integer> it = this.countErrorBlockMap.values().iterator();
    while (it.hasNext()) {
      Integer tmp = it.next();
      if (tmp > count) {
        count = tmp;
      }
    }
    return count;
  }

  /**
   * Returns the largest per-block row count, not the sum; 0 when empty.
   */
  public int getCount() {
    int count = 0;
    Iterator<Integer> it = this.countBlockMap.values().iterator();
    while (it.hasNext()) {
      Integer tmp = it.next();
      if (tmp > count) {
        count = tmp;
      }
    }
    return count;
  }

  public boolean isSkipDateFormat() {
    return this.skipDateFormat;
  }

  public void setSkipDateFormat(boolean aFlag) {
    this.skipDateFormat = aFlag;
  }

  public String getInputFileType() {
    return this.dataProcess.getInputFileType();
  }

  /**
   * aPage is a 0-based index, unlike the 1-based page numbers on blocks and fields.
   */
  public List<String> getPageList(int aPage) {
    return this.pageList.get(aPage);
  }

  /**
   * Removes every comma and "$" and keeps all other characters: "$1,200.50" becomes "1200.50".
   * null is returned as is.
   */
  private String stripPriceChars(String aPriceValue) {
    if (aPriceValue == null) {
      return aPriceValue;
    }
    StringBuffer bufPay = new StringBuffer();
    for (int i = 0; i < aPriceValue.length(); i++) {
      char c = aPriceValue.charAt(i);
      if (c == ',') {
        continue;
      }
      if (c == '$') {
        continue;
      }
      bufPay.append(c);
    }
    return bufPay.toString();
  }

  public String getVariable(String aKey) {
    return this.varDataMap.get(aKey);
  }

  public void setVariable(String aKey, String aValue) {
    this.varDataMap.put(aKey, aValue);
  }

  /**
   * Keys are full placeholders such as "$F{name}" or "$V{name}".
   */
  public String getProcessDataField(String aKey) {
    return this.processDataMap.get(aKey);
  }

  public void setProcessDataField(String aKey, String aValue) {
    this.processDataMap.put(aKey, aValue);
  }

  public DataStoreUtil getDataStore() {
    return this.dataProcess.getDataStore();
  }

  /**
   * Reads the same map as getProcessDataField, so the name must be the full placeholder.
   */
  public String getFieldValue(String aFieldName) {
    return this.processDataMap.get(aFieldName);
  }

  public void setFieldValue(String aFieldName, String aValue) {
    this.processDataMap.put(aFieldName, aValue);
  }

  public Map<String, Integer> getHeader() {
    return this.headerMap;
  }

  /**
   * The key is normalised the same way as the stored header: " name " finds "NAME". Returns null
   * before a header has been read.
   */
  public Integer getHeaderPosition(String aKey) {
    if (this.headerMap == null) {
      return null;
    }
    return this.headerMap.get(aKey.trim().toUpperCase());
  }

  public List<Map<String, Object>> getErrorList(String aKey) {
    return this.errorMap.get(aKey);
  }

  /**
   * Appends one error entry to the list for aKey, creating the map and the list on first use.
   */
  public void setErrorMap(String aKey, Map<String, Object> anErrorMap) {
    if (this.errorMap == null) {
      this.errorMap = new HashMap<>();
    }
    List<Map<String, Object>> tmpList = this.errorMap.get(aKey);
    if (tmpList == null) {
      tmpList = new ArrayList<>();
      this.errorMap.put(aKey, tmpList);
    }
    tmpList.add(anErrorMap);
  }

  public int getDefError() {
    return DataProcessEngine.DEF_ERROR_CODE;
  }
}

package com.cs.software.engine.dataprocess;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A named SQL statement of a template. Its text may hold $F{field} and $V{variable} placeholders,
 * which the engine binds as parameters from its data map.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class DataProcessSql {

  /**
   * Matches $F{...} or $V{...}. The body stops at the first '}', so placeholders cannot nest.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$[FV]\\{[^}]*\\}");

  private String name;
  private String sqlStr;
  private String groupBy;

  public String getName() {
    return name;
  }

  public String getSqlStr() {
    return sqlStr;
  }

  public String getGroupBy() {
    return groupBy;
  }

  /**
   * The SQL with each placeholder replaced by ?.
   */
  public String getEngineSqlStr() {
    // This uses the same pattern as getParams, so the n-th ? pairs with the n-th entry there. For
    // example, "a = $F{Code}" becomes "a = ?".
    return PLACEHOLDER.matcher(sqlStr).replaceAll("?");
  }

  /**
   * The placeholders in the order they stand in the SQL, e.g. "$F{Code}".
   */
  public List<String> getParams() {
    // Duplicates are kept: a placeholder used twice is listed twice, once for each ?.
    List<String> params = new ArrayList<String>();
    Matcher m = PLACEHOLDER.matcher(sqlStr);
    while (m.find()) {
      params.add(m.group());
    }
    return params;
  }
}

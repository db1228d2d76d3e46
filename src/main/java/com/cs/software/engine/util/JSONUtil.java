/*
 * Escaping of text so it can sit inside a JSON string value.
 */
package com.cs.software.engine.util;

public class JSONUtil {

  /**
   * Escapes text for a JSON string value; null gives "".
   */
  public static String convertToJSON(String aValue) {
    if (aValue == null) {
      // Null gives an empty string rather than the text null, so the result looks the same as for
      // an empty value.
      return "";
    }
    StringBuilder buf = new StringBuilder();
    for (char c : aValue.toCharArray()) {
      switch (c) {
        case '"': buf.append("\\\""); break;
        case '\\': buf.append("\\\\"); break;
        case '\n': buf.append("\\n"); break;
        case '\r': buf.append("\\r"); break;
        case '\t': buf.append("\\t"); break;
        case '\b': buf.append("\\b"); break;
        case '\f': buf.append("\\f"); break;
        default:
          if (c < ' ') {
            buf.append(String.format("\\u%04x", (int) c));
          } else {
            buf.append(c);
          }
      }
    }
    return buf.toString();
  }
}

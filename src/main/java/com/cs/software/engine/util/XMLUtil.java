package com.cs.software.engine.util;

public class XMLUtil {

  /**
   * Escapes a value for an XML attribute; null gives "".
   */
  public static String convertToXml(String aValue) {
    if (aValue == null) {
      return "";
    }
    StringBuilder buf = new StringBuilder();
    for (char c : aValue.toCharArray()) {
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&apos;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * Each character outside printable ASCII becomes its hex character reference, e.g. "é" gives
   * "&#xE9;"; printable ASCII, tabs and line breaks stay, so plain SQL text passes unchanged.
   */
  public static String convertCharToHex(String aValue) {
    if (aValue == null) {
      // Null stays null here, unlike convertToXml.
      return null;
    }
    StringBuilder buf = new StringBuilder();
    for (char c : aValue.toCharArray()) {
      // Char 127 and above become references, so 127 gives "&#x7F;". A character outside the BMP
      // gives two references, one per surrogate.
      if ((c >= ' ' && c <= '~') || c == '\t' || c == '\n' || c == '\r') {
        buf.append(c);
      } else {
        buf.append("&#x").append(Integer.toHexString(c).toUpperCase()).append(';');
      }
    }
    return buf.toString();
  }
}

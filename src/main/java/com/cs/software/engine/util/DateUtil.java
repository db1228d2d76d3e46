package com.cs.software.engine.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

  /**
   * The engine's own date form, MM/dd/yyyy.
   */
  public String getDateOnlyString(Date aDate) {
    // A new SimpleDateFormat on each call, because one shared instance is not thread-safe.
    return new SimpleDateFormat("MM/dd/yyyy").format(aDate);
  }
}

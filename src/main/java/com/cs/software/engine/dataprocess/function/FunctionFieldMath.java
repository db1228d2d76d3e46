/*
 * doFunction splits its argument into an operator and an operand and hands both to doColumnMath.
 * doColumnMath parses each side as a BigDecimal and returns the result as plain text. init and
 * shutdown do nothing.
 */
package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.FunctionIntf;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Arithmetic on field values: "KEY:<op><number>" applies + - * or / with the number to the value,
 * and column math combines two column values the same way. Blank values count as zero.
 */
public class FunctionFieldMath implements FunctionIntf {

  public void init(DataProcessConfigIntf aConfig, DataProcessEngine anEngine) {
  }

  public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception {
    // Takes the text after the first ':', or the whole text if there is none. "MATH:*1.5" on "2"
    // gives sign "*" and operand "1.5", and the result is "3.0". An empty argument throws on
    // substring.
    String args = aFunction.substring(aFunction.indexOf(':') + 1).trim();
    return doColumnMath(aField, aValue, args.substring(0, 1), args.substring(1));
  }

  public String doColumnMath(DataProcessField aField, String aValue, String aSign, String aColumnValue) throws Exception {
    BigDecimal left = toNumber(aValue);
    BigDecimal right = toNumber(aColumnValue);
    BigDecimal result;
    switch (aSign) {
      case "+": result = left.add(right); break;
      case "-": result = left.subtract(right); break;
      case "*": result = left.multiply(right); break;
      // DECIMAL64 rounds to 16 digits, so 1/3 gives 0.3333333333333333 rather than throwing. A
      // zero or blank divisor throws ArithmeticException.
      case "/": result = left.divide(right, MathContext.DECIMAL64); break;
      default: throw new Exception("Unknown math operator: " + aSign);
    }
    // toPlainString keeps exponent notation out of the output.
    return result.toPlainString();
  }

  private BigDecimal toNumber(String aValue) {
    if (aValue == null || aValue.trim().isEmpty()) {
      return BigDecimal.ZERO;
    }
    // Commas and dollar signs are removed, so "$1,234.50" becomes 1234.50. Any other non-numeric
    // text throws NumberFormatException.
    return new BigDecimal(aValue.replace(",", "").replace("$", "").trim());
  }

  public boolean isSkipDateFormat() {
    return false;
  }

  public void shutdown() {
  }
}

package com.cs.software.engine.match.convert;

/**
 * Base of a conversion that turns a value into another, such as a SQL lookup.
 */
public abstract class ConvertBase {
	/**
	 * Private, so subclasses reach this code only through getDefError.
	 */
	private static final int DEF_ERROR_CODE = -9119;

	public abstract String doFunction(String aValue, String aFunctionValue) throws Exception;

	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}

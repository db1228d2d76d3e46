/*
 * Holds the settings for one extracted field: its names and aliases, data type and format, the
 * line and position matching settings, the validate and convert lists, and a default value. The
 * values are only stored and returned here and are applied by other code;
 * DataProcessTemplate.setHeadersFields reads the aliases. The getters for outputName and
 * lineOffset return an empty string instead of null, and getDefError is kept out of Jackson JSON
 * output.
 */
package com.cs.software.engine.dataprocess;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class DataProcessField {

	/**
	 * Same value as the error code constant in DataProcessTemplate; it is exposed only through
	 * getDefError.
	 */
	private static final int DEF_ERROR_CODE = -9119;
	
	private String outputName;
	private String name;
	/**
	 * DataProcessTemplate.setHeadersFields uppercases each alias and looks it up in a file header
	 * map; when a later alias matches, the first alias gets the same position, e.g.
	 * {"Amt","Amount"} with header AMOUNT->3 adds AMT->3. Every element must be non-null, since
	 * each one is uppercased.
	 */
	private String aliasName[];
	private String dataType;
	private String format;
	private String matchOperator;
	private String matchLine;
	private String fieldStartOperator;
	private String fieldStartMatch;
	private String fieldEndOperator;
	private String fieldEndMatch;

	private String validate[];
	private String convert[];
	private String defaultValue;
	private String lineOffset;
	/**
	 * These int settings read as 0 when never set, because Java initialises int fields to zero.
	 */
	private int pageNumber;
	private int lineNumber;
	private int fieldStart;
	private int fieldEnd;
	
	private boolean required;
	private boolean inactive;
	
	public String getName() {
		return name;
	}
	
	public void setName(String aName) {
		name = aName;
	}

	public String getOutputName() {
		// An unset name comes back as "" so callers can use it as a string without checking for
		// null.
		if ( outputName == null ) {
			return "";
		}
		return outputName;
	}
	
	public void setOutputName(String aName) {
		outputName = aName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String aDataType) {
		dataType = aDataType;
	}

	public String getFormat() {
		return format;
	}
	
	public void setFormat(String aFormat) {
		format = aFormat;
	}

	public boolean isRequired() {
		return required;
	}
	
	public void setRequired(boolean aRequired) {
		required = aRequired;
	}

	public boolean isInactive() {
		return inactive;
	}
	
	public void setInactive(boolean anInactive) {
		inactive = anInactive;
	}

	public int getPageNumber() {
		return pageNumber;
	}
	
	public void setPageNumber(int aPageNumber) {
		pageNumber = aPageNumber;
	}

	public String getLineOffset() {
		// As with getOutputName, an unset offset is returned as "" rather than null.
		if ( lineOffset == null ) {
			return "";
		}
		return lineOffset;
	}
	
	public void setLineOffset(String aLineOffset) {
		lineOffset = aLineOffset;
	}

	public int getLineNumber() {
		return lineNumber;
	}
	
	public void setLineNumber(int aLineNumber) {
		lineNumber = aLineNumber;
	}

	public String getMatchOperator() {
		return matchOperator;
	}
	
	public void setMatchOperator(String aMatchOperator) {
		matchOperator = aMatchOperator;
	}

	public String getMatchLine() {
		return matchLine;
	}
	
	public void setMatchLine(String aMatchLine) {
		matchLine = aMatchLine;
	}

	public int getFieldStart() {
		return fieldStart;
	}
	
	public void setFieldStart(int aFieldStart) {
		fieldStart = aFieldStart;
	}

	
	public int getFieldEnd() {
		return fieldEnd;
	}
	
	public void setFieldEnd(int aFieldEnd) {
		fieldEnd = aFieldEnd;
	}

	
	public String getFieldStartOperator() {
		return fieldStartOperator;
	}
	
	public void setFieldStartOperator(String aFieldStartOperator) {
		fieldStartOperator = aFieldStartOperator;
	}

	public String getFieldStartMatch() {
		return fieldStartMatch;
	}
	
	public void setFieldStartMatch(String aFieldStartMatch) {
		fieldStartMatch = aFieldStartMatch;
	}

	public String getFieldEndOperator() {
		return fieldEndOperator;
	}
	
	public void setFieldEndOperator(String aFieldEndOperator) {
		fieldEndOperator = aFieldEndOperator;
	}

	public String getFieldEndMatch() {
		return fieldEndMatch;
	}
	
	public void setFieldEndMatch(String aFieldEndMatch) {
		fieldEndMatch = aFieldEndMatch;
	}
	
	public String[] getAliasName() {
		return aliasName;
	}
	
	/**
	 * Stores the caller's array reference, so later changes to that array change this field's
	 * aliases too.
	 */
	public void setAliasName(String[] anAliasName) {
		aliasName = anAliasName;
	}

	public String[] getValidate() {
		return validate;
	}
	
	public void setValidate(String[] aValidate) {
		validate = aValidate;
	}

	public String[] getConvert() {
		return convert;
	}
		
	public void setConvert(String[] aConvert) {
		convert = aConvert;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String aDefaultValue) {
		defaultValue = aDefaultValue;
	}

	@JsonIgnore
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
	
}

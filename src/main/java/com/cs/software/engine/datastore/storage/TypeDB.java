package com.cs.software.engine.datastore.storage;

import com.cs.software.engine.datastore.TypeBaseIntf;
import com.cs.software.engine.datastore.TypeIntf;

/**
 * A column of a database result: its label and whether it takes NULL.
 */
public class TypeDB implements TypeBaseIntf, TypeIntf {

	private String fieldName;
	private boolean nullAllowed;

	public TypeDB(String aFieldName, boolean aNullAllowed) {
		fieldName = aFieldName;
		nullAllowed = aNullAllowed;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * The column is its own type, so both interfaces are answered by this one object.
	 */
	public TypeIntf getTypeIntf() {
		return this;
	}

	public boolean isNullAllowed() {
		return nullAllowed;
	}
}

/*
 * A result column's name together with its type object.
 */
package com.cs.software.engine.datastore;

public interface TypeBaseIntf {

	public String getFieldName();

	public TypeIntf getTypeIntf();
}

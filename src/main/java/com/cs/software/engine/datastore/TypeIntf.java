/*
 * A column type that also reports its field name.
 */
package com.cs.software.engine.datastore;

public interface TypeIntf {

	public String getFieldName();
}

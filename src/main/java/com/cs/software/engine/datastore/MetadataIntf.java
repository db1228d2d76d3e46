package com.cs.software.engine.datastore;

import java.util.Enumeration;

/**
 * It has a single method, so DataView supplies it as a lambda.
 */
public interface MetadataIntf {

	/**
	 * The columns of a result in their order.
	 */
	public Enumeration<TypeBaseIntf> getDataFields();
}

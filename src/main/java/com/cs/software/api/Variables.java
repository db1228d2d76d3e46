package com.cs.software.api;

import com.cs.software.engine.util.GenPassword;

/**
 * Settings shared across the program: the pool name of the MySQL-family data store that
 * DataStoreUtil.connectToDB records, and the password class used when a row holds a PASSWORD.
 */
public class Variables
{
	/**
	 * Null until DataStoreUtil.connectToDB sets it.
	 */
	public static String DS_MYSQL;

	/**
	 * A new instance on each call.
	 */
	public static GenPasswordIntf getPasswordClass()
	{
		return new GenPassword();
	}
}

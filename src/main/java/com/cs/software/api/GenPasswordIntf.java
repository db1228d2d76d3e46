package com.cs.software.api;

public interface GenPasswordIntf
{
	/**
	 * Named as its callers spell it; gives the stored form of a password.
	 */
	public String encyptPassword(String aPassword) throws Exception;
}

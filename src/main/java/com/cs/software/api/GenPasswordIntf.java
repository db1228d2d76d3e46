package com.cs.software.api;

/**
 * Variables.getPasswordClass hands out a new implementation on every call.
 */
public interface GenPasswordIntf
{
	/**
	 * Gives the stored form of a password.
	 */
	public String encryptPassword(String aPassword) throws Exception;
}

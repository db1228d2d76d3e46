package com.cs.software.api;

/**
 * Implemented by the caller's class named in the database settings' EncryptClassName.
 */
public interface StringEncryptionIntf
{
	/**
	 * Turns a value from the database settings back into plain text.
	 */
	public String decryptString(String aText) throws Exception;
}

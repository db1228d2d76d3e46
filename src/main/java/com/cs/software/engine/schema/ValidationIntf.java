package com.cs.software.engine.schema;

import java.util.Map;

/**
 * A check run before a row is saved; its class is named in the CLASSNAME of a validation entry.
 * A validator whose isValid is false stops the save with its error message.
 */
public interface ValidationIntf
{
	public void init(Map<String, Object> aValidationData) throws Exception;

	/**
	 * Checks one row's field data. The outcome is read back through isValid and getErrorMessage.
	 */
	public void doValidation(TableInfoIntf aTableInfo, Map<String, Object> aFieldData, Long anUserId, String aScreenName) throws Exception;

	public boolean isValid();

	public String getErrorMessage();

	public void shutdown();
}

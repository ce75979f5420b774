/*
 * Operation-critical error for invalid JSON state; it carries only its code.
 */
package com.jalretia.lib.Error;

public class InvalidJSONStateError
	extends OperationCriticalError
{
	public InvalidJSONStateError()
	{
		super( ErrorCode.INVALID_JSON_STATE );
	}
}

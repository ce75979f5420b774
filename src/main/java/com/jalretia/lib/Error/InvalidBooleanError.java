/*
 * Error with no details, signalling an invalid boolean value through a single fixed code.
 */
package com.jalretia.lib.Error;

public class InvalidBooleanError
	extends ZxError
{
	public InvalidBooleanError()
	{
		super( ErrorCode.INVALID_BOOLEAN );
	}
}

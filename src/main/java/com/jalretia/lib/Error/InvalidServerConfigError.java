/*
 * Operation-blocking error for invalid server configuration, built without an operation or
 * details.
 */
package com.jalretia.lib.Error;

public class InvalidServerConfigError
	extends OperationBlockingError
{
	public InvalidServerConfigError()
	{
		super( ErrorCode.INVALID_SERVER_CONFIG );
	}
}

/*
 * PAPI request error for an invalid target server field, carrying only its code.
 */
package com.jalretia.lib.Error;

public class InvalidTargetServerFieldError extends InvalidPAPIRequest {

	public InvalidTargetServerFieldError()
	{
		super( ErrorCode.INVALID_TARGET_SERVER_FIELD );
	}
}

/*
 * Error with no details, raised for an invalid PAPI response.
 */
package com.jalretia.lib.Error;

public class InvalidPAPIResponseError
	extends ZxError
{
	public InvalidPAPIResponseError()
	{
		super( ErrorCode.INVALID_PAPI_RESPONSE );
	}
}

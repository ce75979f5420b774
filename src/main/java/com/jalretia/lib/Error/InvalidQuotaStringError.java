/*
 * Error with no details, raised for an invalid quota string.
 */
package com.jalretia.lib.Error;

public class InvalidQuotaStringError
	extends ZxError
{
	public InvalidQuotaStringError()
	{
		super( ErrorCode.INVALID_QUOTA_STRING );
	}
}

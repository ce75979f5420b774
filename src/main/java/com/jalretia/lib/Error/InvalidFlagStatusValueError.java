/*
 * Sync-object error for an invalid flag status, with the rejected value as its detail.
 */
package com.jalretia.lib.Error;

public class InvalidFlagStatusValueError
	extends InvalidSyncObjectError
{
	public InvalidFlagStatusValueError( String value )
	{
		super( ErrorCode.INVALID_FLAG_STATUS_VALUE );
		setDetail("value", value);
	}
}

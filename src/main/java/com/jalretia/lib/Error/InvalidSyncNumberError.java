/*
 * Sync-object error for an invalid number, with an error message as its detail.
 */
package com.jalretia.lib.Error;

public class InvalidSyncNumberError
	extends InvalidSyncObjectError
{
	public InvalidSyncNumberError( String error )
	{
		super( ErrorCode.INVALID_NUMBER );
		setDetail("error", error);
	}
}

/*
 * Sync-object error reporting a sync key of invalid length, stored as an int.
 */
package com.jalretia.lib.Error;

public class InvalidSyncKeyLengthError
	extends InvalidSyncObjectError
{
	public InvalidSyncKeyLengthError( int length )
	{
		super( ErrorCode.INVALID_SYNC_KEY_LENGTH );
		setDetail("length", length);
	}
}

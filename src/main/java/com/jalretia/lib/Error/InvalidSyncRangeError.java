/*
 * Sync-object error for an invalid range, given as text.
 */
package com.jalretia.lib.Error;

public class InvalidSyncRangeError
	extends InvalidSyncObjectError
{
	public InvalidSyncRangeError( String range )
	{
		super( ErrorCode.INVALID_RANGE );
		setDetail("range", range);
	}
}

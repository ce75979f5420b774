/*
 * Sync-object error for an invalid sync status, accepting the status as either text or an int
 * under the same status key.
 */
package com.jalretia.lib.Error;

public class InvalidSyncStatusError
	extends InvalidSyncObjectError
{
	public InvalidSyncStatusError( String status )
	{
		super( ErrorCode.INVALID_STATUS );
		setDetail("status", status);
	}
	
	public InvalidSyncStatusError( int status )
	{
		super( ErrorCode.INVALID_STATUS );
		setDetail("status", status);
	}
}

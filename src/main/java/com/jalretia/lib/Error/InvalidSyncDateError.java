/*
 * Sync-object error for an invalid sync date, mirroring the date error's args and details pair.
 */
package com.jalretia.lib.Error;

public class InvalidSyncDateError
	extends InvalidSyncObjectError
{
	public InvalidSyncDateError( String args, String details )
	{
		super( ErrorCode.INVALID_SYNC_DATE );
		setDetail("args", args);
		setDetail("details", details);
	}
	
	public InvalidSyncDateError( String args )
	{
		// The single-argument form sets details to an empty string, so both keys exist.
		this( args, "" );
	}
}

/*
 * Sync-object error for an invalid server id, recorded under serverID.
 */
package com.jalretia.lib.Error;

public class InvalidServerIdSyncError
	extends InvalidSyncObjectError
{
	public InvalidServerIdSyncError( String serverID )
	{
		super( ErrorCode.INVALID_SERVER_ID );
		setDetail("serverID", serverID);
	}
}

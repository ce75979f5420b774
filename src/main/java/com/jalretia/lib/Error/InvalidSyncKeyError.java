/*
 * Error for an invalid sync key, kept under the key detail.
 */
package com.jalretia.lib.Error;

public class InvalidSyncKeyError
	extends ZxError
{
	public InvalidSyncKeyError( String key )
	{
		super( ErrorCode.INVALID_SYNC_KEY );
		setDetail("key", key);
	}
}

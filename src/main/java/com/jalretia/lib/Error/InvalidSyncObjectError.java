/*
 * Base for sync-object errors: the no-argument form uses the generic INVALID_SYNC_OBJECT code,
 * while the other lets subclasses pick theirs.
 */
package com.jalretia.lib.Error;

public class InvalidSyncObjectError
	extends ZxError
{

	public InvalidSyncObjectError() {
		super( ErrorCode.INVALID_SYNC_OBJECT );
	}

	public InvalidSyncObjectError( ErrorCode error ) {
		super( error );
	}
}

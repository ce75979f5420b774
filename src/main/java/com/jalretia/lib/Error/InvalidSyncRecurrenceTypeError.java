/*
 * Sync-object error for an invalid recurrence type; the type detail is always set, empty when no
 * type is given and otherwise the int value.
 */
package com.jalretia.lib.Error;

public class InvalidSyncRecurrenceTypeError
	extends InvalidSyncObjectError
{
	public InvalidSyncRecurrenceTypeError()
	{
		super( ErrorCode.INVALID_RECURRENCE_TYPE );
		setDetail("type", "");
	}
	
	public InvalidSyncRecurrenceTypeError( int type )
	{
		super( ErrorCode.INVALID_RECURRENCE_TYPE );
		setDetail("type", type);
	}
}

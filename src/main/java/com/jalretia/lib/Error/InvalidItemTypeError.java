/*
 * Error for an unrecognised item type, given as a string.
 */
package com.jalretia.lib.Error;

public class InvalidItemTypeError
	extends ZxError
{
	public InvalidItemTypeError( String type )
	{
		super( ErrorCode.INVALID_ITEM_TYPE );
		setDetail("type", type);
	}
}

/*
 * Error for an invalid integer item id, stored as the item detail.
 */
package com.jalretia.lib.Error;

public class InvalidItemIdError
	extends ZxError
{
	public InvalidItemIdError( int item )
	{
		super( ErrorCode.INVALID_ITEM_ID );
		setDetail("item", item);
	}
}

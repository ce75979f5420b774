/*
 * Error for an item type not yet handled, recording the raw type byte.
 */
package com.jalretia.lib.Error;

public class ItemTypeNotYetHandledError
	extends ZxError
{
	public ItemTypeNotYetHandledError( byte type )
	{
		super( ErrorCode.ITEM_TYPE_NOT_YET_HANDLED );
		setDetail("type", type);
	}
}

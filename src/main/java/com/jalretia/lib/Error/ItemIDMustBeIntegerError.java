/*
 * Error with no details, raised when an item id is not an integer.
 */
package com.jalretia.lib.Error;

public class ItemIDMustBeIntegerError
	extends ZxError
{
	public ItemIDMustBeIntegerError()
	{
		super( ErrorCode.ITEM_ID_MUST_BE_INTEGER );
	}
}

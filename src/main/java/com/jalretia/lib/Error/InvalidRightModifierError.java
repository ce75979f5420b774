/*
 * Error for an unknown right modifier, recorded under the modifier key.
 */
package com.jalretia.lib.Error;

public class InvalidRightModifierError
	extends ZxError
{
	public InvalidRightModifierError( String modifier )
	{
		super( ErrorCode.INVALID_RIGHT_MODIFIER );
		setDetail("modifier", modifier);
	}
}

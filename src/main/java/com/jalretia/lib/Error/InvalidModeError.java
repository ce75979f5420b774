/*
 * Error for an unsupported mode, recorded under the mode key.
 */
package com.jalretia.lib.Error;

public class InvalidModeError
	extends ZxError
{
	public InvalidModeError( String mode )
	{
		super( ErrorCode.INVALID_MODE );
		setDetail("mode", mode);
	}
}

/*
 * Error for an invalid target type, recorded under the type key with the INVALID_GRANTEE_TYPE
 * code.
 */
package com.jalretia.lib.Error;

public class InvalidTargetTypeError
	extends ZxError
{
	public InvalidTargetTypeError( String type )
	{
		super( ErrorCode.INVALID_GRANTEE_TYPE );
		setDetail("type", type);
	}
}

/*
 * Error for an unknown grantee type, recorded under the type key.
 */
package com.jalretia.lib.Error;

public class InvalidGranteeTypeError
	extends ZxError
{
	public InvalidGranteeTypeError( String type )
	{
		super( ErrorCode.INVALID_GRANTEE_TYPE );
		setDetail("type", type);
	}
}

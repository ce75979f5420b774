/*
 * Error for an invalid parameter value, recording the action under the action key.
 */
package com.jalretia.lib.Error;

public class InvalidValueForParameter
	extends ZxError
{
	public InvalidValueForParameter( String action )
	{
		super( ErrorCode.INVALID_VALUE_FOR_PARAMETER );
		setDetail("action", action);
	}
}

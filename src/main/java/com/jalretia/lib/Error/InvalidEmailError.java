/*
 * Property-value error for an invalid email, naming the offending part and raising severity to
 * ERROR.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class InvalidEmailError
	extends InvalidValueForPropertyError
{
	public InvalidEmailError( String part )
	{
		super( ErrorCode.INVALID_EMAIL );
		setDetail("part", part);
		setSeverity( SeverityLevel.ERROR );
	}
}

/*
 * Property-value error for an invalid hour; ERROR severity is passed to the base constructor
 * rather than set afterwards.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class InvalidHourError
	extends InvalidValueForPropertyError
{
	public InvalidHourError()
	{
		super( SeverityLevel.ERROR, ErrorCode.INVALID_HOUR );
	}
}

/*
 * Property-value error for an invalid weekday; severity is raised to ERROR after the base
 * constructor runs.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class InvalidWeekdayError
	extends InvalidValueForPropertyError
{
	public InvalidWeekdayError()
	{
		super( ErrorCode.INVALID_WEEKDAY );
		setSeverity( SeverityLevel.ERROR );
	}
}

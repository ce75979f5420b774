/*
 * Property-value error for an invalid severity level, created with ERROR severity through the base
 * constructor.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class InvalidSeverityLevelError
	extends InvalidValueForPropertyError
{
	public InvalidSeverityLevelError()
	{
		super( SeverityLevel.ERROR, ErrorCode.INVALID_SEVERITY_LEVEL );
	}
}

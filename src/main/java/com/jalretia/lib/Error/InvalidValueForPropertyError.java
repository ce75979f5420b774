/*
 * Base for invalid property values: used on its own it records the value and key, while subclasses
 * pass their own code and, optionally, a severity.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class InvalidValueForPropertyError
	extends ZxError
{
	public InvalidValueForPropertyError( String value, String key )
	{
		super( ErrorCode.INVALID_VALUE_FOR_PROPERTY );
		setDetail("value", value);
		setDetail("key", key);
	}

	/**
	 * Used by subclasses that add their own details; no value or key is set here.
	 */
	public InvalidValueForPropertyError( ErrorCode code )
	{
		super( code );
	}

	public InvalidValueForPropertyError( SeverityLevel severityLevel, ErrorCode code )
	{
		super( severityLevel, code );
	}
}

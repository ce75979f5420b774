/*
 * Error with no details, signalling an invalid calendar through a single fixed code.
 */
package com.jalretia.lib.Error;

public class InvalidCalendarError
	extends ZxError
{
	public InvalidCalendarError()
	{
		super( ErrorCode.INVALID_CALENDAR );
	}
}

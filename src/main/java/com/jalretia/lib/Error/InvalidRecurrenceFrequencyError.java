/*
 * Error with no details, raised for an invalid recurrence frequency.
 */
package com.jalretia.lib.Error;

public class InvalidRecurrenceFrequencyError
	extends ZxError
{
	public InvalidRecurrenceFrequencyError()
	{
		super( ErrorCode.INVALID_RECURRENCE_FREQUENCE );
	}
}

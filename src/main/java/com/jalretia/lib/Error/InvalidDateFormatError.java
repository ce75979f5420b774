/*
 * Error for a date string in an unrecognised format, kept under the dateStr key.
 */
package com.jalretia.lib.Error;

public class InvalidDateFormatError
	extends ZxError
{
	public InvalidDateFormatError( String dateStr )
	{
		super( ErrorCode.INVALID_DATE_FORMAT );
		setDetail("dateStr", dateStr);
	}
}

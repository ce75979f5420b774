/*
 * Error for a size string in an invalid format; it uses INVALID_SIZE_STRING and keeps the text as
 * sizeStr.
 */
package com.jalretia.lib.Error;

public class InvalidSizeFormatError
	extends ZxError
{
	public InvalidSizeFormatError( String sizeStr )
	{
		super( ErrorCode.INVALID_SIZE_STRING );
		setDetail("sizeStr", sizeStr);
	}
}

/*
 * Error with no details, raised for an invalid customization value.
 */
package com.jalretia.lib.Error;

public class InvalidCustomizationValueError
	extends ZxError
{
	public InvalidCustomizationValueError()
	{
		super( ErrorCode.INVALID_CUSTOMIZATION_VALUE );
	}
}

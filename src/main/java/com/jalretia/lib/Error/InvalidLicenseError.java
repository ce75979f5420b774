/*
 * License error for an invalid license, with the cause text as its detail.
 */
package com.jalretia.lib.Error;

public class InvalidLicenseError
	extends LicenseError
{
	public InvalidLicenseError( String cause )
	{
		super( ErrorCode.INVALID_LICENSE );
		setDetail("cause", cause);
	}
}

/*
 * License error reporting a version mismatch, recording the current version and the required
 * version as separate details.
 */
package com.jalretia.lib.Error;

public class InvalidZxVersionForLicenseError
	extends LicenseError
{
	public InvalidZxVersionForLicenseError( String current, String required )
	{
		super( ErrorCode.INVALID_ZX_VERSION_FOR_LICENSE );
		setDetail("currentVersion", current);
		setDetail("requiredVersion", required);
	}
}

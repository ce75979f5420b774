/*
 * Mobile-authentication error for invalid credentials, carrying only its error code.
 */
package com.jalretia.lib.Error;

public class InvalidCredentialsError
	extends MobileAuthenticationError
{
	public InvalidCredentialsError()
	{
		super( ErrorCode.INVALID_CREDENTIALS );
	}
}

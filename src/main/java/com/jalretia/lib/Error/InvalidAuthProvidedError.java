/*
 * Mobile-authentication error for invalid provided auth; it carries only its error code.
 */
package com.jalretia.lib.Error;

public class InvalidAuthProvidedError extends MobileAuthenticationError {

	public InvalidAuthProvidedError() {
		super(ErrorCode.INVALID_AUTH_PROVIDED);
	}
}

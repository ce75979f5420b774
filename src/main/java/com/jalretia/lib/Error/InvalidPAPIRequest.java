/*
 * Base for PAPI request errors; subclasses supply the specific error code.
 */
package com.jalretia.lib.Error;

public class InvalidPAPIRequest
	extends ZxError
{

	public InvalidPAPIRequest(ErrorCode code) {
		super(code);
	}
}

/*
 * Error with no details, raised for invalid HSM policies.
 */
package com.jalretia.lib.Error;

public class InvalidHSMPoliciesError
	extends ZxError
{
	public InvalidHSMPoliciesError()
	{
		super( ErrorCode.INVALID_HSM_POLICIES );
	}
}

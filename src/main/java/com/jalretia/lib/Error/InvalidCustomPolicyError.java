/*
 * Error with no details, raised for an invalid custom policy.
 */
package com.jalretia.lib.Error;

public class InvalidCustomPolicyError
	extends ZxError
{
	public InvalidCustomPolicyError()
	{
		super( ErrorCode.INVALID_CUSTOM_POLICY );
	}
}

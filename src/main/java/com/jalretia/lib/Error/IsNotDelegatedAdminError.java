/*
 * Error for an account that is not a delegated admin, naming the account.
 */
package com.jalretia.lib.Error;

public class IsNotDelegatedAdminError
	extends ZxError
{
	public IsNotDelegatedAdminError( String account )
	{
		super( ErrorCode.NOT_DELEGATED_ADMIN );
		setDetail("account", account);
	}
}

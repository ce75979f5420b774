/*
 * Tells whether a given account is both a global admin and a delegated admin. It requires an
 * authenticated caller and resolves the "account" parameter by name or id. When both flags are
 * set, it echoes the account string under "response"; otherwise it returns
 * IsNotDelegatedAdminError, which includes accounts with only one of the two flags.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.IsNotDelegatedAdminError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class IsUserBothGlobalAndDelegatedHandler extends ZEPAPIHandler
{
	private Provisioning 				mProvisioning;

	@Inject
	public IsUserBothGlobalAndDelegatedHandler(Provisioning provisioning )
	{
		mProvisioning	= provisioning;
	}

	@Override
	public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
	{
		ZEPAPIResponse resp = new ZEPAPIResponse();
		String accountStr 	= context.getParameter( "account" );
		Account authAccount = context.getAuthAccount();

		if( authAccount == null ) {
			return encodeError( resp, new AuthenticationError() );
		}

		// An unknown name or id gives UnableToFindAccountError, not a negative answer.
		Account account     = ZEUtils.getAccountByNameOrId( mProvisioning, accountStr );
		if ( account == null )
		{
			return encodeError( resp, new UnableToFindAccountError( accountStr ) );
		}

		if( account.isIsAdminAccount() && account.isIsDelegatedAdminAccount() ) {
			// The parameter is echoed as supplied, so a caller who passes an id gets the id back,
			// not the name.
			resp.json().put("response", new JSONObject().put("account", accountStr));
			resp.setOk();
		} else {
			return encodeError( resp, new IsNotDelegatedAdminError( accountStr ) );
		}

		return resp;
	}
}

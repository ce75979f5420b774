/*
 * Reports whether the authenticated caller is a delegated admin according to
 * DelegatedConfigAccessor, keyed by the caller's account id, and returns that boolean through
 * setOk. An unauthenticated request gets AuthenticationError.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.provisioning.DelegatedConfigAccessor;

import org.openzal.zal.Account;

public class IsUserJalretiaDelegatedAdminHandler extends ZEPAPIHandler
{
  private DelegatedConfigAccessor mDelegatedConfigAccessor;

  @Inject
  public IsUserJalretiaDelegatedAdminHandler( DelegatedConfigAccessor delegatedConfigAccessor ){
    mDelegatedConfigAccessor = delegatedConfigAccessor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
          throws ZxError, JSONException
  {
    Account authAccount = context.getAuthAccount();
    if(authAccount == null){
      return encodeError( new AuthenticationError());
    }

    // Only the caller's own account is checked; the request takes no account parameter.
    boolean accountIsDelegAdmin = mDelegatedConfigAccessor.accountIsDelegAdmin( authAccount.getId() );

    ZEPAPIResponse zepapiResponse = new ZEPAPIResponse();
    return zepapiResponse.setOk( accountIsDelegAdmin );
  }

  @Override
  public boolean allowDelegatedAdmin( ZEPAPIContext context )
  {
    return true;
  }
}

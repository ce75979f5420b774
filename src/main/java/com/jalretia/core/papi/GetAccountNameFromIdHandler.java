/*
 * Looks up the "accountId" parameter through Provisioning and returns the account's name as
 * "accountName". A null lookup answers with UnableToFindAccountError. Any Throwable from the
 * lookup is encoded into the response rather than thrown.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class GetAccountNameFromIdHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetAccountNameFromIdHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    String accountId = context.getParameter("accountId");
    try
    {
      Account account = mProvisioning.getAccountById(accountId);

      if(account == null)
      {
          return encodeError(resp, new UnableToFindAccountError(accountId));
      }

      resp.json().put("accountName", account.getName());
      resp.setOk();
    }
    catch (Throwable ex)
    {
      return encodeException(resp, ex);
    }

    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Returns true for every context; this method checks nothing per account.
    return true;
  }

  @Override
  public boolean needsModuleEnabled() { return false; }
}

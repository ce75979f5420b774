/*
 * Strips an account's delegated admin setup in one request: the delegation flag, its admin UI
 * views, its admin quota setting and its ACEs on every domain. Each step runs even if an earlier
 * one failed; failures are gathered as message strings and returned together instead of stopping
 * the request. The reply is either a success message or ok=false with the collected errors.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.UnableToFindAccountError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class ClearDelegationForAccountHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public ClearDelegationForAccountHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    // The value may be an account name or an ID; a missing parameter ends as
    // UnableToFindAccountError below, since no account is found.
    String accountStr = context.getParameter("account");

    Account authAccount = context.getAuthAccount();
    if(authAccount == null)
    {
      return encodeError(resp, new AuthenticationError());
    }

    final Account account = ZEUtils.getAccountByNameOrId(mProvisioning, accountStr);
    if(account == null)
    {
      return encodeError(resp, new UnableToFindAccountError(accountStr));
    }

    // The list is passed into the ZxAdminUtils helpers so they append their own messages; later
    // steps still run when earlier ones add errors.
    List<String> errors = new ArrayList<>();
    ZxAdminUtils.removeDelegationFlag(mProvisioning, errors, account);

    if( !ZxAdminUtils.removeAllAdminUIViews(mProvisioning, account) )
    {
      errors.add("Could not remove views");
    }

    ZxAdminUtils.removeAdminQuotaSetting(mProvisioning, errors, account);

    // A ZimbraException raised for any domain ends the walk there, so domains after it keep their
    // ACEs; only the exception message is reported.
    try
    {
      mProvisioning.visitAllDomains(new SimpleVisitor<Domain>()
      {
        @Override
        public void visit(Domain domain) throws ZimbraException
        {
          ZxAdminUtils.removeAcesFromDomain(mProvisioning, domain, account);
        }
      });
    }
    catch(ZimbraException e)
    {
      errors.add(e.getMessage());
    }

    // For example, if only the view removal fails, the reply carries ok=false and response.errors
    // = ["Could not remove views"].
    if(errors.isEmpty())
    {
      resp.json().put("message", "Delegation rights removed correctly");
      resp.setOk();
    }
    else
    {
      resp.json().put("ok", false);
      JSONArray errorArray = new JSONArray();
      for(String e : errors)
      {
        errorArray.put(e);
      }
      resp.json().put("response",
          new JSONObject().put("errors", errorArray));
    }

    return resp;
  }
}

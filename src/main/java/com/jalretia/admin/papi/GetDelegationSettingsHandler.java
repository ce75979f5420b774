/*
 * Returns delegated-admin privilege rows for an optional domain and account as a JSON array under
 * "response". The requester decides the lookup. A delegated admin may query only an account in a
 * domain it administers, or gets its own settings when no account is named, while other admins may
 * query any account. Each row of the resulting ZxDelegationSettings becomes an object with admin,
 * domain, viewMail, adminQuota and editFeatures.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDelegationSettings;
import com.jalretia.admin.ZxDomainAdminPrivilege;
import com.jalretia.lib.Error.PermissionDenied;
import com.jalretia.lib.Error.UnableToConnectToLDAPServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetDelegationSettingsHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;

  @Inject
  public GetDelegationSettingsHandler(
    Provisioning provisioning
  )
  {
    mProvisioning = provisioning;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp     = new ZEPAPIResponse();
    // Both parameters default to null. A missing one leaves the matching argument to
    // getDelegatedAdminInfo null unless a later branch fills it.
    String         domainStr    = context.getParameter("domain", null);
    String         accountStr   = context.getParameter("account", null);

    Domain domain = null;
    Account account = null;

    if(domainStr != null)
    {
      try
      {
        domain = mProvisioning.getDomainByName(domainStr);
      }
      catch (ZimbraException e)
      {
        return encodeError(resp, new UnableToConnectToLDAPServerError(e));
      }
    }

    Account requestAccount = context.getAuthAccount();

    if(requestAccount.isIsDelegatedAdminAccount())
    {
      if(accountStr != null)
      {
        Account searchAccount = mProvisioning.assertAccountByName(accountStr);
        // The target account's own domain replaces any domain given as a parameter.
        domain = mProvisioning.assertDomainById(searchAccount.getDomainId());
        ZxDelegationSettings delegationSettings = ZxAdminUtils.getDelegatedAdminInfo(mProvisioning, domain, searchAccount);
        // The check uses the target's delegation settings and domain name. Failure throws
        // PermissionDenied out of handle instead of returning an encoded error.
        if(!ZxAdminUtils.isUserDomainAdmin(requestAccount, searchAccount.getDomainName(), delegationSettings))
        {
          throw new PermissionDenied();
        }
        account = searchAccount;
      }
      else
      {
        // Without an account parameter, a delegated admin sees its own settings, combined with the
        // domain parameter if one was given.
        account = requestAccount;
      }

    }
    else
    {
      if(accountStr != null)
      {
        try
        {
          Account searchAccount = mProvisioning.assertAccountByName(accountStr);
          domain = mProvisioning.assertDomainById(searchAccount.getDomainId());
          account = searchAccount;
        }
        catch (ZimbraException e)
        {
          return encodeError(resp, new UnableToConnectToLDAPServerError(e));
        }
      }
    }

    ZxDelegationSettings delegationSettings;
    try
    {
      // For a non-delegated request with neither parameter, both domain and account are null here.
      delegationSettings = ZxAdminUtils.getDelegatedAdminInfo(mProvisioning, domain, account);
    }
    catch (ZimbraException e)
    {
      return encodeError(resp, new UnableToConnectToLDAPServerError(e));
    }

    JSONArray response = new JSONArray();
    for(ZxDomainAdminPrivilege row:delegationSettings.settingList)
    {
      JSONObject jsonrow = new JSONObject();
      jsonrow.put("admin", row.admin.getName());
      jsonrow.put("domain", row.domain.getName());
      jsonrow.put("viewMail", row.viewMail);
      jsonrow.put("adminQuota", row.adminQuota);
      // The key editFeatures carries the canEditFeatureTab field.
      jsonrow.put("editFeatures", row.canEditFeatureTab);

      response.put(jsonrow);
    }

    resp.json().put("response", response);

    resp.setOk();

    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Delegated admins are admitted here, and handle then applies its own per-account check.
    return true;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}

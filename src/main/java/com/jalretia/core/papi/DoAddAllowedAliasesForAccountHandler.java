/*
 * Rewrites an account's list of addresses that may be used when others send on its behalf. The
 * stored list is first filtered to entries that are still the account's name or one of its
 * aliases. Requested addresses are then appended under the same rule, and the account's primary
 * name is always added if missing. The result is written back in a single set call, and any
 * exception yields an UnableToAddDelegateAccount error response.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToAddDelegateAccount;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class DoAddAllowedAliasesForAccountHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;

  @Inject
  public DoAddAllowedAliasesForAccountHandler(Provisioning provisioning)
  {
    super();
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Below Zimbra 8 nothing is changed and the response is returned without setOk.
    if (!ZimbraVersion.current.isAtLeast(8))
    {
      return resp;
    }

    try
    {
      String targetID = context.getParameter("targetID", "");
      JSONArray jsonAliases = context.getJSONArray("aliases");

      // The array is sized to the JSON array, so every requested entry is copied in order.
      String aliases[] = jsonAliases.toArray(new String[jsonAliases.length()]);

      Account account = mProvisioning.getAccountById(targetID);
      Collection<String> accountAliases;
      accountAliases = account.getPrefAllowAddressForDelegatedSender();
      // Stale entries are dropped on every call, not only new ones checked. Example: stored [a@x,
      // old@x], aliases {a@x}, name n@x gives [a@x].
      List<String> allowedAliases = removeBadAliases(accountAliases, account);

      for (String alias : aliases)
      {
        // Because added addresses are visible to later iterations, duplicates inside the request
        // array are also stored once.
        if (!allowedAliases.contains(alias))
        {
          // Requested addresses that are neither an alias nor the account name are skipped
          // silently, and the call still reports ok.
          if (isAliasEnabled(alias, account))
          {
            allowedAliases.add(alias);
          }
        }
      }

      // Continuing the example: with request [b@x] where b@x is not an alias, the list stays
      // [a@x], then n@x is appended to give [a@x, n@x].
      if (!allowedAliases.contains(account.getName()))
      {
        allowedAliases.add(account.getName());
      }

      // The computed list replaces the stored value wholesale.
      account.setPrefAllowAddressForDelegatedSender(allowedAliases);

      resp.setOk();
    }
    catch(Exception e)
    {
      UnableToAddDelegateAccount unableToAddDelegateAccount = new UnableToAddDelegateAccount();
      unableToAddDelegateAccount.setStackTrace(e.getStackTrace());
      ZELog.core.debug(unableToAddDelegateAccount.toString());
      return encodeError(unableToAddDelegateAccount);
    }

    return resp;
  }

  /**
   * True when alias exactly equals, case-sensitively, one of account.getAliases() or the account
   * name. The aliases are fetched again on every call, once per stored and per requested address.
   */
  private Boolean isAliasEnabled(String alias, Account account) throws ZimbraException
  {
    Collection<String> aliases = account.getAliases();
    Boolean isEnabled = false;

    for(String dl_alias : aliases)
    {
      if (dl_alias.equals(alias))
      {
        isEnabled = true;
        break;
      }
    }

    if (alias.equals(account.getName()))
    {
      isEnabled = true;
    }
    return isEnabled;
  }

  /**
   * Returns a new list holding only the valid entries, in the stored collection's iteration order.
   */
  private List<String> removeBadAliases(Collection<String> allowed, Account account) throws ZimbraException
  {
    List<String> clearedList = new ArrayList<>();
    for(String alias : allowed)
    {
      if (isAliasEnabled(alias, account))
      {
        clearedList.add(alias);
      }
    }

    return clearedList;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Delegated admins may call this endpoint.
    return true;
  }

}

/*
 * Rewrites a distribution list's set of addresses allowed for delegated sending, keeping only
 * addresses that belong to the list itself. Entries already stored are revalidated against the
 * list's current aliases and name. New addresses from the request are added when they pass the
 * same test. The list's own name is guaranteed to be present. The final list is written back in
 * one call, and any exception along the way becomes an UnableToAddDelegateAccount error.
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

import org.openzal.zal.DistributionList;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class DoAddAllowedAliasesForDistributionListHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;

  @Inject
  public DoAddAllowedAliasesForDistributionListHandler(Provisioning provisioning)
  {
    super();
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // On Zimbra older than 8 the request is a no-op and the response is not marked ok.
    if (!ZimbraVersion.current.isAtLeast(8))
    {
      return resp;
    }

    try
    {
      String targetID = context.getParameter("targetID", "");
      JSONArray jsonAliases = context.getJSONArray("aliases");

      String aliases[] = jsonAliases.toArray(new String[jsonAliases.length()]);

      // Any failure in this lookup or in the later calls lands in the catch below and is reported
      // as the same error type.
      DistributionList distributionList = mProvisioning.getDistributionListById(targetID);
      Collection<String> accountAliases;
      accountAliases = distributionList.getPrefAllowAddressForDelegatedSender();
      // Previously stored values that are no longer aliases of the list are removed here. Example:
      // stored [team@x, gone@x] with aliases {team@x} keeps [team@x].
      List<String> allowedAliases = removeBadAliases(accountAliases, distributionList);

      for (String alias : aliases)
      {
        // Checking the growing list prevents duplicates, both against stored entries and among
        // repeated request entries.
        if (!allowedAliases.contains(alias))
        {
          // Addresses that are not aliases or the list's name are ignored without an error.
          if (isAliasEnabled(alias, distributionList))
          {
            allowedAliases.add(alias);
          }
        }
      }

      // Continuing the example with name list@x: [team@x] becomes [team@x, list@x].
      if (!allowedAliases.contains(distributionList.getName()))
      {
        allowedAliases.add(distributionList.getName());
      }

      // The full recomputed list overwrites the stored attribute.
      distributionList.setPrefAllowAddressForDelegatedSender(allowedAliases);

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
   * Matches alias by exact, case-sensitive equality against getAliases() and against the list
   * name. The alias collection is re-read for every address checked.
   */
  private Boolean isAliasEnabled(String alias, DistributionList distributionList) throws ZimbraException
  {
    Collection<String> aliases = distributionList.getAliases();
    Boolean isEnabled = false;

    for(String dl_alias : aliases)
    {
      if (dl_alias.equals(alias))
      {
        isEnabled = true;
        break;
      }
    }

    if (alias.equals(distributionList.getName()))
    {
      isEnabled = true;
    }
    return isEnabled;
  }

  /**
   * Builds a fresh list of the stored entries that pass isAliasEnabled, preserving their order.
   */
  private List<String> removeBadAliases(Collection<String> allowed, DistributionList distributionList) throws ZimbraException
  {
    List<String> clearedList = new ArrayList<>();
    for(String alias : allowed)
    {
      if (isAliasEnabled(alias, distributionList))
      {
        clearedList.add(alias);
      }
    }

    return clearedList;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Delegated admins may invoke this handler.
    return true;
  }

}

/*
 * Lists each domain's account limit, domain account quota and per-COS account limits as a JSON
 * array under "response". handle loads all domain settings once and formats them through
 * filterDomainSettings: unfiltered for a full admin, restricted for a delegated admin. An optional
 * showHasUsers parameter naming a COS, by name or id, adds a hasUsers value to each reported
 * domain. A ZimbraException during loading or formatting yields UnableToRetrieveDomainListError
 * instead.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.ZxAdminUtils;
import com.jalretia.admin.ZxDomainSettingRow;
import com.jalretia.admin.ZxDomainSettings;
import com.jalretia.lib.Error.UnableToRetrieveDomainListError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.Account;
import org.openzal.zal.Cos;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetDomainSettingsHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetDomainSettingsHandler(
    Provisioning provisioning
  )
  {
    mProvisioning = provisioning;
  }

  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Defaults to the empty string, which leaves out the hasUsers field.
    String showHasUsersCos = context.getParameter("showHasUsers", "");

    try
    {
      Account account = context.getAuthAccount();
      ZxDomainSettings domainSettings = ZxAdminUtils.getDomainSettings(mProvisioning);

      // A delegated admin sees only its own domain, and only the COS limit for its own COS.
      if(account.isIsDelegatedAdminAccount())
      {
        resp = filterDomainSettings(resp, domainSettings, showHasUsersCos, account);
      }
      else
      {
        resp = makeDomainSettingList(resp, domainSettings, showHasUsersCos);
      }
    }
    catch (ZimbraException e)
    {
      return encodeError(resp, new UnableToRetrieveDomainListError());
    }

    resp.setOk();
    return resp;
  }

  private ZEPAPIResponse makeDomainSettingList(
    ZEPAPIResponse resp,
    ZxDomainSettings domainSettings,
    String showHasUsersCos) throws ZimbraException
  {
    // A null account selects the unfiltered branch for every row.
    return filterDomainSettings(resp, domainSettings, showHasUsersCos, null);
  }

  /**
   * currentAccount decides the branch for each row. When it is set, only rows whose domain id
   * equals the account's domain id are emitted, and their cosLimits keep only COS entries whose
   * name equals the account's COS name. When it is null, every row and every COS limit is emitted.
   */
  private ZEPAPIResponse filterDomainSettings(
    ZEPAPIResponse resp,
    ZxDomainSettings domainSettings,
    String showHasUsersCos, Account currentAccount)
    throws ZimbraException
  {
    JSONArray array = new JSONArray();
    for(ZxDomainSettingRow row:domainSettings.settingList)
    {
      JSONObject json = new JSONObject();
      if(currentAccount != null && currentAccount.getDomainId().equals(row.domain.getId()))
      {
        json.put("domain",              row.domain.getName());
        json.put("accountLimit",        row.accountLimit);
        json.put("domainAccountQuota",  row.domainAccountQuota);
        JSONArray cosArray = new JSONArray();
        for(Cos cos:row.accountLimitsPerCos.keySet())
        {
          // COS entries are matched by name against the account's COS, not by object identity.
          if(cos.getName().equals(currentAccount.getCOS().getName()))
          {
            JSONObject cosLimitJSON = new JSONObject();
            Long   cosLimit = row.accountLimitsPerCos.get(cos);
            cosLimitJSON.put("cosName", cos.getName());
            cosLimitJSON.put("cosLimit", cosLimit);
            cosArray.put(cosLimitJSON);
          }
        }
        json.put("cosLimits",         cosArray);


        if (!showHasUsersCos.isEmpty())
        {
          // The COS is resolved again for each emitted row. hasUsers holds ZxAdminUtils.hasUsers
          // for this row's domain and that COS.
          Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, showHasUsersCos);
          json.put("hasUsers",  ZxAdminUtils.hasUsers(mProvisioning, row.domain, cos));
        }

        array.put(json);
      }
      else
      if(currentAccount == null)
      {
        // This branch runs only without an account filter. For a delegated admin, rows of other
        // domains fall through both branches and are dropped.
        json.put("domain",            row.domain.getName());
        json.put("accountLimit",      row.accountLimit);
        json.put("domainAccountQuota", row.domainAccountQuota);
        JSONArray cosArray = new JSONArray();
        for(Cos cos:row.accountLimitsPerCos.keySet())
        {
          JSONObject cosLimitJSON = new JSONObject();
          Long   cosLimit = row.accountLimitsPerCos.get(cos);
          cosLimitJSON.put("cosName", cos.getName());
          cosLimitJSON.put("cosLimit", cosLimit);
          cosArray.put(cosLimitJSON);
        }
        json.put("cosLimits",         cosArray);

        if (!showHasUsersCos.isEmpty())
        {
          Cos cos = ZEUtils.getCosByNameOrId(mProvisioning, showHasUsersCos);
          json.put("hasUsers",  ZxAdminUtils.hasUsers(mProvisioning, row.domain, cos));
        }

        array.put(json);
      }
    }
    // An empty settings list, or a delegated admin whose domain has no row, gives an empty array.
    resp.json().put("response", array);
    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    return true;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}

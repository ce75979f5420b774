/*
 * Lists per-account quota usage for the authenticated caller one page at a time. handle fetches
 * the full sorted list through GetQuotaUsage and slices it by offset and limit. successResponse
 * turns the slice into JSON along with the total count and the offset reached. Any exception is
 * logged at debug level and returned as an encoded exception.
 */
package com.jalretia.admin.papi;

import com.google.inject.Inject;
import com.jalretia.admin.UserQuotaUsage;
import com.jalretia.backport.GetQuotaUsage;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;

import java.util.List;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class GetQuotaUsageHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;

  @Inject
  public GetQuotaUsageHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    Account requester   = context.getAuthAccount();
    // Defaults are ascending order, refreshed data and pages of 25 from offset 0, sorted by
    // "account".
    boolean sortAscending = context.getBoolean("sortAscending", true);
    boolean refresh = context.getBoolean("refresh", true);
    int limit       = context.getInteger("limit", 25);
    int offset      = context.getInteger("offset", 0);
    String sortBy   = context.getParameter("sortBy", "account");

    if( requester == null ) {
      return encodeError(resp, new AuthenticationError());
    }
    try
    {
      List<UserQuotaUsage> quotaUsageList = new GetQuotaUsage(mProvisioning).getAllQuotaUsages(requester, sortBy, sortAscending, refresh);
      int totalAccountNumber = quotaUsageList.size();
      // Both bounds are clamped to the list size, so an offset past the end gives an empty page:
      // with 30 entries, offset 20 and limit 25 give from 20, to 30 and ten entries, while offset
      // 40 gives from 30, to 30 and none.
      int from = Math.min(offset, quotaUsageList.size());
      int to   = Math.min(offset + limit, quotaUsageList.size());
      List<UserQuotaUsage> retList = quotaUsageList.subList(from, to);

      // realOffset is the offset plus the page size, so 20 + 10 = 30 in the first case above; with
      // offset 40 and an empty page it reports 40, not the list size.
      return successResponse(retList, totalAccountNumber, offset + retList.size());
    }
    catch( Exception e )
    {
      ZELog.admin.debug(Utils.exceptionToString(e));
      return encodeException(e);
    }
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // The usage listed is that of the domains the delegated admin holds.
    return true;
  }

  /**
   * Each entry becomes an object with name, id, used and limit. The array goes under "usages",
   * next to "totalAccounts" and "realOffset", inside "response".
   */
  private ZEPAPIResponse successResponse(List<UserQuotaUsage> quotaUsageList, int totalAccountNumber, int currentOffset)
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONArray mainArray = new JSONArray();
    JSONObject singleUsage;
    for( UserQuotaUsage usage : quotaUsageList )
    {
      singleUsage = new JSONObject();
      singleUsage.put("name", usage.getName());
      singleUsage.put("id", usage.getId());
      singleUsage.put("used", usage.getUsed());
      singleUsage.put("limit", usage.getLimit());

      mainArray.add(singleUsage);
    }
    JSONObject response = new JSONObject();
    response.put("usages", mainArray);
    response.put("totalAccounts", totalAccountNumber);
    response.put("realOffset", currentOffset);

    resp.json().put("response", response);
    resp.setOk();
    return resp;
  }
}

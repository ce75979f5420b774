/*
 * Reports how many accounts in a given account's domain use that domain's default class of
 * service, and the limit for it. It derives the domain from the account name, resolves the
 * domain's default class id, and has CosAccountCounter compute both numbers for that domain. A
 * negative limit is reported as "unlimited".
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindCOSError;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.CosAccountCounter;

import org.openzal.zal.Cos;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetCosAccountLimitInfo extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetCosAccountLimitInfo(
    Provisioning provisioning
  )
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    String accountName = context.getParameter("account");
    String domainName;

    String defaultCosId;

    Domain domain;
    Cos cos;
    long numAccounts;
    long maxAccounts;

    try {
      domainName = ZEUtils.getDomainFromAccountName(accountName);

      domain = mProvisioning.getDomainByName(domainName);

      // The lookup above has already run with the derived name; an empty name or an unknown domain
      // yields the same error, carrying that name.
      if (domainName.isEmpty() || domain == null)
      {
        return encodeError(resp, new UnableToFindDomainError(domainName));
      }

      defaultCosId = domain.getDomainDefaultCOSId();

      if(defaultCosId == null)
      {
        // fall back to the id of the global default COS
        defaultCosId = "e00428a1-0c00-11d9-836a-000d93afea2a";
      }

      // An id that resolves to no class becomes an encoded error naming the id.
      cos = mProvisioning.getCosById(defaultCosId);

      if (cos == null)
      {
        return encodeError(resp, new UnableToFindCOSError(defaultCosId));
      }

      CosAccountCounter accountCounter = new CosAccountCounter(mProvisioning, cos);

      // Both counts are limited to this domain, not the whole class of service.
      maxAccounts = accountCounter.getMaxAccountsOnCos(domain);
      numAccounts = accountCounter.getAccountsOnCos(domain);

    }
    catch( ZimbraException e )
    {
      return encodeException(resp, e);
    }

    resp.json().put("response", new JSONObject()
      .put("numAccounts", numAccounts)
      .put(
      "maxAccounts", (maxAccounts >= 0 ? maxAccounts : "unlimited")
      ));

    resp.setOk();
    return resp;
  }
}

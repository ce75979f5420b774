/*
 * Reports how many accounts a given account's domain holds and its account limit. It derives the
 * domain from the account name, looks it up, and has DomainAccountCounter compute both values. A
 * negative limit is reported as "unlimited".
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnableToFindDomainError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.DomainAccountCounter;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetDomainAccountLimitInfo extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetDomainAccountLimitInfo(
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
    String domainNameString;
    int maxAccountsCount;
    long numAccounts;
    Domain domain;

    try {
      domainNameString = ZEUtils.getDomainFromAccountName(accountName);

      domain = mProvisioning.getDomainByName(domainNameString);

      // The lookup has already run; an empty derived name or an unknown domain both yield an error
      // naming that domain.
      if (domainNameString.isEmpty() || domain == null)
      {
        return encodeError(resp, new UnableToFindDomainError(domainNameString));
      }

      DomainAccountCounter accountCounter = new DomainAccountCounter(domain, mProvisioning);

      // The limit is read as an int, while the count is a long.
      maxAccountsCount = accountCounter.getMaxAccountsOnDomain();
      numAccounts = accountCounter.getAccountsOnDomain();

    }
    catch( ZimbraException e )
    {
      return encodeException(resp, e);
    }

    resp.json().put("response", new JSONObject()
      .put("numAccounts", numAccounts)
      .put("maxAccounts", (maxAccountsCount >= 0 ? maxAccountsCount : "unlimited")));

    resp.setOk();
    return resp;
  }
}

/*
 * Lists the names of all domains currently provisioned on the server, not those in a backup, as
 * "domainList". A provisioning failure returns the encoded exception instead of a partial list.
 */
package com.jalretia.backup.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

public class GetCurrentDomainsHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;

  @Inject
  public GetCurrentDomainsHandler(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Names keep the order in which getAllDomains returns the domains.
    List<String> domainList = new LinkedList<String>();

    try
    {
      for(Domain domain : mProvisioning.getAllDomains())
      {
        domainList.add(domain.getName());
      }
    }
    catch(ZimbraException ex)
    {
      return encodeException(resp, ex);
    }

    resp.json().put("response", new JSONObject()
      .put("domainList", domainList));


    resp.setOk();
    return resp;
  }
}

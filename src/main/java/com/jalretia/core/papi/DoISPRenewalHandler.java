/*
 * Forces a synchronous license renewal through LicenseManager and answers with a fixed success
 * message. A LicenseRenewError is returned as an encoded error instead of propagating.
 * needsModuleEnabled returns false for this handler.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.License;

public class DoISPRenewalHandler extends ZEPAPIHandler
{
  private final LicenseManager mLicenseManager;

  @Inject
  public DoISPRenewalHandler(final LicenseManager licenseManager)
  {
    mLicenseManager = licenseManager;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();

    try
    {
      mLicenseManager.forceLicenseRenewalSync();
    }
    catch (License.LicenseRenewError licenseRenewError)
    {
      return encodeError(licenseRenewError);
    }

    // The message object is put directly into resp.json() under "response", instead of going
    // through setResponse, before the response is marked ok.
    resp.json().put("response", new JSONObject()
      .put("message", "renew successful"));
    resp.setOk();
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}

/*
 * Reports when the trial ends. The date from LicenseManager.getTrialExpirationDate is sent as
 * "expirationDate" in epoch milliseconds. Delegated admins may call it, and its module need not be
 * enabled.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.LicenseManager;

import java.util.Date;

@Singleton
public class GetTrialInfoHandler extends ZEPAPIHandler
{
  private final LicenseManager mLicenseManager;

  @Inject
  public GetTrialInfoHandler(LicenseManager licenseManager)
  {
    mLicenseManager = licenseManager;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject response = new JSONObject();

    final Date date = mLicenseManager.getTrialExpirationDate();

    // Date.getTime gives milliseconds since the epoch, so a date one day after the epoch is sent
    // as 86400000. A null date would throw NullPointerException here.
    response.put("expirationDate", date.getTime());

    resp.setResponse(response);
    resp.setOk();
    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext context)
  {
    return true;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}

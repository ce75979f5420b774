/*
 * Refreshes the license's account count and runs the license checks. It then returns exactly what
 * GetLicenseInfoHandler produces for the same context. The info response is built only after both
 * updates have run. needsModuleEnabled returns false for this handler.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.license.LicenseManager;

public class DoLicenseChecksHandler extends ZEPAPIHandler
{
  private final GetLicenseInfoHandler mGetLicenseInfoHandler;
  private final LicenseManager mLicenseManager;

  @Inject
  public DoLicenseChecksHandler(GetLicenseInfoHandler getLicenseInfoHandler, LicenseManager licenseManager)
  {
    mGetLicenseInfoHandler = getLicenseInfoHandler;
    mLicenseManager = licenseManager;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
      // The account count is updated before licenseChecks runs, so the checks see the refreshed
      // value.
      mLicenseManager.getLicense().updateAccountCount();
      mLicenseManager.licenseChecks(true);
      // The delegate's response is returned unchanged, including its ok state and any error.
      return mGetLicenseInfoHandler.handle(context);
  }



  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}

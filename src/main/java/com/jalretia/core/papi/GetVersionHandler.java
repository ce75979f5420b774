/*
 * Answers a version query with the running version, a fixed commit string, a system type derived
 * from the license, the vendor's commercial name and vendor, ConfigAccessor's isNetwork flag, and
 * the ZAL build version and commit. Delegated admins may call it, and it does not need its module
 * enabled.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.LicenseManager;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.ZalBuildInfo;

public class GetVersionHandler extends ZEPAPIHandler
{
  private final LicenseManager  mLicenseManager;
  private final ConfigAccessor  mConfigAccessor;
  private final PackageVendor   mPackageVendor;

  @Inject
  public GetVersionHandler(
    LicenseManager licenseManager,
    ConfigAccessor configAccessor,
    PackageVendor packageVendor
  )
  {
    mLicenseManager = licenseManager;
    mConfigAccessor = configAccessor;
    mPackageVendor = packageVendor;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
    // The license type name is read on every call, so a license change shows on the next request.
    String systemType = mLicenseManager.getLicense().getLicenseTypeName();
    // Every license type except "ZxMig" is reported as "JalreTia". A null type name throws
    // NullPointerException here.
    if ( !systemType.equals("ZxMig") )
    {
      systemType = "JalreTia";
    }
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject response = new JSONObject();
    // This uses the same JalretiaVersion.current value that GetUpdateInfoHandler sends as
    // "currentVersion".
    response.put("version", JalretiaVersion.current.toString());
    // This literal is identical to the one GetUpdateInfoHandler sends as "currentCommit", so the
    // two must be changed together.
    response.put("commit", "f05460b2622f19a08c3c5aef60d87e3fd37bff13");
    response.put("systemType", systemType);
    response.put("product", mPackageVendor.getCommercialName());
    response.put("network", mConfigAccessor.isNetwork());
    response.put("vendor", mPackageVendor.getVendor());
    // These ZalBuildInfo constants describe the build of the ZAL library in use, not this
    // product's own build.
    response.put("zal_version", ZalBuildInfo.VERSION);
    response.put("zal_commit", ZalBuildInfo.COMMIT);

    resp.json().put("response", response);
    return resp.setOk();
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

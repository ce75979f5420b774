/*
 * Reloads the extension from a directory given in the request, but only when the ZAL extension
 * controller reports it can control extensions; otherwise it throws BetaUpdateModeNotEnabled
 * before doing any work. On success it replies with the vendor's commercial name, the current
 * version and the ZAL version.
 */
package com.jalretia.update.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.BetaUpdateModeNotEnabled;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.JalretiaReloader;
import com.jalretia.lib.json.JSONException;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;

import java.io.File;

import org.openzal.zal.ZalVersion;
import org.openzal.zal.extension.ZalExtensionController;

public class DoReloadJalretiaHandler extends ZEPAPIHandler
{
  private final ZalExtensionController mZalExtensionController;
  private final JalretiaReloader mJalretiaReloader;
  private final PackageVendor mPackageVendor;

  @Inject
  public DoReloadJalretiaHandler(
    ZalExtensionController zalExtensionController,
    JalretiaReloader jalretiaReloader,
    PackageVendor packageVendor
  )
  {
    mZalExtensionController = zalExtensionController;
    mJalretiaReloader = jalretiaReloader;
    mPackageVendor = packageVendor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    if (!mZalExtensionController.canControlExtension())
    {
      throw new BetaUpdateModeNotEnabled();
    }

    ZEPAPIResponse resp = new ZEPAPIResponse();
    // The directory is taken as given from the "path" request parameter and passed to the reloader
    // without any existence check here.
    final File extensionDirectory = new File(context.getParameter("path"));
    mJalretiaReloader.reload(extensionDirectory);
    return resp.setOk()
            .setMessage(
              mPackageVendor.getCommercialName() + " reloaded:\n" +
              "  version " + JalretiaVersion.current + "\n" +
              "  ZAL version " + ZalVersion.current
            );
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Delegated admins are not allowed to trigger a reload.
    return false;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}

/*
 * Second step of the web upload flow, run after the upload step has returned warnings. It replays
 * the license bytes that DoWebUploadLicenseHandler parked in sRawLicense through the parent's
 * handle, with "checkWarnings" forced to "false". The license is therefore activated and relayed
 * without a second comparison. Both response builders are overridden to answer with plain JSON
 * instead of the parent's HTML page.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.core.CoreModule;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.license.LicenseFactory;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.RawLicense;
import com.jalretia.utils.PackageVendor;

import java.util.Map;

import org.openzal.zal.Provisioning;

public class DoWebConfirmLicenseHandler extends DoWebUploadLicenseHandler
{

  private final Provisioning mProvisioning;
  /**
   * Static, so it is shared by every instance and request. It holds the last license whose upload
   * produced warnings, and each later warned upload overwrites it.
   */
  public static RawLicense sRawLicense = null;

  @Inject
  public DoWebConfirmLicenseHandler(
      Provisioning provisioning,
      LicenseManager licenseManager,
      LicenseFactory licenseFactory,
      ConfigAccessor configAccessor,
      PackageVendor packageVendor
  )
  {
    super(provisioning, licenseManager, licenseFactory,configAccessor, packageVendor);
    mProvisioning = provisioning;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    Map<String, String> parameters = context.getOriginalParameters();
    // The map from getOriginalParameters is changed in place. The request body is swapped for the
    // parked license bytes, while origin, auth and account are copied from the incoming context.
    parameters.put("checkWarnings", "false");

    ZEPAPIContext newContext = new ZEPAPIContext(context.getOrigin(),
        context.getModuleName(),
        context.getAction(),
        parameters,
        sRawLicense.data,
        context.isAuth(),
        context.isAdmin(),
        context.isDelagatedAdmin(),
        context.getAuthAccount(),
        mProvisioning);

    return super.handle(newContext);
  }

  @Override
  protected ZEPAPIResponse createErrorResponse(String error)
  {
    ZEPAPIResponse response = new ZEPAPIResponse();
    ZELog.core.warn(error);
    response.json().put("error",error);
    response.json().put("ok",false);
    return response;
  }

  /**
   * The result and email arguments are ignored. The emails are read from mNewLicense, which the
   * parent's handle set just before calling this.
   */
  @Override
  protected ZEPAPIResponse createResponse(ZEPAPIContext context, String result,String paymentEmail,String storeEmail)
  {
    ZEPAPIResponse response = new ZEPAPIResponse();
    response.json().put("ok",true);
    response.json().put("payment_mail",mNewLicense.getPaymentEmail());
    response.json().put("store_mail",mNewLicense.getStoreEmail());
    response.json().put("current_notif_value", CoreModule.getInstance().getPublicProperty("ZxCore_LicenseWarningRecipients"));
    return response;
  }
}

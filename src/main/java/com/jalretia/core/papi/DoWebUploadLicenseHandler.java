package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.core.CoreModule;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PublicAPIManager;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.license.LicenseFactory;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.RawLicense;
import com.jalretia.license.licenses.ISPLicense;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.LicenseNotificationList;
import com.jalretia.notifications.Notification;
import com.jalretia.utils.PackageVendor;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

/**
 * Handles a license file uploaded from a web page and answers with an HTML page whose onload
 * passes a JSON result to the parent frame. An ISP license is replaced by its temporary renewal.
 * If "checkWarnings" (default true) finds differences from the current license, the raw bytes are
 * parked in DoWebConfirmLicenseHandler.sRawLicense and a "warnings" outcome is returned. Otherwise
 * the license is activated here and relayed as a forced doUploadLicense call to every other
 * configured server. Relay failures fail the request only for ISP licenses. mNewLicense carries
 * the parsed license from handle to the response builders, which subclasses override.
 */
public class DoWebUploadLicenseHandler extends ZEPAPIHandler
{

  private final Provisioning      mProvisioning;
  private final LicenseManager    mLicenseManager;
  private final LicenseFactory    mLicenseFactory;
  private final ConfigAccessor    mConfigAccessor;
  private final PackageVendor     mPackageVendor;
  /**
   * Package-private and mutable: written by handle and read by overriding createResponse methods.
   * Concurrent calls on one instance share it.
   */
  License mNewLicense;

  @Inject
  public DoWebUploadLicenseHandler(
      Provisioning provisioning,
      LicenseManager licenseManager,
      LicenseFactory licenseFactory,
      ConfigAccessor configAccessor,
      PackageVendor packageVendor
  )
  {
    mProvisioning = provisioning;
    mLicenseManager = licenseManager;
    mLicenseFactory = licenseFactory;
    mConfigAccessor = configAccessor;
    mPackageVendor = packageVendor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    byte[] licenseBytes = context.getContent();

    // Only a null body is rejected here; an empty array still goes to the factory.
    if (licenseBytes == null)
    {
      ZELog.core.err("Uploaded empty license");
      return createErrorResponse("Uploaded empty license");
    }

    // Maps each other server's name to whether its relayed call answered with ok true.
    HashMap<String, Boolean> serverResults = new HashMap<String, Boolean>();

    RawLicense rawLicense = new RawLicense(licenseBytes);
    try
    {
      mNewLicense = mLicenseFactory.createLicense(rawLicense);
    }
    catch (Exception ex)
    {
      ZELog.core.warn(Utils.exceptionToString(ex));
      return createErrorResponse(ex.getMessage());
    }

    boolean checkWarnings = context.getBoolean("checkWarnings",true);

    if (mNewLicense instanceof ISPLicense)
    {
      ISPLicense ispLicense = (ISPLicense)mNewLicense;
      try
      {
        mNewLicense = ispLicense.temporaryRenewal(mLicenseManager);
      }
      catch (Throwable ex)
      {
        return createErrorResponse("Unable to validate new isp license: " + ex.getMessage());
      }
    }

    if (checkWarnings)
    {
      LicenseNotificationList warnings = mLicenseManager.compareWithCurrentLicense(mNewLicense);
      if (!warnings.isEmpty())
      {
        // The raw bytes are parked, not the renewed license, so the confirm step parses and renews
        // again.
        DoWebConfirmLicenseHandler.sRawLicense = rawLicense;
        return createResponse(warnings, mNewLicense.getPaymentEmail(), mNewLicense.getStoreEmail());
      }
    }

    try
    {
      // Activation, config lookups and the relay share this try, so an exception from any of them
      // becomes an error page. A failure inside a single proxy call is caught per server and
      // recorded as false instead.
      mLicenseManager.activateNewLicense(mNewLicense);

      Map<String ,String> parameters = new HashMap<String, String>();
      // The relayed call carries force=true, the flag that makes DoUploadLicenseHandler skip its
      // comparison.
      parameters.put("force", Boolean.TRUE.toString());

      ZEPAPIContext proxiedContext = new ZEPAPIContext(context,"System","ZxCore","doUploadLicense",parameters,rawLicense.data,true,true,false,null,mProvisioning);
      String currentServer = mConfigAccessor.getCurrentServer();
      for(String server : mConfigAccessor.getServerList())
      {
        // The current server is skipped because the license was already activated on it above.
        if(!currentServer.equals(server))
        {
          try
          {
            JSONObject response = PublicAPIManager.proxyRequest(proxiedContext,server);
            // A response without "ok" counts as a failure.
            boolean result = response.optBoolean("ok",false);
            serverResults.put(server,result);
          }
          catch (Throwable ex)
          {
            serverResults.put(server,false);
          }
        }
      }
    }
    catch (Exception ex)
    {
      ZELog.core.warn(Utils.exceptionToString(ex));
      return createErrorResponse(ex.getMessage());
    }

    // For other license types failed relays are ignored and the outcome is still "ok". Example:
    // servers b and c both false gives "<commercial name> was unable to upload the licenses to the
    // following servers: b c " (order follows the HashMap).
    if(mNewLicense instanceof ISPLicense)
    {
      boolean failed = false;
      String error = mPackageVendor.getCommercialName() + " was unable to upload the licenses to the following servers: ";
      for(Map.Entry<String,Boolean> entry : serverResults.entrySet())
      {
        if(entry.getValue() == false)
        {
          failed = true;
          error += entry.getKey() + " ";
        }
      }
      if(failed)
      {
        return createErrorResponse(error);
      }
    }

    return createResponse(context,"ok",mNewLicense.getPaymentEmail(),mNewLicense.getStoreEmail());
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

  // Wraps the JSON in a page that hands it to the upload manager of the parent frame
  private String encodeResponse(JSONObject response)
  {
    // "&" is escaped first so the later "&quot;" entities are not escaped again. Double quotes
    // become "&quot;" because the onload attribute is double-quoted, and single quotes become "\'"
    // because the JSON sits in a single-quoted JavaScript string.
    return "<html><head></head><body onload=\"window.parent._zxUploadManager.loaded('"
        + response.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("'", "\\'")
        + "')\"></body></html>";
  }

  protected ZEPAPIResponse createErrorResponse(String error)
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject ret = new JSONObject();
    ret.put("outcome", "error");
    ret.put("error", error);
    resp.writeHack(encodeResponse(ret));
    return resp;
  }

  /**
   * result becomes "outcome"; context is not read here.
   */
  protected ZEPAPIResponse createResponse(ZEPAPIContext context, String result,String paymentEmail,String storeEmail)
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject ret = new JSONObject();
    ret.put("outcome", result);
    ret.put("payment_mail",paymentEmail);
    ret.put("store_mail",storeEmail);
    ret.put("current_notif_value", CoreModule.getInstance().getPublicProperty("ZxCore_LicenseWarningRecipients"));
    resp.writeHack(encodeResponse(ret));
    return resp;
  }

  /**
   * Sends the warnings' template property keys plus the template map, not formatted text, unlike
   * DoUploadLicenseHandler, which formats them on the server.
   */
  private ZEPAPIResponse createResponse(LicenseNotificationList warningList, String paymentEmail, String storeEmail)
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    Map<String, Object> templateMap = warningList.createTemplateMap();

    JSONArray keys = new JSONArray();
    for(final Notification warning: warningList)
    {
      keys.add(warning.getTemplatePropertyKeyForUpload());
    }

    JSONObject ret = new JSONObject();
    ret.put("propertyKeys", keys);
    ret.put("templateMap",templateMap);
    ret.put("payment_mail",paymentEmail);
    ret.put("store_mail",storeEmail);
    ret.put("current_notif_value", CoreModule.getInstance().getPublicProperty("ZxCore_LicenseWarningRecipients"));
    ret.put("outcome","warnings");
    resp.writeHack(encodeResponse(ret));
    return resp;
  }

}

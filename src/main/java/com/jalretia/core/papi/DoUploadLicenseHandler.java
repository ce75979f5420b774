/*
 * Installs a license sent as the request body and reports the outcome as JSON. If the active
 * license is a MigLicense the request is refused before anything is parsed. Otherwise the body
 * goes through LicenseFactory, and an ISP license is replaced by its temporary renewal. Unless
 * "force" is true, the result is compared with the current license, and any warnings are returned
 * instead of activating it. After activation, unless "proxiedFromWeb" is true, the license's
 * payment and store emails are added to the license warning recipients. Parse and renewal failures
 * come back as encoded exceptions rather than being thrown.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Error.LicenseError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Localizer;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.log.ZELog;
import com.jalretia.license.LicenseFactory;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.RawLicense;
import com.jalretia.license.licenses.ISPLicense;
import com.jalretia.license.licenses.License;
import com.jalretia.license.licenses.LicenseNotificationList;
import com.jalretia.license.licenses.MigLicense;
import com.jalretia.notifications.Notification;
import com.jalretia.utils.TextUtils;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.openzal.zal.Utils;

public class DoUploadLicenseHandler extends ZEPAPIHandler
{
  private final LicenseManager                           mLicenseManager;
  private final LicenseFactory                           mLicenseFactory;
  private final CoreProperties                           mCoreProperties;

  @Inject
  public DoUploadLicenseHandler(
    LicenseManager licenseManager,
    LicenseFactory licenseFactory,
    CoreProperties coreProperties
  )
  {
    mLicenseManager = licenseManager;
    mLicenseFactory = licenseFactory;
    mCoreProperties = coreProperties;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    // DoWebUploadLicenseHandler sends force=true when it relays a license to the other servers, so
    // those calls skip the comparison below.
    boolean force = context.getBoolean("force", false);
    boolean proxiedFromWeb = context.getBoolean("proxiedFromWeb",false);

    // The current license is checked first, so a MigLicense installation never parses or activates
    // anything, whatever "force" says.
    if (mLicenseManager.getLicense() instanceof MigLicense)
    {
      resp.json().put("message", "unable to upload license on ZxMig");
      resp.json().put("ok", false);
      return resp;
    }

    RawLicense rawLicense = new RawLicense(context.getContent());
    License newLicense;
    try
    {
      newLicense = mLicenseFactory.createLicense(rawLicense);
    }
    catch (LicenseError ex)
    {
      return encodeException(ex);
    }

    if (newLicense instanceof ISPLicense)
    {
      ISPLicense ispLicense = (ISPLicense)newLicense;
      try
      {
        // The renewed license replaces the parsed one, so both the comparison and the activation
        // use what temporaryRenewal returns. Any Throwable from it is logged and encoded.
        newLicense = ispLicense.temporaryRenewal(mLicenseManager);
      }
      catch (Throwable ex)
      {
        ZELog.core.err("Unable to validate new isp license: " + Utils.exceptionToString(ex));
        return encodeException(ex);
      }
    }

    if (!force)
    {
      LicenseNotificationList warnings = mLicenseManager.compareWithCurrentLicense(newLicense);
      if (!warnings.isEmpty())
      {
        JSONArray warningJSON = new JSONArray();
        // localizer stays null when the properties resource cannot be read. A missing resource
        // makes getResourceAsStream return null, and Properties.load then throws; the catch turns
        // that into the toString fallback below.
        Localizer localizer = null;
        Properties properties = new Properties();
        try
        {
          properties.load(getClass().getClassLoader().getResourceAsStream("localization/strings.properties"));
          localizer = new Localizer(properties);
        }
        catch (Exception e)
        {
          ZELog.core.debug(Utils.exceptionToString(e));
        }

        if (localizer != null)
        {
          Map<String, Object> templateMap = warnings.createTemplateMap();
          for(Notification warning : warnings)
          {
            // When the bundle lacks a key, the key itself is used as the template text. Every
            // warning is formatted against the same map built from the whole list.
            String formattedText = TextUtils.formatText(properties.getProperty(warning.getTemplatePropertyKeyForUpload(), warning.getTemplatePropertyKeyForUpload()),templateMap,null);
            warningJSON.put(formattedText);
          }
        }
        else
        {
          for(final Notification warning : warnings)
          {
            warningJSON.put(warning.toString());
          }
        }

        // The raw template map is returned next to the formatted texts, and "ok" is false, so the
        // caller must resend with force=true to install.
        resp.json().put("templateMap", warnings.createTemplateMap());
        resp.json().put("warnings", warningJSON);
        resp.json().put("message", "License was NOT uploaded. If you want to ignore the warnings and upload the license anyway, set the force option to true.");
        resp.json().put("ok", false);
        return resp;
      }
    }


    // Activation comes before the email step. A failure while updating the recipients is only
    // logged and does not change the "License uploaded" answer.
    mLicenseManager.activateNewLicense(newLicense);
    if(!proxiedFromWeb)
    {
      try
      {
        addEmailToLicenseWarning(newLicense.getPaymentEmail());
        addEmailToLicenseWarning(newLicense.getStoreEmail());
      }
      catch (Throwable throwable)
      {
        ZELog.core.err(Utils.exceptionToString(throwable));
      }
    }

    resp.json().put("message", "License uploaded");
    resp.setOk();

    return resp;
  }

  /**
   * Appends an email to the raw ZxCore_LicenseWarningRecipients value when the parsed contact set
   * lacks it; null or empty emails are ignored. Example: raw "a@x;" with email "b@y" becomes
   * "a@x;b@y;". Membership is checked on the set from getLicenseWarningContacts, while the write
   * goes to the raw string.
   */
  private void addEmailToLicenseWarning(final String email) throws InvalidValueForPropertyError
  {
    if(email == null || email.isEmpty())
    {
      return;
    }

    Set<String> licenseWarningRecipients = mCoreProperties.getLicenseWarningContacts();

    if (!licenseWarningRecipients.contains(email))
    {
      String raw = mCoreProperties.get("ZxCore_LicenseWarningRecipients").get();
      raw += email + ";";
      mCoreProperties.get("ZxCore_LicenseWarningRecipients").set(raw);
    }
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}

/*
 * Builds the license-information reply for the admin API. The current license first writes its own
 * fields into a JSON object, and then a "modules" map, the server id and a chat-brand flag are
 * added beside them. Each of the five fixed module names gets its quantity as a string and its
 * licensed flag; the ZxPowerstore entry also carries isHSMEnabledOnNE. Every value is read from
 * the injected objects at call time, so the reply reflects the license in force when handle runs.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.License;
import com.jalretia.newchat.soap.ChatBrandSettings;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.PackageVendor;

@Singleton
public class GetLicenseInfoHandler extends ZEPAPIHandler
{
  private final LicenseManager       mLicenseManager;
  private final ConfigAccessor       mConfigAccessor;
  private final PowerstoreProperties mPowerstoreProperties;
  private final ChatBrandSettings    mChatBrandSettings;
  private final PackageVendor        mPackageVendor;

  @Inject
  public GetLicenseInfoHandler(
    LicenseManager licenseManager,
    ConfigAccessor configAccessor,
    PowerstoreProperties powerstoreProperties,
    ChatBrandSettings chatBrandSettings,
    PackageVendor packageVendor
  )
  {
    mLicenseManager = licenseManager;
    mConfigAccessor = configAccessor;
    mPowerstoreProperties = powerstoreProperties;
    mChatBrandSettings = chatBrandSettings;
    mPackageVendor = packageVendor;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject response = new JSONObject();

    License license = mLicenseManager.getLicense();
    // This runs before the extra keys are added, so the license's own fields sit at the top level
    // of "response" next to "modules", "serverID" and "canRemoveChatBrand".
    license.dumpLicenseInfoToJSON(response);

    JSONObject modules = new JSONObject();
    // This is read once and used only in the ZxPowerstore entry below.
    boolean powerstoreEnabledOnNE = mPowerstoreProperties.isHSMEnabledOnNE();

    // The quantity is read through getModule(...).quantity and sent as a string, so a callee sees
    // "25" rather than 25. The licensed flag is asked of the license in a separate call.
    modules.put("ZxBackup", new JSONObject()
        .put("quantity", license.getModule("ZxBackup").quantity.toString())
        .put("licensed", license.isModuleLicensed("ZxBackup"))
    );
    modules.put("ZxMobile", new JSONObject()
        .put("quantity", license.getModule("ZxMobile").quantity.toString())
        .put("licensed", license.isModuleLicensed("ZxMobile"))
    );
    modules.put("ZxAdmin", new JSONObject()
        .put("quantity", license.getModule("ZxAdmin").quantity.toString())
        .put("licensed", license.isModuleLicensed("ZxAdmin"))
    );
    modules.put("ZxChat", new JSONObject()
        .put("quantity", license.getModule("ZxChat").quantity.toString())
        .put("licensed", license.isModuleLicensed("ZxChat"))
    );
    modules.put("ZxPowerstore", new JSONObject()
        .put("quantity", license.getModule("ZxPowerstore").quantity.toString())
        .put("licensed", license.isModuleLicensed("ZxPowerstore"))
        .put("enabledOnNE", powerstoreEnabledOnNE)
    );

    response.put("modules", modules);
    response.put("serverID", mConfigAccessor.getCurrentServerId());
    // This flag comes from ChatBrandSettings.isChatLicensed, not from the ZxChat entry built
    // above, so the two can be read from different sources.
    response.put("canRemoveChatBrand", mChatBrandSettings.isChatLicensed());

    // The whole object is nested under "response" in the reply's JSON, and only after that is the
    // status set to ok.
    resp.json().put("response", response);
    resp.setOk();

    return resp;
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext context)
  {
    // Returning true lets delegated admins call this command as well as full admins.
    return true;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    // Returning false means the command is served even when its module is not enabled, so
    // GetUnlicensedCommandsHandler lists it.
    return false;
  }
}

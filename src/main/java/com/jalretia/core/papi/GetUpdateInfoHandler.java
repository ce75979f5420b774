/*
 * Reports the installed version and any update recorded in config. Defaults are set first, with
 * "none" for the available version and commit and "0" for lastUpdate. If the "update" config value
 * is present and non-empty, it is parsed as JSON and overrides those defaults. Chat zimlet fields
 * are added only when PackageVendor.sInstance.isZimbraVersion() is false.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.chat.ZxChatZimlet;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;

import org.openzal.zal.Provisioning;

public class GetUpdateInfoHandler extends ZEPAPIHandler
{
  private Provisioning mProvisioning;
  private final ZxChatZimlet mChatZimlet;


  @Inject
  public GetUpdateInfoHandler(Provisioning provisioning, ZxChatZimlet chatZimlet)
  {
    mProvisioning = provisioning;
    mChatZimlet = chatZimlet;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject obj = new JSONObject();
    obj.put("currentVersion", JalretiaVersion.current.toString());
    obj.put("currentCommit", "f05460b2622f19a08c3c5aef60d87e3fd37bff13");
    obj.put("availableVersion", "none");
    obj.put("availableCommit", "none");
    // lastUpdate starts as the string "0" but is replaced by a long when an update is recorded, so
    // its JSON type differs between the two cases.
    obj.put("lastUpdate", "0");

    if(!PackageVendor.sInstance.isZimbraVersion()) {
        obj.put("zxchatZimletCurrentVersion", mChatZimlet.getCurrentVersion());
        // This stays an empty string unless the "updateChat" block below supplies a version.
        obj.put("zxchatZimletAvailableVersion", "");
    }

    String updateStr = ZEConfig.get("update", null);
    // A missing or empty "update" setting leaves every default in place.
    if( updateStr != null ) {
      if( !updateStr.isEmpty() ) {
        JSONObject updateContainer = JSONObject.fromString(updateStr);
        if (updateContainer.has("update")) {
          obj.put("availableVersion", updateContainer.getJSONObject("update").getString("version"));
          String commit = updateContainer.getJSONObject("update").getString("availableCommit");
          // A null commit is replaced by forty zeros, so "availableCommit" is never null once the
          // "update" object exists.
          obj.put("availableCommit", (commit == null) ? "0000000000000000000000000000000000000000" : commit);
        }

        // This repeats the vendor check from above. "minCoreVersion" is added only in this branch.
        if (!PackageVendor.sInstance.isZimbraVersion() && updateContainer.has("updateChat")) {
            JSONObject updateChat = updateContainer.getJSONObject("updateChat");
            obj.put("zxchatZimletAvailableVersion", updateChat.getString("version"));
            obj.put("minCoreVersion", updateChat.getString("min_core_version"));
        }
        // This is read for any non-empty update value, whether or not "update" or "updateChat"
        // were present.
        obj.put("lastUpdate", updateContainer.getLong("lastUpdate"));
      }
    }

    resp.json().put("response", obj);
    return resp.setOk();
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}

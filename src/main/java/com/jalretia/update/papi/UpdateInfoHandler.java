/*
 * Builds a status report of the running version, the versions installed locally, any minor or
 * major update, and whether the update module is enabled. The module counts as enabled only when
 * the extension-path file exists and VersionChooser lists versions from it without an IOException;
 * a failure is logged as a warning and leaves the list empty.
 */
package com.jalretia.update.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.update.DownloadUpdate;
import com.jalretia.update.DownloadUpdateInfo;
import com.jalretia.utils.JalretiaVersion;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Version;
import org.openzal.zal.tools.VersionChooser;

public class UpdateInfoHandler extends ZEPAPIHandler {

  private final DownloadUpdate mDownloadUpdate;
  private final VersionChooser mVersionChooser;

  private static final String EXTENSION_PATH_FILE = "/opt/zimbra/lib/ext/jalretia/extension-path";

  @Inject
  public UpdateInfoHandler(DownloadUpdate downloadUpdate, VersionChooser versionChooser) {
    mDownloadUpdate = downloadUpdate;
    mVersionChooser = versionChooser;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    JSONObject response = new JSONObject();
    response.put("running version", JalretiaVersion.current.toString());

    File extensionPathFile = new File(EXTENSION_PATH_FILE);

    // Starting from an empty list means the "installed" key is left out when the path file is
    // missing, unreadable or lists nothing.
    List<Version> installedVersions = Collections.emptyList();
    boolean updateEnabled = false;
    if (extensionPathFile.exists()) {
      try {
        installedVersions = mVersionChooser.getInstalledVersions(extensionPathFile, JalretiaVersion.current);
        updateEnabled = true;
      } catch (IOException e) {
        ZELog.core.warn(Utils.exceptionToString(e));
      }
    }
    if(!installedVersions.isEmpty()) {
      response.put("installed", StringUtils.join(installedVersions, " "));
    }

    DownloadUpdateInfo updateInfo = mDownloadUpdate.getAvailableVersion();
    // A found minor update takes precedence over a lookup error, which in turn replaces "none", so
    // the "update available" key always holds exactly one of the three.
    if(updateInfo.isMinorUpdateAvailable()) {
      response.put(
        "update available",
        updateInfo.getMinorUpdateVersion().toString()
      );
    } else if (updateInfo.hasException()) {
      response.put(
        "update available",
        updateInfo.getException().getMessage()
      );
    } else {
      response.put(
        "update available",
        "none"
      );
    }

    // The major update is reported under its own key, independent of the minor branch above.
    if(updateInfo.isMajorUpdateAvailable()) {
      response.put("available major update", updateInfo.getMajorUpdateVersion().toString());
    }

    response.put("update module enabled", updateEnabled);

    return new ZEPAPIResponse().setResponse(response).setOk();
  }
}

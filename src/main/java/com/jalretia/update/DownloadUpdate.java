/*
 * Drives the minor-update download. exec refuses with BetaUpdateModeNotEnabled unless the ZAL
 * controller can control the extension, then asks getAvailableVersion what the update service
 * offers. When a minor update is offered, DoRetrievePackage stages the jars and
 * JalreTiaExtensionValidator checks them. A failure in either step deletes the version directory
 * and returns an info holding only the exception, with no notification; otherwise the info goes to
 * DownloadUpdateNotifier and back to the caller. getAvailableVersion turns caught exceptions into
 * an info object instead of throwing them.
 */
package com.jalretia.update;

import com.google.inject.Inject;
import com.jalretia.lib.Error.BetaUpdateModeNotEnabled;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.update.papi.DoCheckUpdateHandler;
import com.jalretia.utils.JalretiaVersion;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Utils;
import org.openzal.zal.extension.ZalExtensionController;

public class DownloadUpdate
{
  private final ZalExtensionController mZalExtensionController;
  private final DoCheckUpdateHandler mDoCheckUpdateHandler;
  private final JalreTiaExtensionValidator mJalreTiaExtensionValidator;
  private final DoRetrievePackage mDoRetrievePackage;
  private final DownloadUpdateNotifier mDownloadUpdateNotifier;

  @Inject
  public DownloadUpdate(
      ZalExtensionController zalExtensionController,
      DoCheckUpdateHandler doCheckUpdateHandler,
      JalreTiaExtensionValidator jalreTiaExtensionValidator,
      DoRetrievePackage doRetrievePackage,
      DownloadUpdateNotifier downloadUpdateNotifier
  )
  {
    mZalExtensionController = zalExtensionController;
    mDoCheckUpdateHandler = doCheckUpdateHandler;
    mJalreTiaExtensionValidator = jalreTiaExtensionValidator;
    mDoRetrievePackage = doRetrievePackage;
    mDownloadUpdateNotifier = downloadUpdateNotifier;
  }

  /**
   * Returns the info describing what was found and downloaded. An info from getAvailableVersion
   * that already holds an exception has no minor update, so the download is skipped and the
   * notifier reports that exception as an error.
   */
  public DownloadUpdateInfo exec() throws BetaUpdateModeNotEnabled
  {
    if(mZalExtensionController.canControlExtension()) {
      final DownloadUpdateInfo downloadUpdateInfo = getAvailableVersion();

      final LogContext logContext = CurrentLogContext.begin();
      logContext.setLoggerName("DownloadUpdate");
      logContext.freeze();
      try {
        if(downloadUpdateInfo.isMinorUpdateAvailable()) {
          final Directory extensionDir = mDoRetrievePackage.exec(downloadUpdateInfo);
          mJalreTiaExtensionValidator.validate(extensionDir);
        }
      } catch (Exception t) {
        ZELog.core.err(Utils.exceptionToString(t));
        try {
          // Errors during removal are only logged, so the returned info carries the original
          // failure.
          mDoRetrievePackage.remove(downloadUpdateInfo.getMinorUpdateVersion());
        } catch (Exception e) {
          ZELog.core.err(Utils.exceptionToString(e));
        }
        // Returning from the catch skips the notifier; only the caller sees this failure.
        return new DownloadUpdateInfo(t);
      } finally {
        CurrentLogContext.end();
      }

      // Reached after a successful download and also for infos without a minor update; the
      // notifier sends nothing when there is neither an exception nor a minor update.
      mDownloadUpdateNotifier.notify(downloadUpdateInfo);

      return downloadUpdateInfo;
    } else {
      throw new BetaUpdateModeNotEnabled();
    }
  }

  /**
   * Turns the update service response into a DownloadUpdateInfo. A failed call or an error
   * response gives an info holding the exception, and a missing or unreadable update version gives
   * an empty info. Otherwise the result depends on whether the current version can update to the
   * offered one.
   */
  public DownloadUpdateInfo getAvailableVersion()
  {
    ZELog.core.info("Get UpdateInfo");
    final LogContext logContext = CurrentLogContext.begin();
    logContext.setLoggerName("DownloadUpdate UpdateInfo");
    logContext.freeze();
    try {
      ZEPAPIResponse response;
      try {
        response = mDoCheckUpdateHandler.handle(null);
      } catch (Exception e) {
        ZELog.core.err(Utils.exceptionToString(e));
        return new DownloadUpdateInfo(e);
      }

      if (!response.getOk()) {
        String errorMsg = response.json().getString("error");
        ZELog.core.err(errorMsg);
        return new DownloadUpdateInfo(new RuntimeException(errorMsg));
      }

      final JSONObject responseJSON = response.json().getJSONObject("response");
      // An offer that carries only microUpdate still ends as an empty info, because
      // readUpdateVersion looks only at the update key and returns null.
      if(responseJSON.has("update") || responseJSON.has("microUpdate")) {
        JalretiaVersion availableVersion = readUpdateVersion(responseJSON);
        if (null == availableVersion) {
          return new DownloadUpdateInfo();
        }

        // When the running version can update to the offered one, the result is a minor update
        // with the update entry's jalretia URL, which exec then downloads.
        if (JalretiaVersion.current.canUpdate(availableVersion)) {
          String urlJalreTia = readUpdateVersionUrl(responseJSON);
          return new DownloadUpdateInfo(availableVersion, urlJalreTia);
        } else {
          // When the offered version cannot be installed directly, a readable microUpdate version
          // becomes the minor update to download, and the update version is recorded as the major
          // update. Without a micro version, only the major update is reported.
          JalretiaVersion availableMicroVersion = readUpdateMicroVersion(responseJSON);
          if (availableMicroVersion != null) {
            String urlJalreTia = readUpdateMicroVersionUrl(responseJSON);
            return new DownloadUpdateInfo(availableVersion, availableMicroVersion, urlJalreTia);
          } else {
            return new DownloadUpdateInfo(availableVersion);
          }
        }
      } else {
        return new DownloadUpdateInfo();
      }
    }
    catch(Exception e) {
      ZELog.core.info(Utils.exceptionToString(e));
      return new DownloadUpdateInfo(e);
    } finally {
      CurrentLogContext.end();
    }
  }

  private String readUpdateMicroVersionUrl(JSONObject responseJSON) throws JSONException
  {
    return readUpdateVersionUrl(responseJSON, "microUpdate");
  }

  private String readUpdateVersionUrl(JSONObject responseJSON) throws JSONException
  {
    return readUpdateVersionUrl(responseJSON, "update");
  }

  /**
   * Reached only after readVersion has found that key holding an object, so getJSONObject has an
   * object to return here.
   */
  private String readUpdateVersionUrl(JSONObject responseJSON, String key) throws JSONException
  {
    return responseJSON.getJSONObject(key).optString("url_jar_jalretia");
  }

  @Nullable
  private JalretiaVersion readUpdateVersion(JSONObject responseJSON)
  {
    return readVersion(responseJSON, "update");
  }

  @Nullable
  private JalretiaVersion readUpdateMicroVersion(JSONObject responseJSON)
  {
    return readVersion(responseJSON, "microUpdate");
  }

  /**
   * Returns null when the key is absent, when it does not hold an object, or when its version
   * string cannot be parsed.
   */
  @Nullable
  private JalretiaVersion readVersion(JSONObject responseJSON, String key)
  {
    if (responseJSON.has(key)) {
      JSONObject updateJSON = responseJSON.optJSONObject(key);
      if (updateJSON != null) {
        String availableVersionString = updateJSON.optString("version", "");
        try {
          return new JalretiaVersion(availableVersionString);
        } catch (Exception e) { /* an unreadable version counts as no version */ }
      }
    }
    return null;
  }

}

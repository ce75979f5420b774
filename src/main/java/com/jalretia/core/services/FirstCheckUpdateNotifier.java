/*
 * Builds one update notice from the "update" config attribute and sends it through ZENotifier when
 * there is something to report. checkAndNotifyUpdates runs the core check, then the chat zimlet
 * check, then sendNotification. The order matters: the core check sets the subject and starts the
 * message, the chat check appends to it, and sending reads both and then clears them along with
 * mValidNotification. Those three fields are the state passed between the steps, while
 * mIsNotifiedCommit keeps its value across runs of the same instance. start() triggers the whole
 * sequence.
 */
package com.jalretia.core.services;

import com.google.inject.Inject;
import com.jalretia.chat.ZxChatZimlet;
import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.license.LicenseManager;
import com.jalretia.license.licenses.MigLicense;
import com.jalretia.license.licenses.TrialLicense;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.utils.DateUtils;
import com.jalretia.utils.PackageVendor;
import com.jalretia.utils.JalretiaVersion;

import java.util.Collections;
import java.util.Date;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.lib.Version;

/**
 * Updates checker for core and chat zimlet. Will push a notification if a new version is found.
 */
public class FirstCheckUpdateNotifier implements Service
{
  private final ConfigAccessor mConfigAccessor;
  private final Provisioning   mProvisioning;
  private final ZxChatZimlet   mChatZimlet;
  private final ChatProperties mChatProperties;
  private final CoreProperties mCoreProperties;
  private final LicenseManager mLicenseManager;
  private final ZENotifier     mNotifier;

  private final       PackageVendor mPackageVendor;
  /**
   * Becomes true once the same-version new-build warning has been added, so later runs on this
   * instance skip that warning. Only the newer-version branch sets it back to false, and
   * sendNotification leaves it alone.
   */
  private boolean mIsNotifiedCommit;
  /**
   * Notice text: the core check replaces it, the chat check appends to it, and sendNotification
   * clears it after sending.
   */
  private String  mUpdateNotifyMessage;
  /**
   * Gates sendNotification. Either check sets it when it has something to report, and the core
   * check turns it off when the versions give nothing to say.
   */
  private boolean mValidNotification;
  private String  mSubject;

  @Inject
  public FirstCheckUpdateNotifier(
      ConfigAccessor configAccessor,
      Provisioning provisioning,
      ZxChatZimlet chatZimlet,
      ChatProperties chatProperties,
      CoreProperties coreProperties,
      LicenseManager licenseManager,
      ZENotifier notifier,
      PackageVendor packageVendor
  )
  {
    mConfigAccessor = configAccessor;
    mProvisioning = provisioning;
    mChatZimlet = chatZimlet;
    mChatProperties = chatProperties;
    mCoreProperties = coreProperties;
    mLicenseManager = licenseManager;
    mNotifier = notifier;
    mPackageVendor = packageVendor;
    mIsNotifiedCommit = false;
    mUpdateNotifyMessage = "";
    mValidNotification = false;
    mSubject = "";
  }

  /**
   * Calls core update checker and chat zimlet update checker then sends notification
   */
  public void checkAndNotifyUpdates()
  {
    // A JSONException from either check is logged and skips the remaining steps. A malformed chat
    // entry therefore also stops a core notice prepared earlier in the same run from being sent.
    try {
      checkAndNotifyCoreUpdates();
      checkUpdateChatZimlet();
      sendNotification();
    } catch (JSONException ex) {
      ZELog.core.err(Utils.exceptionToString(ex));
    }
  }

  /**
   * Core update checker. Information for new version are fetched from "update" zconfig attribute. Prepares "Update Notice" notification in case of update.
   * @throws JSONException
   */
  private void checkAndNotifyCoreUpdates() throws JSONException
  {
    // An empty attribute (the default) means there is no update data, so the check below is
    // skipped, though the subject is still set.
    final String updateStr = mConfigAccessor.get("update", "");
    String product = mPackageVendor.getCommercialName();
    String homePage = "https://www.vendor.example";
    String downloadPage = "https://www.vendor.example/download";
    String changelog = "http://wiki.vendor.example/wiki/Changelog";

    // Swaps in a different set of home, download and changelog links when isZimbraVersion() is
    // true.
    if (mPackageVendor.isZimbraVersion()) {
      homePage = "https://www.partner.example/";
      downloadPage = "https://www.partner.example/suite-plus/";
      changelog = "https://wiki.partner.example/wiki/Suite_Plus/Changelog";
    }

    // A MigLicense replaces the product name used in both the subject and the message text.
    if (mLicenseManager.getLicense() instanceof MigLicense ) {
      product = "ZxMig";
    }
    mSubject = product + " Update Notice";

    // Needs update data and the ZxCore_NotifyUpdates property to read as true. Otherwise the
    // message and the flag keep whatever they held.
    if (!updateStr.isEmpty() && getBooleanPublicProperty("ZxCore_NotifyUpdates")) {
      final JSONObject updateContainer = JSONObject.fromString(updateStr);
      if (updateContainer.has("update")) {
        // Assigned rather than appended, so each core check that finds an "update" entry starts a
        // fresh message with this header.
        mUpdateNotifyMessage =
            "This is an automated notification from " + product + ".\n\n";

        final JSONObject update = updateContainer.getJSONObject("update");
        // Set before the version comparison; the final else branch turns it off again when neither
        // reporting branch applies.
        mValidNotification = true;
        // Treated as milliseconds since the epoch, because it is passed to new Date for the
        // release-date line.
        final long timestamp = update.getLong("date");
        final Version availableVersion = new Version(update.getString("version"));
        final String commit = update.optString("commit", "");
        // Positive when the advertised version is newer than the running one. For example, 3.1.0
        // advertised against a running 3.0.9 gives a positive value and the full notice below.
        final int compCore = availableVersion.compareTo(JalretiaVersion.current);
        // An equal version with a commit that is present and differs from the fixed commit string
        // in this condition counts as a new build of the same version. mIsNotifiedCommit makes it
        // reported only once per instance.
        if (compCore == 0 &&
            !commit.isEmpty() &&
            !commit.equals("f05460b2622f19a08c3c5aef60d87e3fd37bff13") &&
            !mIsNotifiedCommit)
        {
          mUpdateNotifyMessage +=
              "Warning: a new build of " + product + " " + JalretiaVersion.current + " is available for download " + downloadPage
              + " .\n\n" +
              "For more information about the contents of the new build see the " + changelog + " .\n\n";
          mIsNotifiedCommit = true;
        } else if (compCore > 0) {
          mUpdateNotifyMessage +=
              "A new version of the " + product + " package is available at " + homePage + " .\n" +
              "We strongly recommend to update to the latest version.\n" +
              "You can see the changelog at " + changelog + " .\n\n" +
              "See below for extended information.\n\n" +
              "Installed Version: " + JalretiaVersion.current.toString() + "\n" +
              "Latest Version: " + update.getString("version") + "\n" +
              "Latest Version Release Date: " + DateUtils.createDateFormat().format(new Date(timestamp)) + "\n" +
              "Latest Version Description: " + update.getString("text") + "\n\n";
          mIsNotifiedCommit = false;
        } else {
          // Reached for an older advertised version, for an equal version with no differing
          // commit, or when the build warning was already given. The header added above is
          // discarded.
          mUpdateNotifyMessage = "";
          mValidNotification = false;
        }
      }
    }
  }

  /**
   * ZxChat zimlet update checker. Information for a new version are fetched from "update" zconfig attribute. Appends ZxChat update
   * information to the update notification in case of update.
   * @throws JSONException
   */
  public void checkUpdateChatZimlet() throws JSONException
  {
    final String product = mPackageVendor.getCommercialName();
    final String updateStr = mConfigAccessor.get("update", "");
    //May be running tests or ZxChat zimlet is not installed
    final Version zimletChatVersion = new Version(mChatZimlet.getCurrentVersion());
    if (zimletChatVersion.equals(new Version("0.0")) || mPackageVendor.isZimbraVersion()) {
      return;
    }
    if (!updateStr.isEmpty() && getBooleanPublicProperty("ZxCore_NotifyUpdates")) {
      final JSONObject updateContainer = JSONObject.fromString(updateStr);
      if (updateContainer.has("updateChat") && !(mLicenseManager.getLicense() instanceof TrialLicense) &&
          mChatProperties.isModuleEnabledOnStartup()) {
        final JSONObject update = updateContainer.getJSONObject("updateChat");
        final JalretiaVersion minCoreVersion = new JalretiaVersion(update.getString("min_core_version"));
        final Version availableVersion = new Version(update.getString("version"));
        final String ZXCHAT_URL = "https://www.vendor.example/suite/chat/";
        final String ZXCHAT_CHANGELOG_URL = "http://wiki.vendor.example/wiki/ZxChat";
        // compZimlet compares the advertised zimlet with the installed one, and compCore compares
        // the required minimum core version with the running core. For example, zimlet 2.1 offered
        // against installed 2.0, with minimum core 3.2 on a running 3.1, makes both positive and
        // selects the too-old wording.
        final int compZimlet = availableVersion.compareTo(zimletChatVersion);
        final int compCore = minCoreVersion.compareTo(JalretiaVersion.current);
        if (compZimlet > 0) {
          // Positive means the running core is below the minimum the new zimlet needs, so the text
          // asks for a core upgrade instead of giving deploy steps.
          if (compCore > 0) {
            mUpdateNotifyMessage +=
                "A new ZxChat Zimlet is available at " + ZXCHAT_URL + " .\n" +
                "You can see the changelog at " + ZXCHAT_CHANGELOG_URL + " .\n" +
                "Your current " + product + " version is too old and needs to be updated in order to use this new ZxChat version .";
          } else {
            mUpdateNotifyMessage +=
                "A new ZxChat Zimlet is available at " + ZXCHAT_URL + " .\n" +
                "We strongly recommend to update to the latest version.\n" +
                "You can see the changelog at " + ZXCHAT_CHANGELOG_URL + " .\n" +
                "To update to the latest version you can either use the 'deploy' button on ZxChat tab in the JalreTia administration zimlet or\n" +
                "you can download the zimlet from " + update.getString("download_url") + " and\n" +
                "deploy it manually from zimbra administration console.";
          }
          // Set only inside the newer-zimlet branch; an equal or older zimlet leaves the flag and
          // message as the core check left them.
          mValidNotification = true;
          final long timestamp = update.getLong("date");
          // Appended to whatever the core check produced, which may be just the header, or an
          // empty string when the core check cleared it.
          mUpdateNotifyMessage +=
              "\nInstalled Version: " + mChatZimlet.getCurrentVersion() + "\n" +
              "Latest Version: " + update.getString("version") + "\n" +
              "Latest Version Release Date: " + DateUtils.createDateFormat().format(new Date(timestamp)) + "\n" +
              "Latest Version Description: " + update.getString("text") + "\n" +
              "Minimum JalreTia Suite version required: " + minCoreVersion + "\n\n";
        }
      }
    }
  }

  /**
   * Push generated notification
   */
  public void sendNotification()
  {
    // Nothing is sent or cleared unless one of the checks set mValidNotification.
    if (mValidNotification) {
      final ZESimpleNotification notification = new ZESimpleNotification(
          NotificationGroup.JALRETIA_UPDATE,
          mSubject,
          mUpdateNotifyMessage,
          SeverityLevel.WARNING,
          null,
          Collections.emptySet()
      );
      // The fields are cleared only after the notify call, so the next run starts from an empty
      // message and subject.
      mNotifier.notify(notification, false);
      mUpdateNotifyMessage = "";
      mSubject = "";
      mValidNotification = false;
    }
  }

  /**
   * Get public property value.
   * @param key
   * @return property value
   */
  public boolean getBooleanPublicProperty(String key)
  {
    try {
      // Boolean.valueOf yields true only for "true" in any letter case; any other text, including
      // null, gives false.
      final String str = mCoreProperties.get(key).get();
      return Boolean.valueOf(str);
    } catch (Exception ex) {
      ZELog.core.warn("Exception: " + Utils.exceptionToString(ex));
      return Boolean.valueOf(mCoreProperties.get(key).info().defaultValue());
    }
  }



  @Override
  public void start() throws Service.ServiceStartException
  {
    checkAndNotifyUpdates();
  }

  /**
   * Nothing to release: the check runs synchronously inside start() and schedules nothing.
   */
  @Override
  public void stop()
  {
  }
}

/*
 * Turns a DownloadUpdateInfo into a user notification in the CORE group. An info holding an
 * exception gives an error notification; otherwise a downloaded minor update gives an information
 * notification, and any other info sends nothing. Both messages use the vendor's commercial
 * product name.
 */
package com.jalretia.update;

import com.google.inject.Inject;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.utils.PackageVendor;

import java.util.Collections;

public class DownloadUpdateNotifier
{
  private final ZENotifier mNotifier;
  private final PackageVendor mPackageVendor;

  @Inject
  public DownloadUpdateNotifier(ZENotifier notifier, PackageVendor packageVendor)
  {
    mNotifier = notifier;
    mPackageVendor = packageVendor;
  }

  public void notify(DownloadUpdateInfo downloadUpdateInfo)
  {
    final String product = mPackageVendor.getCommercialName();
    // Checked before the minor update, so a failed download is reported as an error even when the
    // update version is known.
    if(downloadUpdateInfo.hasException()) {
      final StringBuilder sb = new StringBuilder();
      sb.append("An error has occurred when downloading the latest " + product + " update ");
      // The version is added only when present, because getMinorUpdateVersion throws otherwise,
      // and infos built from an exception carry no version.
      if(downloadUpdateInfo.isMinorUpdateAvailable()) {
        sb.append("(").append(downloadUpdateInfo.getMinorUpdateVersion()).append(")");
      }
      sb.append(". Please check your network settings and try again.\n")
        .append("Error: ").append(downloadUpdateInfo.getException().getMessage());

      Notification notification = new ZESimpleNotification(
          NotificationGroup.CORE,
          product + " download error",
          sb.toString(),
          SeverityLevel.ERROR,
          null,
          Collections.emptySet()
      );
      mNotifier.notify(notification);
    } else if(downloadUpdateInfo.isMinorUpdateAvailable()) {
      final StringBuilder sb = new StringBuilder();
      sb.append(product).append(" ").append(downloadUpdateInfo.getMinorUpdateVersion())
        .append(" has been downloaded and deployed - it will be automatically started during the " +
                "next mailboxd service start or restart.\nUntil then, the previously installed " +
                product + " release will still be operational.");
      Notification notification = new ZESimpleNotification(
          NotificationGroup.CORE,
          product + " " + downloadUpdateInfo.getMinorUpdateVersion() + " downloaded and deployed",
          sb.toString(),
          SeverityLevel.INFORMATION,
          null,
          Collections.emptySet()
      );
      mNotifier.notify(notification);
    }
  }
}

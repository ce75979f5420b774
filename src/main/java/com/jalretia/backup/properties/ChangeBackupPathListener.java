/*
 * Checks the backup destination path. onPreSet throws InvalidBackupPath for any value not starting
 * with "/" and returns other values unchanged. onPostSet looks for a "backupstat" file inside the
 * path now held by the property. If that file is absent, it sends a warning notification in the
 * BACKUP group and leaves the new value in place.
 */
package com.jalretia.backup.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.InvalidBackupPath;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.utils.PackageVendor;

import java.io.File;

@Singleton
public class ChangeBackupPathListener implements PropertySetListener
{
  private final ZENotifier   mNotifier;
  private final PackageVendor mPackageVendor;

  @Inject
  public ChangeBackupPathListener(ZENotifier notifier, PackageVendor packageVendor)
  {
    mNotifier = notifier;
    mPackageVendor = packageVendor;
  }

  @Override
  public String onPreSet(Property property, String newValue)
    throws InvalidValueForPropertyError
  {
    if (!newValue.startsWith("/"))
    {
      throw new InvalidBackupPath(newValue);
    }

    return newValue;
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    // The path is read from the property itself rather than from oldValue.
    File backupstat = new File(property.get(), "backupstat");

    if (!backupstat.exists())
    {
      String message = "Backup path not initialized: your storage backup device could be unmounted";

      // The title is prefixed with the package vendor's commercial name. The empty string and
      // empty array fill the notification's last two arguments.
      mNotifier.notify(
        new ZESimpleNotification(NotificationGroup.BACKUP,
                                 mPackageVendor.getCommercialName() + " Notification, Backup path not initialized",
                                 message,
                                 SeverityLevel.WARNING,
                                 "",
                                 new String[0])
      );
    }
  }
}

/*
 * Runs the Zimbra IM roster import as a Runnable and reports the outcome through the notifier in
 * the CHAT group. run() builds a fresh provider and importer each time, so statistics start from
 * zero on every run. On import failure, the exception itself is sent as the notification and the
 * method returns. Otherwise an information-level notice carries the importer's statistics.
 */
package com.jalretia.newchat.db.zimbraim;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;

import org.openzal.zal.Provisioning;

public class ZimbraIMMigratorActivity implements Runnable
{
  final private DatabaseAccessor mDatabaseAccessor;

  final private UserProvider mUserProvider;

  final private Provisioning mProvisioning;

  final private ZENotifier mNotifier;

  public ZimbraIMMigratorActivity(DatabaseAccessor databaseAccessor,
                                  UserProvider usersProvider,
                                  Provisioning provisioning,
                                  ZENotifier notifier)
  {
    mDatabaseAccessor = databaseAccessor;
    mUserProvider = usersProvider;
    mProvisioning = provisioning;
    mNotifier = notifier;
  }

  @Override
  public void run()
  {
    ZimbraIMRelationshipProvider relationshipProvider = new ZimbraIMRelationshipProvider(mProvisioning);

    ZimbraIMRelationshipImporter relationshipImporter = new ZimbraIMRelationshipImporter(
      relationshipProvider,
      mUserProvider
    );
    try
    {
      relationshipImporter.doImport();
    }
    catch (ZimbraIMImportException ex)
    {
      mNotifier.notify(new ZESimpleNotification(
          NotificationGroup.CHAT,
          ex
        )
      );
      // Returning here keeps the success notice from being sent after a failure.
      return;
    }
    // Statistics are read only after doImport completes, so they cover every row it processed.
    ZESimpleNotification successNotification = new ZESimpleNotification(
      NotificationGroup.CHAT,
      "Import users from Zimbra IM finished successfully.",
      relationshipImporter.getStatisticString(),
      SeverityLevel.INFORMATION,
      "",
      new String[0]
    );
    mNotifier.notify(successNotification);
  }
}

/*
 * Creates server-customization backup operations. On each create() call it decides, from the
 * current backup properties, whether old customization archives are purged. The chosen cleaner,
 * the shared archive, the extra notification addresses and the origin and requester inherited from
 * OperationFactory are handed to a new BackupServerCustomizationsOperation.
 */
package com.jalretia.backup;

import com.google.inject.Inject;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.OperationFactory;
import com.jalretia.op.Operation;

import java.util.Set;

public class BackupServerCustomizationsFactory extends OperationFactory
{

  private final BackupProperties                  mBackupProperties;
  private final ServerCustomizationsArchive       mServerCustomizationsArchive;
  private final ServerCustomizationsCleanerFactory mServerCustomizationsCleanerFactory;

  @Inject
  public BackupServerCustomizationsFactory(
    final BackupProperties backupProperties,
    final ServerCustomizationsArchive serverCustomizationsArchive,
    final ServerCustomizationsCleanerFactory serverCustomizationsCleanerFactory
  )
  {
    mBackupProperties = backupProperties;
    mServerCustomizationsArchive = serverCustomizationsArchive;
    mServerCustomizationsCleanerFactory = serverCustomizationsCleanerFactory;
  }

  /**
   * A cleaner whose clean() does nothing, used when purging is off.
   */
  class ServerCustomizationsCleanerStub implements ServerCustomizationsCleaner
  {
    @Override
    public void clean() {
    }
  }

  @Override
  public Operation create()
  {
    int dataRetentionDays = mBackupProperties.getDataRetentionDays();
    final ServerCustomizationsCleaner cleaner;
    // The real cleaner needs purging enabled and a retention of at least one day. For example, a
    // retention of 0 with purging enabled still gets the stub, so nothing is deleted.
    if (mBackupProperties.isCustomizationPurgeEnabled() && dataRetentionDays >= 1) {
      cleaner = mServerCustomizationsCleanerFactory.create(dataRetentionDays);
    } else {
      cleaner = new ServerCustomizationsCleanerStub();
    }

    final Set<String> additionalNotificationAddresses = getAdditionalNotificationAddresses();

    BackupServerCustomizationsOperation operation = new BackupServerCustomizationsOperation(
      mServerCustomizationsArchive,
      cleaner,
      additionalNotificationAddresses,
      mOrigin,
      mRequesterAddress
    );

    return operation;
  }
}

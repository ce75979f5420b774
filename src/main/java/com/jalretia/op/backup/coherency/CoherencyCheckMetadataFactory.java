/*
 * Builds the account and item metadata checkers used by coherency checks. The injected constructor
 * supplies the real clock, and the second constructor accepts any clock. Item checkers receive the
 * store accessor, the legacy path provider and the clock. Account checkers receive only the
 * exception receiver.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class CoherencyCheckMetadataFactory
{
  private final Clock mClock;
  /**
   * Protected so that subclasses can pass the same provider to the item checkers they build.
   */
  protected final LegacyBackupMetadataPathProvider mLegacyBackupMetadataPathProvider;

  @Inject
  public CoherencyCheckMetadataFactory(
      LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider
  )
  {
    this(legacyBackupMetadataPathProvider, ActualClock.sInstance);
  }

  public CoherencyCheckMetadataFactory(
      LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
      Clock clock
  )
  {
    mLegacyBackupMetadataPathProvider = legacyBackupMetadataPathProvider;
    mClock = clock;
  }

  public CoherencyCheckMetadataAccount buildCheckMetadataAccount(
           CoherencyCheckExceptionReceiver exceptionReceiver
  )
  {
    return new CoherencyCheckMetadataAccount(exceptionReceiver);
  }

  public CoherencyCheckMetadataItem buildCheckMetadataItem(
      BackupStoreAccessor backupStoreAccessor,
      CoherencyCheckExceptionReceiver exceptionReceiver
  )
  {
    // Each call returns a new checker with its own digest set and parent cache.
    return new CoherencyCheckMetadataItem(exceptionReceiver, backupStoreAccessor, mLegacyBackupMetadataPathProvider, mClock);
  }
}

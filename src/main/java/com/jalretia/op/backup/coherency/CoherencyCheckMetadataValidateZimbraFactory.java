/*
 * Factory variant whose account and item checkers also validate against the read-only accessor
 * given at construction. The injected constructor supplies the real clock. Both build methods are
 * overridden, so the clock stored by the base factory is not used by checkers built here.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class CoherencyCheckMetadataValidateZimbraFactory extends CoherencyCheckMetadataFactory
{
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;
  /**
   * Kept here because the base factory's clock is private and is set to the real clock by the
   * one-argument super call.
   */
  private final Clock mClock;

  @Inject
  public CoherencyCheckMetadataValidateZimbraFactory(
      LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
      BackupStoreReadOnlyAccessor zimbraAccessor
  )
  {
    this(legacyBackupMetadataPathProvider, zimbraAccessor, ActualClock.sInstance);
  }

  public CoherencyCheckMetadataValidateZimbraFactory(
      LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
      BackupStoreReadOnlyAccessor zimbraAccessor,
      Clock clock
  )
  {
    // The one-argument base constructor, which stores the path provider used by
    // buildCheckMetadataItem.
    super(legacyBackupMetadataPathProvider);
    mZimbraAccessor = zimbraAccessor;
    mClock = clock;
  }

  @Override
  public CoherencyCheckMetadataAccount buildCheckMetadataAccount(
      CoherencyCheckExceptionReceiver exceptionReceiver
  )
  {
    return new CoherencyCheckMetadataAccountValidateZimbra(exceptionReceiver, mZimbraAccessor);
  }

  @Override
  public CoherencyCheckMetadataItem buildCheckMetadataItem(
      BackupStoreAccessor backupStoreAccessor,
      CoherencyCheckExceptionReceiver exceptionReceiver
  )
  {
    // Item checkers get this factory's clock, so a clock passed to the three-argument constructor
    // reaches the age calculation.
    return new CoherencyCheckMetadataItemValidateZimbra(mLegacyBackupMetadataPathProvider, exceptionReceiver, mZimbraAccessor, backupStoreAccessor, mClock);
  }
}

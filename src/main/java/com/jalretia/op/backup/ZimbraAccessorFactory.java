/*
 * Builds read-only backup-store accessors over the live Zimbra store. The injected constructor
 * delegates to the full one with the real clock. The full constructor accepts any clock, which is
 * used only to build the metadata extractor factory. That factory is created once per factory
 * instance and shared by every accessor it hands out, while each createZimbraAccessor call wraps a
 * fresh store reader together with the activity manager.
 */
package com.jalretia.op.backup;

import com.google.inject.Inject;
import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessorImpl;
import com.jalretia.backup.v2.zimbrastore.ZimbraMetadataExtractorFactory;
import com.jalretia.backup.v2.zimbrastore.ZimbraStoreReadOnly;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.license.LicenseManager;
import com.jalretia.powerstore.StoreAccessorProvider;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;
import org.openzal.zal.StoreManager;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraAccessorFactory
{
  private final MailboxManager mMailboxManager;
  private final Provisioning mProvisioning;
  private final ZimbraMetadataExtractorFactory mZimbraMetadataExtractorFactory;
  private final StoreManager mStoreManager;
  private final LicenseManager mLicenseManager;
  private final ZxVFS mStorageRoot;
  private final ActivityManager mActivityManager;
  private final StoreAccessorProvider mStoreAccessorProvider;

  @Inject
  public ZimbraAccessorFactory(

      MailboxManager mailboxManager,
      Provisioning provisioning,
      ChatBackupHelper chatBackupHelper,
      StoreManager storeManager,
      ZxVFS storageRoot,
      ActivityManager activityManager,
      StoreAccessorProvider storeAccessorProvider,
      LicenseManager licenseManager
  )
  {
    // Argument order differs from the injected one: the store accessor provider moves ahead of the
    // store manager, and the real clock is inserted before the activity manager.
    this(
        mailboxManager,
        provisioning,
        chatBackupHelper,
        storeAccessorProvider,
        storeManager,
        licenseManager,
        storageRoot,
        ActualClock.sInstance,
        activityManager
    );
  }

  public ZimbraAccessorFactory(
      MailboxManager mailboxManager,
      Provisioning provisioning,
      ChatBackupHelper chatBackupHelper,
      StoreAccessorProvider storeAccessorProvider,
      StoreManager storeManager,
      LicenseManager licenseManager,
      ZxVFS storageRoot,
      Clock clock,
      ActivityManager activityManager
  )
  {
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mStoreAccessorProvider = storeAccessorProvider;
    mStoreManager = storeManager;
    mLicenseManager = licenseManager;
    mStorageRoot = storageRoot;
    mActivityManager = activityManager;
    // The chat helper, license manager and clock are used only here, so every accessor made later
    // shares this one extractor factory.
    mZimbraMetadataExtractorFactory = new ZimbraMetadataExtractorFactory(mailboxManager, chatBackupHelper, mLicenseManager, clock);
  }

  /**
   * Returns a new accessor on each call, wrapping a new ZimbraStoreReadOnly built from the stored
   * dependencies.
   */
  public BackupStoreReadOnlyAccessor createZimbraAccessor()
  {
    return new BackupStoreReadOnlyAccessorImpl(new ZimbraStoreReadOnly(
        mMailboxManager,
        mProvisioning,
        mZimbraMetadataExtractorFactory,
        mStoreAccessorProvider,
        mStoreManager
    ),mActivityManager
    );
  }
}

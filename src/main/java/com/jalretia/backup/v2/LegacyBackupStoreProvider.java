/*
 * Builds BackupStoreAccessor instances over legacy backup stores, one per directory path. Each
 * accessor is wired to a blocking file system, a new lock manager, the shared config and limited
 * metadata reader, and the activity manager. The accessor for the configured backup path is cached
 * and rebuilt when that path changes, while custom accessors are built fresh on every call. The
 * custom variants let callers replace either the space threshold provider or the metadata
 * extractor factory; the other falls back to the backup properties or the standard factory.
 */
package com.jalretia.backup.v2;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStore;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataExtractorFactory;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataExtractorFactoryImpl;
import com.jalretia.backup.v2.legacybackupstore.LimitedMetadataReader;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;

@Singleton
public class LegacyBackupStoreProvider
{
  private final BackupProperties                mBackupProperties;
  private final ConfigAccessor                  mConfigAccessor;
  private final LimitedMetadataReader           mLimitedMetadataReader;
  /**
   * Cached default accessor, not final because getDefaultStoreAccessor fills and replaces it
   * lazily.
   */
  private BackupStoreAccessor mDefaultStoreAccessor;
  private final ActivityManager mActivityManager;



  @Inject
  public LegacyBackupStoreProvider(
    BackupProperties backupProperties,
    ConfigAccessor configAccessor,
    LimitedMetadataReader limitedMetadataReader,
    ActivityManager activityManager)
  {
    this.mBackupProperties = backupProperties;
    this.mConfigAccessor = configAccessor;
    this.mLimitedMetadataReader = limitedMetadataReader;
    mActivityManager = activityManager;
  }

  /**
   * Every call creates its own file system and BackupStoreLockManager, so two accessors built for
   * the same path do not share a lock manager.
   */
  private BackupStoreAccessor buildAccessor(
    String path,
    LegacyBackupStoreMetadataExtractorFactory metadataExtractorFactory,
    SpaceThresholdProvider spaceThresholdProvider)
  {
    AbsolutePath absolutePath = new AbsolutePath(path);
    ZxVFS vfs = new BlockingFS(absolutePath);
    BackupStoreLockManager lockManager = new BackupStoreLockManager();
    LegacyBackupStore store = new LegacyBackupStore(
      vfs,
      spaceThresholdProvider,
      mConfigAccessor,
      metadataExtractorFactory,
      lockManager,
      mLimitedMetadataReader);
    return new BackupStoreAccessorImpl(store, mActivityManager);
  }

  public BackupStoreAccessor getDefaultStoreAccessor()
  {
    // Rebuilds when nothing is cached yet, or when the cached accessor's name no longer matches
    // the configured backup path, for example after that path was changed in the backup
    // properties.
    if(mDefaultStoreAccessor == null || !isDefaultStore(mDefaultStoreAccessor.getName()))
    {
      mDefaultStoreAccessor = buildAccessor(
        mBackupProperties.getBackupPath(),
        new LegacyBackupStoreMetadataExtractorFactoryImpl(),
        mBackupProperties);
    }
    return mDefaultStoreAccessor;
  }

  public BackupStoreAccessor buildCustomStoreAccessor(String path)
  {
    return buildAccessor(
      path,
      new LegacyBackupStoreMetadataExtractorFactoryImpl(),
      mBackupProperties);
  }

  public BackupStoreAccessor buildCustomStoreAccessor(String path, SpaceThresholdProvider spaceThresholdProvider)
  {
    return buildAccessor(
      path,
      new LegacyBackupStoreMetadataExtractorFactoryImpl(),
      spaceThresholdProvider);
  }

  public BackupStoreAccessor buildCustomStoreAccessor(String path, LegacyBackupStoreMetadataExtractorFactory metadataExtractorFactory)
  {
    return buildAccessor(
      path,
      metadataExtractorFactory,
      mBackupProperties);
  }

  public boolean isDefaultStore(String backupPath)
  {
    // Drops one trailing slash from each side before comparing, so "/opt/backup/" matches
    // "/opt/backup", but "/opt/backup//" only becomes "/opt/backup/" and does not match.
    return mBackupProperties.getBackupPath().replaceFirst("/$", "").equals(backupPath.replaceFirst("/$", ""));
  }
}

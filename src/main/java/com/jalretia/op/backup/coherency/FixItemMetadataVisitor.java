/*
 * Item-level counterpart of the account repair visitor. It runs MetadataStatesCleaner on each
 * visited item and, when the cleaner reports a change, saves the old metadata file and overwrites
 * the item in the store. When nothing changed, it moves the metadata file through the saver.
 * Whether the item's final state is marked deleted depends on setLastStateDeleted.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.lib.log.ZELog;

public class FixItemMetadataVisitor extends BackupItemVisitor {

  private final BackupStoreAccessor              mBackupStoreAccessor;
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;
  private final MetadataStatesCleaner            mMetadataStatesCleaner;
  /**
   * Forwarded to the cleaner as lastAlreadyRemoved; it defaults to false and keeps whatever value
   * was last set for all later visits.
   */
  private       boolean                          mLastStateDeleted;

  @Inject
  public FixItemMetadataVisitor(
      @Assisted BackupStoreAccessor backupStoreAccessor,
      @Assisted LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles,
      MetadataStatesCleaner metadataStatesCleaner) {
    mLastStateDeleted = false;
    mBackupStoreAccessor = backupStoreAccessor;
    mSaveCorruptedFiles = saveCorruptedFiles;
    mMetadataStatesCleaner = metadataStatesCleaner;
  }

  @Override
  protected void _visit(
      BackupItem entry, ContentAccessorFactory contentAccessorFactory,
      ReadInfo readInfo
  ) throws Exception {
    ZELog.backup.info("Fixing order of states in backup metadata for " + entry.getId().toString());
    // With the Item type, the cleaner also drops redundant deleted states as well as merging
    // duplicates and linking end dates.
    boolean fixed = mMetadataStatesCleaner.fix(entry, mLastStateDeleted);

    if (fixed) {
      // Saving comes first so the copy holds the metadata as it was before overwriteBackupItem.
      mSaveCorruptedFiles.saveCorruptedMetadataFile(entry.getId().toString());
      mBackupStoreAccessor.overwriteBackupItem(entry);
    } else {
      // When nothing was fixed, the file is moved instead of being saved and rewritten.
      mSaveCorruptedFiles.moveCorruptedMetadataFile(entry.getId().toString());
    }
  }

  public void setLastStateDeleted(boolean lastStateDeleted) {
    this.mLastStateDeleted = lastStateDeleted;
  }
}

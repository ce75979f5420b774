/*
 * Account-level visitor that repairs the metadata states of each account it visits and records the
 * change. It runs MetadataStatesCleaner on the account. If something changed, the old metadata
 * file is saved and the account is overwritten in the store. Otherwise the metadata file is moved
 * through the saver. setLastStateDeleted must be called before visiting for the final state to be
 * marked deleted.
 */
package com.jalretia.op.backup.coherency;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreSaveCorruptedFiles;
import com.jalretia.lib.log.ZELog;

public class FixAccountMetadataVisitor extends BackupAccountVisitor {

  private final BackupStoreAccessor              mBackupStoreAccessor;
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;
  private final MetadataStatesCleaner            mMetadataStatesCleaner;
  /**
   * Passed to the cleaner as lastAlreadyRemoved; it stays false until setLastStateDeleted is
   * called and then applies to every later visit.
   */
  private       boolean                          mLastStateDeleted;

  @Inject
  public FixAccountMetadataVisitor(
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
      BackupAccount entry, ContentAccessorFactory contentAccessorFactory,
      ReadInfo readInfo
  ) throws Exception {
    ZELog.backup.info("Fixing order of states in backup metadata for " + entry.getId().toString());

    // Sorts the states in place, merges them and links their end dates; the result is true when
    // any state changed.
    boolean fixed = mMetadataStatesCleaner.fix(entry, mLastStateDeleted);

    if (fixed) {
      // The corrupted metadata file is saved before the overwrite, so the copy keeps the content
      // from before the fix.
      mSaveCorruptedFiles.saveCorruptedMetadataFile(entry.getId().toString());
      mBackupStoreAccessor.overwriteBackupAccount(entry);
    } else {
      // When nothing was fixed, the file is moved instead of being both saved and rewritten.
      mSaveCorruptedFiles.moveCorruptedMetadataFile(entry.getId().toString());
    }
  }

  public void setLastStateDeleted(boolean lastStateDeleted) {
    this.mLastStateDeleted = lastStateDeleted;
  }
}

/*
 * Checks the content references of one backup item per visit and records whether it had to repair
 * them. It asks the content fix to resolve issues in the metadata. If it finds any, it saves a
 * copy of the metadata file and then overwrites the item in the store; otherwise it moves the
 * metadata file away. The fix object also collects new digests, which callers read after the
 * visit.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.op.backup.coherency.BackupItemContentFix;

import java.util.Set;

public class CheckBackupItemContentVisitor extends BackupItemVisitor
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private final LegacyBackupStoreSaveCorruptedFiles mSaveCorruptedFiles;
  private final BackupItemContentFix mBackupItemContentFix;
  /**
   * Holds the result of the most recent visit only, because each visit overwrites it.
   */
  private boolean mFixed;

  @Inject
  public CheckBackupItemContentVisitor(
    @Assisted BackupStoreAccessor backupStoreAccessor,
    @Assisted LegacyBackupStoreSaveCorruptedFiles saveCorruptedFiles,
    @Assisted BackupItemContentFix backupItemContentFix
  )
  {
    mFixed = false;
    mBackupStoreAccessor = backupStoreAccessor;
    mSaveCorruptedFiles = saveCorruptedFiles;
    mBackupItemContentFix = backupItemContentFix;
  }

  @Override
  protected void _visit(final BackupItem entry, ContentAccessorFactory factory, ReadInfo readInfo)
    throws Exception
  {
    final boolean problemsFound = mBackupItemContentFix.resolveContentIssuesInMetadata( entry, factory );
    if( problemsFound )
    {
      mFixed = true;

      // The copy is saved before the overwrite so that the pre-fix metadata file stays available.
      mSaveCorruptedFiles.saveCorruptedMetadataFile(entry.getId().toString());
      mBackupStoreAccessor.overwriteBackupItem(entry);
    }
    else
    {
      mFixed = false;
      mSaveCorruptedFiles.moveCorruptedMetadataFile(entry.getId().toString());
    }
  }

  public Set<String> getNewDigests()
  {
    return mBackupItemContentFix.getNewDigests();
  }

  public boolean hasFixedEntry()
  {
    return mFixed;
  }
}

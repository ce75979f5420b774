/*
 * Backup-item visitor that re-syncs each visited item through a shared
 * ScanOperationBackupItemSync, reports errors to the given receiver and exposes the ids that the
 * sync failed on.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collection;

public class ItemScanOperationVisitor extends BackupItemVisitor
{

  private final ScanOperationBackupItemSync mItemSync;
  private final ExceptionReceiver mExceptionReceiver;

  public ItemScanOperationVisitor(
      ScanOperationBackupItemSync itemSync,
      ExceptionReceiver exceptionReceiver)
  {
    mItemSync = itemSync;
    mExceptionReceiver = exceptionReceiver;
  }

  @Override
  protected void _visit(BackupItem entry,
                        ContentAccessorFactory contentAccessorFactory,
                        ReadInfo readInfo) throws Exception
  {
    // Each visited entry triggers a single-id sync, which re-reads the item from the sync's
    // source, or deletes it from the destination if its account cannot be found in the source.
    mItemSync.syncOrDelete(entry.getId(), mExceptionReceiver);
  }

  public Collection<Integer> getFailedItems()
  {
    return mItemSync.getFailedItems();
  }
}

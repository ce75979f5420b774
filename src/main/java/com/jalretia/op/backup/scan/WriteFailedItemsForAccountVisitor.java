/*
 * Rewrites an account's failed items record as the union of the items already in its metadata and
 * the extra collection given at construction. A fresh metadata object holding only the account id
 * and the merged set is written, so no other metadata of the visited entry is carried into it. A
 * failed write is logged as a warning and not rethrown.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountImpl;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.Metadata;
import com.jalretia.backup.v2.MetadataImpl;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.log.ZELog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.Utils;

public class WriteFailedItemsForAccountVisitor extends BackupAccountVisitor
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  private final Collection<Integer>      mFailedItems;

  public WriteFailedItemsForAccountVisitor(BackupStoreAccessor backupStoreAccessor, Collection<Integer> failedItems)
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mFailedItems = failedItems;
  }

  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    Metadata failedItemsMetadata = new MetadataImpl(entry.getId().toString());
    // The set drops duplicates. Example: stored {3, 5} plus extra [5, 7] gives {3, 5, 7}.
    Set<Integer> failedItems = new HashSet<Integer>();
    failedItems.addAll(entry.getMetadata().getFailedItems());
    failedItems.addAll(mFailedItems);

    failedItemsMetadata.setFailedItems(failedItems);

    BackupAccount accountFailedItems = new BackupAccountImpl(entry.getId(), failedItemsMetadata);

    try {
      mBackupStoreAccessor.writeBackupAccount(accountFailedItems).syncAndGet();
    } catch (Exception err) {
      ZELog.backup.warn(Utils.exceptionToString(err));
    }
  }
}

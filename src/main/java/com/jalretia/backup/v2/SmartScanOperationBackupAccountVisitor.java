/*
 * Brings one backed-up account's mailbox in line with the live data during a scan. The mailbox is
 * looked up by the account id and then synced in either a full or a limited way, depending on the
 * deep flag fixed at construction.
 */
package com.jalretia.backup.v2;

import com.jalretia.op.backup.scan.ScanOperationBackupItemSync;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collection;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.ZimbraId;

public class SmartScanOperationBackupAccountVisitor extends BackupAccountVisitor{
  private final MailboxManager mMailboxManager;
  private final ScanOperationBackupItemSync mBackupItemSync;
  private final ExceptionReceiver mExceptionReceiver;
  private final boolean mIsDeep;

  public SmartScanOperationBackupAccountVisitor(MailboxManager mailboxManager, ScanOperationBackupItemSync backupItemSync, ExceptionReceiver exceptionReceiver, boolean isDeep)
  {
    mMailboxManager = mailboxManager;
    mBackupItemSync = backupItemSync;
    mExceptionReceiver = exceptionReceiver;
    mIsDeep = isDeep;
  }

  @Override
  protected void _visit(
      final BackupAccount entry, final ContentAccessorFactory contentAccessorFactory,
      final ReadInfo info
  )
    throws Exception {
    Mailbox mailbox = mMailboxManager.getMailboxByAccountId(entry.getId().toString());
    // A deep scan syncs the whole mailbox. Otherwise the sync is given the sequence and the failed
    // items stored in the account's metadata.
    if (mIsDeep) {
      mBackupItemSync.syncOrDelete(mailbox, mExceptionReceiver);
    } else {
      Metadata metadata = entry.getMetadata();
      mBackupItemSync.syncOrDelete(mailbox, metadata.getSequence(), metadata.getFailedItems(), mExceptionReceiver);
    }
  }

  public Collection<Integer> getFailedItems(ZimbraId zimbraId)
  {
    return mBackupItemSync.getFailedItems(zimbraId);
  }
}

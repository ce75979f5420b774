/*
 * For each backup account, turns on sync tracking for the account's mailbox and writes the account
 * entry. It then runs the scan visitor over that account's stored content, selecting the most
 * recent date. Finally it copies the failed items gathered by the scan visitor into the account
 * metadata and writes the account again. Both write failures go to the exception receiver, so the
 * visit continues. Exceptions from the mailbox lookup or from visitAccountById still propagate.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupAccountVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.backup.v2.SmartScanOperationBackupAccountVisitor;
import com.jalretia.utils.ExceptionReceiver;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;

public class SmartScanOperationZimbraAccountVisitor extends BackupAccountVisitor
{
  private final MailboxManager                          mMailboxManager;
  private final BackupStoreAccessor                              mDestinationAccessor;
  private final SmartScanOperationBackupAccountVisitor  mScanAccountVisitor;
  private final ExceptionReceiver                       mExceptionReceiver;

  public SmartScanOperationZimbraAccountVisitor(
      MailboxManager mailboxManager,
      BackupStoreAccessor destinationAccessor,
      SmartScanOperationBackupAccountVisitor scanAccountVisitor,
      ExceptionReceiver exceptionReceiver
  )
  {

    mMailboxManager = mailboxManager;
    mDestinationAccessor = destinationAccessor;
    mScanAccountVisitor = scanAccountVisitor;
    mExceptionReceiver = exceptionReceiver;
  }

  @Override
  protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception
  {
    Mailbox mbox = mMailboxManager.getMailboxByAccountId(entry.getId().toString());
    mbox.beginTrackingSync();

    try {
      // The first write ignores the sequence. If it fails, the error is recorded and the scan
      // still runs.
      mDestinationAccessor.writeBackupAccountIgnoreSequence(entry).syncAndGet();
    } catch (Exception e) {
      mExceptionReceiver.receiveException(e);
    }

    mDestinationAccessor.visitAccountById(
        mScanAccountVisitor,
        mExceptionReceiver,
        new MostRecentDateSelector(),
        entry.getId()
    );

    // Must come after visitAccountById, so that the failed items collected during this account's
    // scan are the ones stored.
    entry.getMetadata().setFailedItems(mScanAccountVisitor.getFailedItems(entry.getId()));

    try {
      // The second write persists the updated failed items list, and its failure is also reported
      // rather than thrown.
      mDestinationAccessor.writeBackupAccount(entry).syncAndGet();
    } catch (Exception e) {
      mExceptionReceiver.receiveException(e);
    }
  }
}

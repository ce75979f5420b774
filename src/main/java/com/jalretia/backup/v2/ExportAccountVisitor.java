/*
 * Visitor that copies backup accounts to a destination backup store. When items are skipped, only
 * the account record is written. Otherwise the account is written with the ignore-sequence
 * variant, its mailbox items are synced through the scan sync object, and the account is written
 * again. Write failures go to the exception receiver and do not stop the later steps.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Future;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.backup.scan.ScanOperationBackupItemSync;
import com.jalretia.utils.ExceptionReceiver;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class ExportAccountVisitor extends BackupAccountVisitor {
    final private BackupStoreAccessorWrapper mDestinationAccessor;
    final private ExceptionReceiver mExceptionReceiver;
    final private Provisioning mProvisioning;
    final private MailboxManager mMailboxManager;
    final private ScanOperationBackupItemSync mBackupItemSync;
    final private boolean mSkipItems;

    public ExportAccountVisitor(BackupStoreAccessorWrapper destinationAccessor,
                                ExceptionReceiver exceptionReceiver,
                                ScanOperationBackupItemSync backupItemSync,
                                Provisioning provisioning,
                                MailboxManager mailboxManager,
                                boolean skipItems) {
        mDestinationAccessor = destinationAccessor;
        mExceptionReceiver = exceptionReceiver;
        mBackupItemSync = backupItemSync;
        mProvisioning = provisioning;
        mMailboxManager = mailboxManager;
        mSkipItems = skipItems;
    }

    @Override
    protected void _visit(BackupAccount entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo) throws Exception {
        if(mSkipItems) {
            // With items skipped, this single write is the whole visit.
            Future<WriteInfo, VfsError> future = mDestinationAccessor.writeBackupAccount(entry);
            if (!future.isSuccess()) {
                mExceptionReceiver.receiveException(future.cause());
            }
        } else {
            Future<WriteInfo, VfsError> future = mDestinationAccessor.
                    writeBackupAccountIgnoreSequence(entry);
            if (!future.isSuccess()) {
                mExceptionReceiver.receiveException(future.cause());
            }
            // The mailbox is looked up by the account id as a string, and the sync runs even if
            // the first write failed.
            Mailbox mbox = mMailboxManager.getMailboxByAccountId(entry.getId().toString());
            mBackupItemSync.syncOrDelete( mbox, mExceptionReceiver );
            // The final write is the plain writeBackupAccount, the same call used when items are
            // skipped.
            future = mDestinationAccessor.writeBackupAccount(entry);
            if (!future.isSuccess()) {
                mExceptionReceiver.receiveException(future.cause());
            }
        }
    }
}

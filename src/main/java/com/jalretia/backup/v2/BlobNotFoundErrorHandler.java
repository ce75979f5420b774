/*
 * Recovers from missing blobs by re-reading the item from its live mailbox and writing its content
 * to the backup store as a digest. handleException rethrows the incoming throwable to dispatch on
 * its type, and routes a BlobNotFoundException, whether direct or the cause of a VfsError, to
 * handle, which then reports true.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.BlobNotFoundException;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.backup.v2.DirectContentAccessor;

import java.util.Set;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.ZimbraItemId;

public class BlobNotFoundErrorHandler implements BackupStoreExceptionHandler
{

    private final MailboxManager mMailboxManager;
    private final BackupStoreAccessor mBackupStoreAccessor;

    public BlobNotFoundErrorHandler(MailboxManager mailboxManager, BackupStoreAccessor backupStoreAccessor)
    {
        mMailboxManager = mailboxManager;
        mBackupStoreAccessor = backupStoreAccessor;
    }

    @Override
    public boolean handleException(Throwable exception, Set<Throwable> exceptionList)
            throws Throwable
    {
        try {
            // Rethrowing lets the catch clauses select by type; any throwable other than VfsError
            // or BlobNotFoundException propagates unchanged.
            throw exception;
        } catch (VfsError e) {
            if (e.getCause() != null) {
                try {
                    // A cause of any other type propagates as itself, not wrapped in the VfsError.
                    throw e.getCause();
                } catch (BlobNotFoundException blobNotFoundException) {
                    return handle(blobNotFoundException, exceptionList);
                }
            } else {
                throw e;
            }
        } catch (BlobNotFoundException blobNotFoundException) {
            return handle(blobNotFoundException, exceptionList);
        } 
    }

    private boolean handle(
            BlobNotFoundException blobNotFoundException,
            Set<Throwable> exceptionList
    )
    {
        int itemId = blobNotFoundException.getItemId();
        int mailboxId = blobNotFoundException.getMailboxId();

        Mailbox mbox = mMailboxManager.getMailboxById(mailboxId);
        OperationContext ctxt = new OperationContext(mbox.getAccount());

        Item item = null;

        try {
            // Any failure fetching the item is swallowed and leaves item null; then nothing is
            // written and nothing recorded, but true is still returned.
            item = mbox.getItemById(ctxt, itemId, (byte) -1);
        } catch (Throwable ignored) {
        }

        if (item != null) {
            try {
                // syncAndGet waits for the digest write; if it throws, or reading the item's
                // digest or stream does, the original exception, tagged with the account name and
                // item id, goes into exceptionList.
                mBackupStoreAccessor.writeDigest(
                        new DirectContentAccessor(
                                item.getDigest(),
                                item.getContentStream()
                        )
                ).syncAndGet();
            } catch (Throwable e) {
                exceptionList.add(
                        blobNotFoundException
                                .setDetail(
                                        new ZimbraItemId(
                                                mbox.getAccount().getName(),
                                                itemId
                                        )
                                )
                );
            }
        }

        return true;
    }
}

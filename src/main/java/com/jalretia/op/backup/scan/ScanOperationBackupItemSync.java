/*
 * Brings the backed-up items in a destination store in line with a source accessor. The
 * mailbox-level syncOrDelete first removes deleted items, either from the mailbox's tombstones
 * since a sequence or by scanning the destination with a deleted-items filter, then retries
 * previously failed ids and finally visits the items modified since that sequence. The id-level
 * syncOrDelete re-reads items from the source and deletes them from the destination when their
 * account cannot be found in the source. Failed ids are tracked by the ModifiedItemVisitor and
 * read back through getFailedItems.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.ModifiedItemVisitor;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.filters.FilterDeletedItems;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.backup.FilterDeletedItemsFactory;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.openzal.zal.Mailbox;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.exceptions.ZimbraException;

public class ScanOperationBackupItemSync
{
    private final BackupStoreReadOnlyAccessor mSourceAccessor;
    private final BackupStoreAccessor         mDestinationAccessor;
    /**
     * May be null; only together with mFilterDeletedItemsFactory does it enable the deleted-items
     * search used when tombstones are not valid.
     */
    private final BackupItemVisitor mDeleteItemVisitor;
    private final ModifiedItemVisitor mModifyItemVisitor;
    private final FilterDeletedItemsFactory mFilterDeletedItemsFactory;

    public ScanOperationBackupItemSync(
        BackupStoreReadOnlyAccessor sourceAccessor,
        BackupStoreAccessor destinationAccessor,
        BackupItemVisitor deleteItemVisitor,
        ModifiedItemVisitor modifyItemVisitor,
        FilterDeletedItemsFactory filterDeletedItemsFactory)
    {
        mSourceAccessor = sourceAccessor;
        mDestinationAccessor = destinationAccessor;
        mDeleteItemVisitor = deleteItemVisitor;
        mModifyItemVisitor = modifyItemVisitor;
        mFilterDeletedItemsFactory = filterDeletedItemsFactory;
    }


    /**
     * Passes null for the delete visitor and the filter factory, so instances built this way never
     * run searchDeletedItems.
     */
    public ScanOperationBackupItemSync(
            BackupStoreReadOnlyAccessor sourceAccessor,
            BackupStoreAccessor destinationAccessor,
            ModifiedItemVisitor modifiedItemVisitor)
    {
        this(
                sourceAccessor,
                destinationAccessor,
                null,
                modifiedItemVisitor,
                null);
    }

    public void syncOrDelete(
        Mailbox mailbox,
        ExceptionReceiver exceptionReceiver) throws ZimbraException, VfsError
    {
        // Delegates with sequence 0 and an empty failed-item list, so only deletions and
        // modifications relative to sequence 0 are processed.
        syncOrDelete(
            mailbox,
            0,
            Collections.<Integer>emptyList(),
            exceptionReceiver);
    }

    public void syncOrDelete(
        Mailbox mailbox,
        int sequence,
        Collection<Integer> failedItems,
        ExceptionReceiver exceptionReceiver
    ) throws ZimbraException, VfsError
    {
        // Tracking starts before every tombstone and modification read in this method.
        mailbox.beginTrackingSync();
        // Valid tombstones are applied directly; otherwise the destination scan runs, and only
        // when both the delete visitor and the filter factory were supplied, so with either one
        // missing no deletions are handled.
        if (mailbox.isTombstoneValid(sequence)) {
            handleTombstones(mailbox, sequence);
        }
        else if (mDeleteItemVisitor != null && mFilterDeletedItemsFactory != null) {
            searchDeletedItems(mailbox, exceptionReceiver);
        }

        // Previously failed ids are retried before the modification pass, each through the per-id
        // syncOrDelete below.
        syncOrDelete(
            buildItemIds(mailbox.getAccountId(), failedItems),
            exceptionReceiver
        );

        // Items modified since sequence are read from the source, most recent version, with no
        // filtering, and handed to mModifyItemVisitor.
        mSourceAccessor.visitModifiedMultiItems(
            mModifyItemVisitor,
            exceptionReceiver,
            new MostRecentDateSelector(),
            new FilterPassAll<>(),
            new ZimbraId(mailbox.getAccountId()),
            sequence
        );
    }

    private List<ZimbraItemId> buildItemIds(String accountId, Collection<Integer> failedItems)
    {
      List<ZimbraItemId> list = new LinkedList<>();
      for (Integer id: failedItems)
      {
        list.add(new ZimbraItemId(accountId, id));
      }
      return list;
    }

    public void syncOrDelete(
        ZimbraItemId id,
        final ExceptionReceiver exceptionReceiver
    )
    {
        syncOrDelete(Collections.singletonList(id), exceptionReceiver);
    }

    public void syncOrDelete(
        List<ZimbraItemId> ids,
        final ExceptionReceiver exceptionReceiver
    )
    {
        // Ids are handled one at a time; only UnableToFindAccountInPathError is caught per id, so
        // any other exception thrown leaves the loop.
        for (ZimbraItemId id: ids)
        {
            try
            {
                // Uses AllDatesSelector, whereas the mailbox-level passes use
                // MostRecentDateSelector.
                mSourceAccessor.visitItemByIdIgnoreNotFound(
                    mModifyItemVisitor,
                    exceptionReceiver,
                    new AllDatesSelector(),
                    id
                );
            }
            catch(UnableToFindAccountInPathError unableToFindAccountInPathError)
            {
                // The item is deleted from the destination without waiting: the loop moves on at
                // once, and a failed delete reaches the receiver through the listener rather than
                // as a thrown error.
                mDestinationAccessor
                    .delete(id)
                    .addListener(new FutureListener<WriteInfo, VfsError>() {
                        @Override
                        public void operationComplete(Future<WriteInfo, VfsError> future) throws Exception {
                            if (!future.isSuccess()) {
                                exceptionReceiver.receiveException(future.cause());
                            }
                        }
                    });
            }
        }
    }

    /**
     * Unlike syncOrDelete, this calls visitItemById and catches nothing, so no item is ever
     * deleted from the destination here.
     */
    public void syncIfExist(
        List<ZimbraItemId> ids,
        final ExceptionReceiver exceptionReceiver)
    {
        for (ZimbraItemId id: ids)
        {
            mSourceAccessor.visitItemById(
                mModifyItemVisitor,
                exceptionReceiver,
                new AllDatesSelector(),
                id);
        }
    }

    private void searchDeletedItems(
        Mailbox mailbox,
        ExceptionReceiver exceptionReceiver
    )
    {
        // A new filter is built on each call, bound to the current receiver.
        FilterDeletedItems filterDeletedItems = mFilterDeletedItemsFactory.createFilter(exceptionReceiver);

        // Scans the account's items in the destination, most recent version, through the filter,
        // and hands the ones that pass to mDeleteItemVisitor.
        mDestinationAccessor.visitItemsSkipDeleted(
            mDeleteItemVisitor,
            exceptionReceiver,
            new MostRecentDateSelector(),
            filterDeletedItems,
            new ZimbraId(mailbox.getAccountId())
        );
    }

    private void handleTombstones(
        Mailbox mailbox,
        int sequence
    ) throws ZimbraException, VfsError
    {
        // Each id tombstoned since sequence is deleted from the destination, and syncAndGet waits
        // for that delete before the next one starts, unlike the delete in the per-id sync, which
        // does not wait.
        List<Integer> tombstones = mailbox.listTombstones(sequence);
        for (int tombstoneId : tombstones)
        {
            ZimbraItemId itemId = new ZimbraItemId(mailbox.getAccountId(), tombstoneId);
            mDestinationAccessor
                .delete(itemId)
                .syncAndGet();
        }
    }

  public Collection<Integer> getFailedItems()
  {
    // Failed ids are held by the ModifiedItemVisitor, so this returns whatever it has recorded;
    // the overload below narrows the result to one account.
    return mModifyItemVisitor.getFailedItems();
  }

  public Collection<Integer> getFailedItems(ZimbraId account)
  {
    return mModifyItemVisitor.getFailedItems(account);
  }
}

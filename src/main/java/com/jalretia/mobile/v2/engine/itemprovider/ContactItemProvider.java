/*
 * Supplies contact-item iterators for a sync. New and modified items come from a paged scan of the
 * sync state's folder. That scan runs through a filter chain: the sync-state filter first, then a
 * skipper that drops contact groups, then the caller's base filter. Deleted items join the
 * injected strategy's iterator with placed items found by a sequence-based query and kept by
 * MovedFilter. Soft-deleted items are always empty. Each call builds a fresh iterator and filter
 * chain, so iterators share no position.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.utils.IteratorAggregator;

import java.util.Collections;
import java.util.Iterator;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.PlacedItemInfo;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class ContactItemProvider implements ItemProvider {
    /**
     * Rows fetched per database query; used both for the folder scan and for the sequence query of
     * moved items.
     */
    private static final int QUERY_BLOCK_SIZE = 1000;
    private DatabaseAccessor mDatabaseAccessor;
    private Mailbox          mMailbox;
    private SyncStateReadable mSyncState;
    private final Clock            mClock;
    private DeletedItemsStrategy mDeletedItemsStrategy;
    private org.openzal.zal.OperationContext      mZContext;
    private final Filter<ItemInfo> mFilterBase;

    public ContactItemProvider(DatabaseAccessor databaseAccessor, Mailbox mailbox, SyncStateReadable syncState, DeletedItemsStrategy deletedItemsStrategy, org.openzal.zal.OperationContext zContext, Clock clock, Filter<ItemInfo> filterBase)
    {
        mDatabaseAccessor = databaseAccessor;
        mMailbox = mailbox;
        mSyncState = syncState;
        mDeletedItemsStrategy = deletedItemsStrategy;
        mZContext = zContext;
        mClock = clock;
        mFilterBase = filterBase;
    }

    /**
     * Scans every item in the sync state's folder from offset 0, in blocks of QUERY_BLOCK_SIZE.
     * Folder id and type are read from the sync state on each call rather than cached.
     */
    private Iterator<ItemInfo> createAllItemIterator() {
        return mDatabaseAccessor.createAllItemInFolderIterator(
            mMailbox,
            mSyncState.getFolderId().getItemId(),
            mSyncState.getFolderType(),
            0,
            mClock,
            QUERY_BLOCK_SIZE
        );
    }

    @Override
    public Iterator<ItemInfo> newItemsIterator() {
        // Chain order matters. filter2 consults mFilterBase only for items it has not already
        // rejected as contact groups, and it looks each item up in the mailbox to decide.
        Filter<ItemInfo> filter = new NewItemsFilter(mSyncState);
        Filter<ItemInfo> filter2 = new FilerContactGroupSkipper(mMailbox, mZContext);
        filter.setChildFilter(filter2);
        filter2.setChildFilter(mFilterBase);

        Iterator<ItemInfo> all = createAllItemIterator();
        return new FilteredItemInfoIterator(filter, all);
    }

    @Override
    public Iterator<ItemInfo> modifiedItemsIterator() {
        // Same chain as newItemsIterator, with ModifiedItemsFilter at the head instead of
        // NewItemsFilter.
        Filter<ItemInfo> filter = new ModifiedItemsFilter(mSyncState);
        Filter<ItemInfo> contactGroupSkipper = new FilerContactGroupSkipper(mMailbox, mZContext);
        filter.setChildFilter(contactGroupSkipper);
        contactGroupSkipper.setChildFilter(mFilterBase);

        Iterator<ItemInfo> all = createAllItemIterator();
        return new FilteredItemInfoIterator(filter, all);
    }

    @Override
    public Iterator<ItemInfo> deletedItemsIterator() {

        // The strategy's deleted items come first, then the moved items built by
        // createMovedIterator.
        return new IteratorAggregator<>(
            mDeletedItemsStrategy.deletedItemsIterator(),
            createMovedIterator()
        );
    }

    private Iterator<ItemInfo> createMovedIterator() {
        // Queries placed items by the sync state's folder type and sequence, fetching
        // QUERY_BLOCK_SIZE rows per block.
        Iterator<PlacedItemInfo> iterator = mDatabaseAccessor.createModifiedAndNewItemIterator(
            mMailbox,
            mSyncState.getFolderType(),
            mSyncState.getSequence(),
            QUERY_BLOCK_SIZE
        );

        Filter<PlacedItemInfo> filter = new MovedFilter(mSyncState);

        // MovedFilter decides which placed items count; the proxy then exposes the survivors as
        // ItemInfo, matching the return type.
        return new PlacedItemInfoIteratorProxy(
            new FilteredIterator<>(
                filter,
                iterator
            )
        );
    }

    @Override
    public Iterator<ItemInfo> softdeletedItemsIterator() {
        // Contacts report no soft deletes; the explicit type argument yields an Iterator<ItemInfo>
        // without a cast.
        return Collections.<ItemInfo>emptyList().iterator();
    }
}

/*
 * Supplies the item iterators for one synced folder from database queries and the sync state. New
 * and modified items both come from the same folder query, which starts at the stored sequence,
 * and differ only in the filter chain laid over it. Soft-deleted items join two sources: changed
 * items that MovedFilter selects, and tracked items outside the time window. Deleted items are
 * left to the injected strategy. Each call builds fresh filters, so the window cutoff is
 * recomputed per call.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.filters.FilterNot;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.utils.IteratorAggregator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.Mailbox;
import org.openzal.zal.PlacedItemInfo;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class OptimizedItemProvider implements ItemProvider
{
  /**
   * Block size passed to every database iterator this class opens.
   */
  private static final int QUERY_BLOCK_SIZE = 20000;

  private final Mailbox mMailbox;
  private final DatabaseAccessor mDatabaseAccessor;
  private final DeletedItemsStrategy mDeletedItemsStrategy;
  private final Clock mClock;
  private final Filter<ItemInfo> mFilterBase;
  private final long mTimeWindow;
  private final SyncStateReadable mSyncState;

  public OptimizedItemProvider(
    SyncStateReadable state,
    Mailbox mailbox,
    DatabaseAccessor databaseAccessor,
    DeletedItemsStrategy deletedItemsStrategy,
    Clock clock,
    Filter<ItemInfo> filterBase,
    long timeWindow
  )
  {
    mSyncState = state;
    mMailbox = mailbox;
    mDatabaseAccessor = databaseAccessor;
    mDeletedItemsStrategy = deletedItemsStrategy;
    mClock = clock;
    mFilterBase = filterBase;
    mTimeWindow = timeWindow;
  }

  @Override
  public Iterator<ItemInfo> newItemsIterator()
  {
    Iterator<ItemInfo> iterator = mDatabaseAccessor.createFolderModifiedAndNewItemIterator(
      mMailbox,
      mSyncState.getFolderId().getItemId(),
      mSyncState.getFolderType(),
      mSyncState.getSequence(),
      QUERY_BLOCK_SIZE
    );

    // Chain order: NewItemsFilter first drops items already tracked, then its child, the FilterNot
    // around OutOfWindowFilter, is consulted, and mFilterBase is attached as the child of that
    // FilterNot.
    Filter<ItemInfo> filter = new FilterNot<ItemInfo>(new OutOfWindowFilter(mTimeWindow, mClock));
    filter.setChildFilter(mFilterBase);
    Filter<ItemInfo> filterNewItems = new NewItemsFilter(mSyncState);
    filterNewItems.setChildFilter(filter);
    return new FilteredItemInfoIterator(filterNewItems, iterator);
  }

  @Override
  public Iterator<ItemInfo> modifiedItemsIterator()
  {
    Iterator<ItemInfo> iterator = mDatabaseAccessor.createFolderModifiedAndNewItemIterator(
      mMailbox,
      mSyncState.getFolderId().getItemId(),
      mSyncState.getFolderType(),
      mSyncState.getSequence(),
      QUERY_BLOCK_SIZE
    );

    Filter<ItemInfo> filterNewItems = new ModifiedItemsFilter(mSyncState);
    filterNewItems.setChildFilter(mFilterBase);
    return new FilteredItemInfoIterator(filterNewItems, iterator);
  }

  @Override
  public Iterator<ItemInfo> deletedItemsIterator()
  {
    return mDeletedItemsStrategy.deletedItemsIterator();
  }

  @Override
  public Iterator<ItemInfo> softdeletedItemsIterator()
  {
    return new IteratorAggregator<ItemInfo>(createMovedIterator(), createOutOfTimeWindowIterator());
  }

  private Iterator<ItemInfo> createOutOfTimeWindowIterator()
  {
    List<ItemInfo> itemInfoList = new ArrayList<ItemInfo>(16);
    // Builds an ItemInfo for each tracked item from its id and stored ItemStatus; the whole list
    // is built before filtering, so memory grows with the number of tracked items.
    Map<ItemId, ItemStatus> localItems = mSyncState.getItems();
    for (ItemId itemId : localItems.keySet())
    {
      ItemStatus itemStatus = localItems.get(itemId);
      itemInfoList.add(new ItemInfo(itemId.getItemId(), itemStatus));
    }

    Filter<ItemInfo> filter = new OutOfWindowFilter(mTimeWindow, mClock);
    return new FilteredItemInfoIterator(filter, itemInfoList.iterator());
  }

  private Iterator<ItemInfo> createMovedIterator()
  {
    int sequence;
    // On the first optimized query the scan starts at sequence 0, covering all changes for this
    // folder type; afterwards only changes after the stored sequence are read.
    if(mSyncState.firstOptmizedQuery()) {
      sequence = 0;
    }
    else
    {
      sequence = mSyncState.getSequence();
    }

    // Unlike the query in newItemsIterator, this one takes no folder id, so it covers items in any
    // folder of this type; MovedFilter picks which of them count.
    Iterator<PlacedItemInfo> rawModifiedIterator = mDatabaseAccessor.createModifiedAndNewItemIterator(
        mMailbox,
        mSyncState.getFolderType(),
        sequence,
        QUERY_BLOCK_SIZE
      );

    Filter<PlacedItemInfo> filter = new MovedFilter(mSyncState);

    // The proxy exposes the PlacedItemInfo results as ItemInfo so they can be combined with the
    // out-of-window iterator.
    return new PlacedItemInfoIteratorProxy(new FilteredIterator<PlacedItemInfo>(filter, rawModifiedIterator));
  }

}

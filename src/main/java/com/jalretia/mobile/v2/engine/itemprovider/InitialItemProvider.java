/*
 * Serves the item streams for a full scan of one folder. The new and modified iterators each page
 * through every item of the folder's type inside the time window, in blocks of 1000 rows. Each
 * wraps the scan with its own state filter in front of the shared base filter. The deleted and
 * soft-deleted iterators are always empty.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import java.util.Collections;
import java.util.Iterator;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class InitialItemProvider implements ItemProvider
{
  /**
   * Rows per query block when the accessor pages through the folder.
   */
  private static final int QUERY_BLOCK_SIZE = 1000;
  private final DatabaseAccessor        mDatabaseAccessor;
  private final SyncStateReadable       mSyncState;
  private final Mailbox                 mMailbox;
  private final Filter<ItemInfo> mFilterBase;
  private final Clock                   mClock;
  private final long mTimeWindow;

  public InitialItemProvider(
      SyncStateReadable syncState,
      Mailbox mailbox,
      DatabaseAccessor databaseAccessor,
      Filter<ItemInfo> filterBase,
      Clock clock,
      long time_window
  )
  {
    mSyncState = syncState;
    mMailbox = mailbox;
    mDatabaseAccessor = databaseAccessor;
    mFilterBase = filterBase;
    mClock = clock;
    mTimeWindow = time_window;
  }

  @Override
  public Iterator<ItemInfo> newItemsIterator()
  {
    // The new-items check runs first; items it keeps are handed to the base filter, which is set
    // as its child.
    Filter<ItemInfo> filter = new NewItemsFilter(mSyncState);
    filter.setChildFilter(mFilterBase);
    Iterator<ItemInfo> iterator = mDatabaseAccessor.createAllItemInFolderIterator(
        mMailbox,
        mSyncState.getFolderId().getItemId(),
        mSyncState.getFolderType(),
        mTimeWindow,
        mClock,
        QUERY_BLOCK_SIZE
    );
    return new FilteredItemInfoIterator(filter, iterator);
  }

  @Override
  public Iterator<ItemInfo> modifiedItemsIterator()
  {
    // The database scan is identical to the new-items one; only the leading filter differs, so the
    // two iterators read the same rows and sort them differently.
    Filter<ItemInfo> filter = new ModifiedItemsFilter(mSyncState);
    filter.setChildFilter(mFilterBase);
    Iterator<ItemInfo> iterator = mDatabaseAccessor.createAllItemInFolderIterator(
        mMailbox,
        mSyncState.getFolderId().getItemId(),
        mSyncState.getFolderType(),
        mTimeWindow,
        mClock,
        QUERY_BLOCK_SIZE
    );
    return new FilteredItemInfoIterator(
        filter,
        iterator
    );
  }

  @Override
  public Iterator<ItemInfo> deletedItemsIterator()
  {
    // Returns a fresh empty iterator on every call.
    return Collections.<ItemInfo>emptyList().iterator();
  }

  @Override
  public Iterator<ItemInfo> softdeletedItemsIterator() {
    return Collections.<ItemInfo>emptyList().iterator();
  }
}

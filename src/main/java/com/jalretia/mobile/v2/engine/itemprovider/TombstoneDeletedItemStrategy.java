/*
 * Supplies the deleted items of one folder type in a mailbox for a sync. It asks the database
 * accessor for an iterator over deletions since the sync state's sequence, read in blocks. It then
 * wraps that iterator in a filter built from the same sync state, so callers see only the entries
 * that filter accepts.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import java.util.Iterator;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.lib.Filter;

public class TombstoneDeletedItemStrategy implements DeletedItemsStrategy
{
  /**
   * Block size handed to the accessor for each database query it runs while iterating.
   */
  private static final int QUERY_BLOCK_SIZE = 1000;
  private final DatabaseAccessor mDatabaseAccessor;

  private final SyncStateReadable mSyncState;
  private final Mailbox           mMailbox;

  public TombstoneDeletedItemStrategy(
      SyncStateReadable syncState,
      Mailbox mailbox,
      DatabaseAccessor databaseAccessor
  )
  {
    mSyncState = syncState;
    mMailbox = mailbox;
    mDatabaseAccessor = databaseAccessor;
  }

  @Override
  public Iterator<ItemInfo> deletedItemsIterator()
  {
    Iterator<ItemInfo> iterator = mDatabaseAccessor.createDeletedItemIterator(
        mMailbox,
        mSyncState.getFolderType(),
        mSyncState.getSequence(),
        QUERY_BLOCK_SIZE
    );
    Filter<ItemInfo> filter = new ModifiedItemsFilter(mSyncState);
    return new FilteredItemInfoIterator(filter,iterator);
  }
}

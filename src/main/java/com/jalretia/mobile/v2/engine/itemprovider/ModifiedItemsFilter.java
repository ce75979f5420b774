/*
 * Keeps only items the sync state already holds whose sequence has changed. Unknown items, and
 * items that still carry the stored sequence, are dropped; all others go to the child filter.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.lib.Filter;

public class ModifiedItemsFilter implements Filter<ItemInfo>
{
  private final SyncStateReadable mSyncState;
  private Filter<ItemInfo> mChildFilter;

  public ModifiedItemsFilter(SyncStateReadable syncState)
  {
    mSyncState = syncState;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(ItemInfo itemInfo)
  {
    // The item's id is scoped under the state's folder id before it is looked up.
    ItemId itemId = mSyncState.getFolderId().subItemId(itemInfo.getItemId());

    boolean filterOut;

    if( mSyncState.hasItem(itemId) )
    {
      int seqId = mSyncState.getItem(itemId).sequence;

      // With a stored sequence of 7, a current 7 is filtered out, while a current 9 goes on to the
      // child filter.
      filterOut = itemInfo.sequence == seqId;
    }
    else
    {
      filterOut = true;
    }

    return filterOut ||
           mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<ItemInfo> filter)
  {
    mChildFilter = filter;
  }
}

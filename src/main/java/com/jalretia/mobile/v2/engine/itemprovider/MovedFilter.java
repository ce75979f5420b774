/*
 * Keeps items the sync state already tracks that now sit in a folder other than the state's
 * folder, sending them to the child filter. All other items are filtered out.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.PlacedItemInfo;
import org.openzal.zal.lib.Filter;

public class MovedFilter implements Filter<PlacedItemInfo> {
  private final SyncStateReadable mSyncState;
  Filter<PlacedItemInfo> mFilter;

  public MovedFilter(SyncStateReadable syncState) {
    mSyncState = syncState;
    mFilter = new FilterPassAll<PlacedItemInfo>();
  }

  @Override
  public boolean filterOut(PlacedItemInfo itemInfo) {
    ItemId itemId = mSyncState.getFolderId().subItemId(itemInfo.getItemId());

    // A tracked item with folderId 5, while the state's folder is 2, reaches the child filter; an
    // untracked item or one in folder 2 returns true.
    if( mSyncState.hasItem(itemId) &&
        mSyncState.getFolderId().getItemId() != itemInfo.folderId )
    {
      return mFilter.filterOut(itemInfo);
    }
    return true;
  }

  @Override
  public void setChildFilter(Filter<PlacedItemInfo> filter) {
    mFilter = filter;
  }
}

/*
 * Rejects items the sync state already tracks, so only items not yet recorded get through;
 * anything not rejected goes to a child filter, which is a FilterPassAll until setChildFilter
 * replaces it.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.lib.Filter;

public class NewItemsFilter implements Filter<ItemInfo>
{

  private final SyncStateReadable mSyncState;

  private Filter<ItemInfo> mChildFilter;

  public NewItemsFilter(SyncStateReadable state)
  {
    mSyncState = state;
    mChildFilter = new FilterPassAll<ItemInfo>();
  }

  @Override
  public boolean filterOut(ItemInfo itemInfo)
  {
    //if we have the item we have filtered it out
    ItemId itemId = mSyncState.getFolderId().subItemId(itemInfo.getItemId());
    boolean filterOut = mSyncState.hasItem(itemId);
    // Short-circuits, so the child filter is never asked about an item already in the sync state.
    return filterOut || mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<ItemInfo> filter)
  {
    mChildFilter = filter;
  }
}

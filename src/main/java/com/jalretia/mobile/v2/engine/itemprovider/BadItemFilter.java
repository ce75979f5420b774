/*
 * A link in a filter chain that removes items the sync state lists as bad, and hands every other
 * item to the next filter.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.lib.Filter;

/**
 * Filters out items the sync state marked as bad (items that failed to be sent before); the child
 * filter decides for the others.
 */
public class BadItemFilter implements Filter<ItemInfo>
{
  private final SyncStateReadable mSyncState;
  /**
   * Defaults to pass-all, so when no child filter is set, only bad items are filtered out.
   */
  private       Filter<ItemInfo>  mChildFilter;

  public BadItemFilter(SyncStateReadable syncState)
  {
    mSyncState = syncState;
    mChildFilter = new FilterPassAll<ItemInfo>();
  }

  @Override
  public boolean filterOut(ItemInfo itemInfo)
  {
    // The mailbox item id is turned into the sync state's item id through the folder id before the
    // lookup. Bad items return here, so the child filter never sees them.
    if( mSyncState.isBadItem(mSyncState.getFolderId().subItemId(itemInfo.getItemId())) )
    {
      return true;
    }
    return mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<ItemInfo> filter)
  {
    mChildFilter = filter;
  }
}

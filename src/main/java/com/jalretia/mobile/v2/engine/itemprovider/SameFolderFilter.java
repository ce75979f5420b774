package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.PlacedItemInfo;
import org.openzal.zal.lib.Filter;

/**
 * Only items whose folder id equals the synced folder reach the child filter.
 */
public class SameFolderFilter implements Filter<PlacedItemInfo>
{

  private final SyncStateReadable mSyncState;
  private Filter<PlacedItemInfo> mFilter;

  public SameFolderFilter(SyncStateReadable state)
  {
    mSyncState = state;
    mFilter = new FilterPassAll<PlacedItemInfo>();
  }

  @Override
  public boolean filterOut(PlacedItemInfo itemInfo)
  {
    //if it's in our folder the child filter decides
    if(itemInfo.folderId == mSyncState.getFolderId().getItemId())
    {
      return mFilter.filterOut(itemInfo);
    }
    //If it's not in our folder, we want to filter it out.
    return true;
  }

  @Override
  public void setChildFilter(Filter<PlacedItemInfo> filter)
  {
    mFilter = filter;
  }
}

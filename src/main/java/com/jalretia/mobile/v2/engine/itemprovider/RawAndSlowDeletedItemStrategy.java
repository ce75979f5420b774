/*
 * Finds deleted items by turning every item in the sync state into an ItemInfo and letting the
 * injected deleted filter choose which to report; it never queries the database itself.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.ItemStatus;
import org.openzal.zal.lib.Filter;

public class RawAndSlowDeletedItemStrategy implements DeletedItemsStrategy
{
  private final SyncStateReadable mSyncState;
  private final Filter<ItemInfo> mDeletedFilter;

  public RawAndSlowDeletedItemStrategy(SyncStateReadable state, Filter<ItemInfo> deletedFilter)
  {
    mSyncState = state;
    mDeletedFilter = deletedFilter;
  }

  @Override
  public Iterator<ItemInfo> deletedItemsIterator()
  {
    //NOT VERY MUCH OPTIMIZED!!!
    List<ItemInfo> itemInfoList = new ArrayList<ItemInfo>(16);
    // The full list is built before filtering, so time and memory grow with the number of tracked
    // items even when nothing was deleted.
    Map<ItemId, ItemStatus> localItems = mSyncState.getItems();
    for (ItemId itemId : localItems.keySet())
    {
      ItemStatus itemStatus = localItems.get(itemId);
      itemInfoList.add(new ItemInfo(itemId.getItemId(), itemStatus));
    }
    return new FilteredItemInfoIterator(mDeletedFilter, itemInfoList.iterator());
  }
}

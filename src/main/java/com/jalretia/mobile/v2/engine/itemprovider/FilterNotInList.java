/*
 * Drops every item whose id matches an entry in a list copied at construction, and passes all
 * other items to a replaceable child filter.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.lib.Filter;

public class FilterNotInList implements Filter<ItemInfo>
{
  private final List<ItemInfo>  mList;
  private       Filter<ItemInfo> mFilter;

  public FilterNotInList(List<ItemInfo> toDeleteThem)
  {
    // Copying the list means later changes to the caller's list do not change what gets filtered.
    mList = new ArrayList<>(toDeleteThem);
    mFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(ItemInfo itemInfo)
  {
    for (ItemInfo currentItemInfo : mList)
    {
      if (currentItemInfo.itemId == itemInfo.itemId)
      {
        return true;
      }
    }
    return mFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<ItemInfo> filter)
  {
    mFilter = filter;
  }
}

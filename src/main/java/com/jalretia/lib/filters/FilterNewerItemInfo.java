/*
 * Drops items whose sequence is below the threshold given at construction and passes the rest to
 * the child filter.
 */
package com.jalretia.lib.filters;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.lib.Filter;

public class FilterNewerItemInfo implements Filter<ItemInfo>
{
  private Filter<ItemInfo> mChildFilter;
  private final int mSequence;

  public FilterNewerItemInfo(int sequence)
  {
    mSequence = sequence;
    mChildFilter = new FilterPassAll<ItemInfo>();
  }

  @Override
  public boolean filterOut(ItemInfo itemInfo)
  {
    // The bound is inclusive: with a threshold of 10, sequence 9 is dropped and 10 is kept.
    if (itemInfo.sequence < mSequence) {
      return true;
    }

    return mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(@NotNull Filter<ItemInfo> filter)
  {
    mChildFilter = filter;
  }
}

/*
 * Filters out items dated before now minus the sync state's time window, which is read on every
 * call, and passes the rest to a child filter; a window of 0 or less disables the cut. The
 * injected constructor uses the real clock.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class TimeWindowFilter implements Filter<ItemInfo>
{
  private final Clock mClock;
  private final SyncStateReadable mSyncState;
  private Filter<ItemInfo> mChildFilter;

  @Inject
  public TimeWindowFilter(@Assisted SyncStateReadable state)
  {
    this(new ActualClock(), state);
  }

  public TimeWindowFilter(Clock clock, SyncStateReadable state)
  {
    mClock = clock;
    mSyncState = state;
    mChildFilter = new FilterPassAll<ItemInfo>();
  }

  @Override
  public boolean filterOut(ItemInfo itemInfo)
  {
    // Example: now 10,000 and window 3,000 give a bound of 7,000; an item dated 6,999 is dropped,
    // while one dated exactly 7,000 reaches the child.
    if ((mSyncState.getTimeWindow() > 0) && (mClock.now() - mSyncState.getTimeWindow()) > itemInfo.date)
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

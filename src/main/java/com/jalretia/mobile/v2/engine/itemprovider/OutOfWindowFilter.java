/*
 * Lets through only items dated before a cutoff fixed at construction, the current time minus the
 * window; items at or after it are filtered out and older ones go on to the child filter. A window
 * of 0 selects a state that filters out every item.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class OutOfWindowFilter implements Filter<ItemInfo>
{

  private class StateWindowAll implements State
  {
    @Override
    public boolean filterOut(ItemInfo itemInfo)
    {
      return true;
    }
  }

  private class NormalState implements State
  {

    private long mMinTime;

    NormalState(long mTimeWindow)
    {
      // Needs mClock already set, which the outer constructor does before creating this state.
      // Example: now 1,000,000 ms and window 100,000 give a cutoff of 900,000; a date of 950,000
      // is filtered out, while 850,000 reaches the child.
      mMinTime = mClock.getCurrentTime().getTimeInMillis() - mTimeWindow;
    }

    @Override
    public boolean filterOut(ItemInfo itemInfo)
    {
      if(itemInfo.date >= mMinTime)
      {
        return true;
      }
      return mFilter.filterOut(itemInfo);
    }
  }


  private Filter<ItemInfo> mFilter;
  private State mState;
  private Clock mClock;

  private interface State
  {
    public boolean filterOut(ItemInfo itemInfo);
  }

  public OutOfWindowFilter(long timeWindow, Clock clock)
  {
    super();
    mFilter = new FilterPassAll<ItemInfo>();
    mClock = clock;

    if(timeWindow == 0) {
      mState = new StateWindowAll();
    }
    else
    {
      mState = new NormalState(timeWindow);
    }
  }


  @Override
  public boolean filterOut(ItemInfo itemInfo)
  {
    return mState.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<ItemInfo> filter)
  {
    mFilter = filter;
  }
}

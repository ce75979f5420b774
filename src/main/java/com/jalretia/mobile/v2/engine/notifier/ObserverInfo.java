/*
 * Pairs a registered observer with the timer that will time it out. cancel stops that timer, and
 * the publisher calls onChange or onAbort only when cancel returns true.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.activities.ActivityTimer;

public class ObserverInfo
{
  private final ChangesObserver mChangesObserver;
  private final ActivityTimer   mActivityTimer;

  @Inject
  public ObserverInfo(
      @Assisted ChangesObserver changesObserver,
      @Assisted ActivityTimer activityTimer
  )
  {
    mChangesObserver = changesObserver;
    mActivityTimer = activityTimer;
  }

  public ChangesObserver getChangesObserver()
  {
    return mChangesObserver;
  }

  public boolean cancel()
  {
    return mActivityTimer.cancel();
  }
}

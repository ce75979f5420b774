/*
 * Wraps the future of a scheduled hand-over so callers can cancel it but not wait on it or read a
 * result.
 */
package com.jalretia.lib.activities;

import java.util.concurrent.Future;

/**
 * Handle of a scheduled activity.
 */
public class ActivityTimer
{
  private final Future<?> mFuture;

  ActivityTimer(Future<?> future)
  {
    mFuture = future;
  }

  /**
   * Cancels the activity; true if it had not yet fallen due, false if it already ran (or was
   * handed over to run) or was cancelled before.
   */
  public boolean cancel()
  {
    // Passing false means a run already under way is not interrupted. An activity already handed
    // to the pool runs to its end.
    return mFuture.cancel(false);
  }
}

/*
 * Pairs a Runnable with the log context it should run under; both are fixed at construction and
 * only read back.
 */
package com.jalretia.lib.activities;

import com.jalretia.lib.log.LogContext;

public class ActivitySlot
{

  public LogContext getLogContext()
  {
    return mLogContext;
  }

  private final Runnable mActivity;
  private final LogContext mLogContext;


  public ActivitySlot(Runnable activity, LogContext logContext)
  {
    mActivity = activity;
    mLogContext = logContext;
  }

  public Runnable getActivity()
  {
    return mActivity;
  }
}

package com.jalretia.lib.activities;

import com.jalretia.lib.log.LogContext;

/**
 * Pairs a runnable with the log context it should run under.
 */
public class ActivitySlot
{

  public LogContext getLogContext()
  {
    return mLogContext;
  }

  private final Runnable milestone;
  private final LogContext mLogContext;


  public ActivitySlot(Runnable milestone, LogContext logContext)
  {
    this.milestone = milestone;
    mLogContext = logContext;
  }

  public Runnable getActivity()
  {
    return milestone;
  }
}

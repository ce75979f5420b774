/*
 * A StateDate whose value keeps moving: every getTime call asks the injected clock for the current
 * time. Since no fixed time is stored, all instances are equal to each other and share one hash
 * code.
 */
package com.jalretia.backup.v2;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Clock;

/**
 * The open end of the last state: it lasts until now, so the time is read from the clock on every call.
 */
public class LastStateEndDate implements StateDate
{
  private final Clock mClock;

  public LastStateEndDate(@NotNull Clock clock)
  {
    mClock = clock;
  }

  @Override
  public long getTime()
  {
    return mClock.now();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Equal to any other LastStateEndDate whatever its clock; comparing exact classes excludes
    // subclasses.
    return o != null && getClass() == o.getClass();
  }

  @Override
  public int hashCode()
  {
    return LastStateEndDate.class.hashCode();
  }

  @Override
  public String toString()
  {
    return "LastStateEndDate{}";
  }
}

/*
 * Turns a day count into a cutoff timestamp: the clock's current milliseconds minus that many
 * days, so 30 days subtracts 2,592,000,000 ms.
 */
package com.jalretia.op.backup;

import org.openzal.zal.lib.Clock;

public class PurgeDaysSelector
{
  private static final long ONE_DAYS_IN_ms = 86400000;
  private long mDaysInMs;

  public PurgeDaysSelector(int numberOfDaysAgo )
  {
    // The int count is widened to long before multiplying, so large counts do not overflow int.
    mDaysInMs = numberOfDaysAgo * ONE_DAYS_IN_ms;
  }


  public long getDaysAgoFrom(Clock clock)
  {
    return calculateThreshold( clock );
  }

  private long calculateThreshold(Clock clock)
  {
    return clock.now() - mDaysInMs;
  }
}

/*
 * Holds the Availability option of ResolveRecipients as a start time and an optional end time.
 */
package com.jalretia.mobile.v2.as.commands.types;

import com.jalretia.mobile.v2.as.commands.Optional;

import java.util.Date;

/**
 * The Availability option of ResolveRecipients: the period whose free/busy data is returned.
 */
public class ResolveRecipientsAvailability
{
  /**
   * The start is a plain Date, always present.
   */
  private final Date           mAvailabilityStartTime;
  /**
   * An absent end means the request gave no end time.
   */
  private final Optional<Date> mAvailabilityEndTime;

  /**
   * Both values are kept by reference, so changing the Date objects later changes this option too.
   */
  public ResolveRecipientsAvailability(Date availabilityStartTime, Optional<Date> availabilityEndTime)
  {
    mAvailabilityStartTime = availabilityStartTime;
    mAvailabilityEndTime = availabilityEndTime;
  }

  public Date getAvailabilityStartTime()
  {
    return mAvailabilityStartTime;
  }

  public Optional<Date> getAvailabilityEndTime()
  {
    return mAvailabilityEndTime;
  }
}

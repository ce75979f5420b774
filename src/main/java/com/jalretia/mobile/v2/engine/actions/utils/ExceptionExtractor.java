/*
 * Builds add-exception event data at a millisecond timestamp turned into a Date: one overload
 * carries the given event data with the flag false, the other passes null data with the flag true.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.mobile.v2.as.events.data.AddExceptionEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;

import java.util.Date;

public class ExceptionExtractor
{
  public AddExceptionEventData getException(final long dateTimestamp, final CalendarEventData readObject)
  {
    return new AddExceptionEventData(readObject, new Date(dateTimestamp), false);
  }

  public AddExceptionEventData getException(final long dateTimestamp)
  {
    return new AddExceptionEventData(null, new Date(dateTimestamp), true);
  }
}

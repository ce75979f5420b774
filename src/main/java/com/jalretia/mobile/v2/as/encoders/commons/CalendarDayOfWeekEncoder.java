/*
 * Binds the day-of-week encoder to the day-of-week tag of the calendar code page, 0x0400 + 32.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class CalendarDayOfWeekEncoder extends DayOfWeekEncoder
{
  public static final int TAG_CALENDAR_DAY_OF_WEEK = 0x0400 + 32;

  @Inject
  public CalendarDayOfWeekEncoder()
  {
    super(TAG_CALENDAR_DAY_OF_WEEK);
  }
}

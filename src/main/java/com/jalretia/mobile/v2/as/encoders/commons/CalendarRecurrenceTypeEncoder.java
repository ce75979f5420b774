/*
 * Binds the recurrence-type encoder to the recurrence-type tag of the calendar code page, 0x0400 +
 * 28.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class CalendarRecurrenceTypeEncoder extends RecurrenceTypeEncoder
{
  private static final int TAG_RECURRENCE_TYPE = 0x0400 + 28;

  @Inject
  public CalendarRecurrenceTypeEncoder()
  {
    super(TAG_RECURRENCE_TYPE);
  }
}

/*
 * Writes the recurrence month as tag 0x0400 + 35, which is token 35 on code page 4.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.types.MonthOfYear;

import java.io.IOException;

/**
 * Writes the MonthOfYear of an appointment recurrence: 1 for January to 12 for December.
 */
public class CalendarMonthOfYearEncoder
{
  public static final int TAG_CALENDAR_MONTH_OF_YEAR = 0x0400 + 35;

  @Inject
  public CalendarMonthOfYearEncoder()
  {
  }

  public void encode(AsWriter writer, MonthOfYear monthOfYear) throws IOException
  {
    // ordinal() is zero-based: ordinal 0 goes out as 1 and ordinal 11 as 12, so the constant order
    // of MonthOfYear is part of what is sent.
    writer.writeTagWithContent(TAG_CALENDAR_MONTH_OF_YEAR, monthOfYear.ordinal() + 1);
  }
}

/*
 * Writes a task's calendar type as one integer tag: encode gets the numeric code from getValue and
 * passes the tag and the code to the writer in a single call.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.TaskCalendarTypeEncoder;
import com.jalretia.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

public
class TaskCalendarTypeEncoder140 implements TaskCalendarTypeEncoder
{

  private static final int TAG_CALENDAR_TYPE = 2340;

  @Override
  public void encode(
    AsWriter writer,
    CalendarType calendarType
  )
    throws IOException
  {
    writer.writeTagWithContent( TAG_CALENDAR_TYPE, getValue( calendarType ) );
  }

  private int getValue(CalendarType calendarType)
  {
    // Only Gregorian maps, to 1. Any other constant throws an unchecked exception before anything
    // is written, because getValue runs before the writer call.
    switch ( calendarType )
    {
      case Gregorian:
        return 1;
      default:
        throw new RuntimeException();
    }
  }

}

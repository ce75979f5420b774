/*
 * Writes an event's calendar type as one integer-valued tag, turning the CalendarType enum into
 * its wire number through getValue before writing.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.AppointmentCalendarTypeEncoder;
import com.jalretia.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

public class AppointmentCalendarTypeEncoder140 implements AppointmentCalendarTypeEncoder
{
  private static final int TAG_CALENDAR_TYPE = 0x0437;

  @Override
  public void encode( AsWriter writer, CalendarType calendarType ) throws IOException
  {
    writer.writeTagWithContent( TAG_CALENDAR_TYPE, getValue( calendarType ) );
  }

  private int getValue( CalendarType calendarType )
  {
    // Only Gregorian has a mapping, to 1; every other constant leaves the switch and throws, and a
    // null argument throws NullPointerException here.
    switch( calendarType )
    {
      case Gregorian:
        return 1;
    }

    //Should never get here
    throw new RuntimeException();
  }

}

/*
 * Contract for writing a recurrence's calendar type; CalendarRecurrenceEncoder calls it only when
 * the recurrence has one.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

public interface AppointmentCalendarTypeEncoder
{
  void encode(AsWriter writer, CalendarType recurrenceType) throws IOException;
}

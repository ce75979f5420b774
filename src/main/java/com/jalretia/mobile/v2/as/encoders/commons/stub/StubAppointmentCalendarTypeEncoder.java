/*
 * Implements the appointment calendar type encoder with a method that writes nothing, so the
 * calendar type given to it never reaches the writer.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.AppointmentCalendarTypeEncoder;
import com.jalretia.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

public
class StubAppointmentCalendarTypeEncoder implements AppointmentCalendarTypeEncoder
{
  @Override
  public void encode(AsWriter writer, CalendarType calendarType) throws IOException
  {

  }
}

/*
 * Contract for writing the attendees of a calendar event to an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;

import java.io.IOException;

public interface CalendarAttendeeEncoder
{
  void encode(AsWriter asWriter, CalendarEventData event) throws IOException;
}

/*
 * Contract for writing a calendar event's application data, with the body shaped by the client's
 * BodyPreference.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public interface CalendarApplicationDataEncoder
{
  void encode(AsWriter asWriter, CalendarEventData event, BodyPreference bodyPreference) throws IOException;
}

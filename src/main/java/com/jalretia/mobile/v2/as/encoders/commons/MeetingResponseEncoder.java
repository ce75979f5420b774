/*
 * Writes a meeting-response reply from a stream of events. The start event writes the header and
 * opens the outer container, each result event writes one self-closed result entry, and the end
 * event closes the outer container. Calls therefore have to come as start, then any number of
 * results, then end.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.ResultMeetingResponseEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;

import java.io.IOException;

public class MeetingResponseEncoder extends EncoderAdapter {
  private static final int MEETING_RESPONSE = 2055;
  private static final int RESULT           = 2058;
  private static final int REQUEST_ID       = 2056;
  private static final int STATUS           = 2059;
  private static final int CALENDAR_ID      = 2053;

  @Override
  public void encode(AsWriter writer, StartEvent startEvent) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(MEETING_RESPONSE);
  }

  @Override
  public void encode(AsWriter writer, ResultMeetingResponseEvent resultMeetingResponseEvent) throws IOException {
    // Each result entry holds an optional request id, a status code that is always written, and an
    // optional calendar id, and then closes itself.
    writer.writeTagWithContent(RESULT);
    if (resultMeetingResponseEvent.getRequestId().hasValue()) {
      writer.writeTagWithContent(REQUEST_ID, resultMeetingResponseEvent.getRequestId().getValue());
    }
    writer.writeTagWithContent(STATUS, resultMeetingResponseEvent.getStatus().getCode());
    if (resultMeetingResponseEvent.getCalendarId().hasValue()) {
      writer.writeTagWithContent(CALENDAR_ID, resultMeetingResponseEvent.getCalendarId().getValue());
    }
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException {
    writer.writeEndTag();
  }
}

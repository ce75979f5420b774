/*
 * Implements MeetingRequestEncoder as a no-op, so the email data passed in produces no meeting
 * request output.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

public class StubMeetingRequestEncoder implements MeetingRequestEncoder {
  @Override
  public void encode(AsWriter writer, EmailEventData syncCommand) throws IOException {
  }
}

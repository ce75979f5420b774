/*
 * Overrides meeting status encoding with a method that writes nothing, so no meeting status
 * element is produced for any value.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingStatusEncoder;
import com.jalretia.mobile.v2.as.events.data.CalendarMeetingStatus;

import java.io.IOException;

public class ExceptionMeetingStatusEncoder25 extends MeetingStatusEncoder
{
  @Override
  public void encode(AsWriter writer, CalendarMeetingStatus value) throws IOException {
  }
}

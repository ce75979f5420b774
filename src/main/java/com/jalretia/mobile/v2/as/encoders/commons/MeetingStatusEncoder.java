/*
 * Writes a calendar meeting status as one tag whose integer value getValue picks from the status.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.CalendarMeetingStatus;

import java.io.IOException;

public class MeetingStatusEncoder {
  private static final int TAG_MEETING_STATUS = 1048;

  public void encode(AsWriter writer, CalendarMeetingStatus meetingStatus) throws IOException {
    writer.writeTagWithContent(TAG_MEETING_STATUS, getValue(meetingStatus));
  }

  private int getValue(CalendarMeetingStatus meetingStatus) {
    // The codes are not consecutive: NOT_A_MEETING is 0, IS_A_MEETING 1, MEETING_RECEIVED 3,
    // MEETING_CANCELLED 5 and MEETING_RECEIVED_AND_CANCELLED 7, and any other status throws
    // RuntimeException.
    switch (meetingStatus) {
      case NOT_A_MEETING:
        return 0;
      case IS_A_MEETING:
        return 1;
      case MEETING_RECEIVED:
        return 3;
      case MEETING_CANCELLED:
        return 5;
      case MEETING_RECEIVED_AND_CANCELLED:
        return 7;
      default:
        throw new RuntimeException();
    }
  }
}

/*
 * Encodes calendar attendees. The main encode writes an Attendees wrapper with each attendee's
 * name and email, while two overloads each write one attendee's invite status or type as a single
 * integer element, mapping the enum value through a switch.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarAttendeeEncoder;
import com.jalretia.mobile.v2.as.events.data.AddAttendeeEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;

import java.io.IOException;
import java.util.List;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;

public class CalendarAttendeeEncoder25 implements CalendarAttendeeEncoder
{
  private static final int TAG_ATTENDEES = 1031;
  private static final int TAG_ATTENDEE = 1032;
  private static final int TAG_ATTENDEE_NAME = 1034;
  private static final int TAG_ATTENDEE_EMAIL = 1033;
  private static final int TAG_ATTENDEE_STATUS = 1065;
  private static final int TAG_ATTENDEE_TYPE = 1066;

  @Override
  public void encode(AsWriter writer, CalendarEventData syncCommand) throws IOException {
    // Nothing is written when the event reports no attendee events. If it reports them but the
    // list is empty, an empty wrapper is still written.
    if (syncCommand.hasAttendeeEvents()) {
      List<AddAttendeeEventData> attendees = syncCommand.getAttendeeEvents();
      writer.writeTagWithContent(TAG_ATTENDEES);
      for (AddAttendeeEventData attendee : attendees) {
        writer.writeTagWithContent(TAG_ATTENDEE);
        writer.writeTagWithContent(TAG_ATTENDEE_NAME, attendee.getAttendeeName());
        writer.writeTagWithContent(TAG_ATTENDEE_EMAIL, attendee.getAttendeeEmail());
        writer.writeEndTag();
      }
      writer.writeEndTag();
    }
  }

  public void encode(AsWriter writer, AttendeeInviteStatus status) throws IOException {
    writer.writeTagWithContent(TAG_ATTENDEE_STATUS, getValue(status));
  }

  /**
   * Maps TENTATIVE to 2, ACCEPTED to 3, DECLINED to 4 and WAITING to 5. Any other status yields 0
   * instead of raising an error.
   */
  private int getValue(AttendeeInviteStatus status) {
    switch (status) {
      case TENTATIVE:
        return 2;
      case DECLINED:
        return 4;
      case ACCEPTED:
        return 3;
      case WAITING:
        return 5;
      default:
        return 0;
    }
  }

  public void encode(AsWriter writer, AttendeeType type) throws IOException {
    writer.writeTagWithContent(TAG_ATTENDEE_TYPE, getValue(type));
  }

  /**
   * Required, Optional and Resource map to 1, 2 and 3. Any other type falls out of the switch and
   * throws a RuntimeException, unlike the status mapping.
   */
  private int getValue(AttendeeType type) {
    switch (type) {
      case Required:
        return 1;
      case Optional:
        return 2;
      case Resource:
        return 3;
    }
    throw new RuntimeException();
  }
}

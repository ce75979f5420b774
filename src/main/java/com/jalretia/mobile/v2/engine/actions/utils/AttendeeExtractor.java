/*
 * Copies an attendee's address and name into add-attendee event data, wrapping its status and type
 * as optional values.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.AddAttendeeEventData;

import org.openzal.zal.calendar.Attendee;

public class AttendeeExtractor
{
  public AddAttendeeEventData getAttendee(final Attendee attendee)
  {
    return new AddAttendeeEventData(
        attendee.getAddress(),
        attendee.getName(),
        new Optional<>(attendee.getStatus()),
        new Optional<>(attendee.getType())
    );
  }
}

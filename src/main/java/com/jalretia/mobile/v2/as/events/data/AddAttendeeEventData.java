/*
 * Holds one calendar event attendee as Jackson binds it from JSON through the annotated
 * constructor. The email and name are plain strings, while invite status and attendee type are
 * wrapped in the project's Optional. CalendarEventData keeps a list of these, and the two has
 * methods test the wrapped values before callers read them.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;

public class AddAttendeeEventData {
  private final String mAttendeeEmail;
  private final String mAttendeeName;
  private final Optional<AttendeeInviteStatus> mAttendeeStatus;
  private final Optional<AttendeeType> mAttendeeType;

  /**
   * Jackson matches JSON keys to parameters by the JsonProperty strings, so renaming a Java
   * parameter changes nothing, but editing an annotation string changes the expected JSON.
   */
  @JsonCreator
  public AddAttendeeEventData(
    @JsonProperty("attendeeEmail") String attendeeEmail,
    @JsonProperty("attendeeName") String attendeeName,
    @JsonProperty("attendeeStatus") Optional<AttendeeInviteStatus> attendeeStatus,
    @JsonProperty("attendeeType") Optional<AttendeeType> attendeeType
  )
  {
    mAttendeeEmail = attendeeEmail;
    mAttendeeName = attendeeName;
    mAttendeeStatus = attendeeStatus;
    mAttendeeType = attendeeType;
  }

  public String getAttendeeEmail() {
    return mAttendeeEmail;
  }

  public String getAttendeeName() {
    return mAttendeeName;
  }

  public Optional<AttendeeInviteStatus> getAttendeeStatus() {
    return mAttendeeStatus;
  }

  public Optional<AttendeeType> getAttendeeType() {
    return mAttendeeType;
  }

  public boolean hasAttendeeType() {
    return mAttendeeType.hasValue();
  }

  public boolean hasAttendeeStatus() {
    return mAttendeeStatus.hasValue();
  }
}

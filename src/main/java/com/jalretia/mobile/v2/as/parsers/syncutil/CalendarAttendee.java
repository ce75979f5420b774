/*
 * Holds one calendar attendee as four Optionals (email, name, invite status and attendee type), so
 * a missing value can be told apart from a present one. Objects are built through the Jackson
 * creator constructor, and the getters return the stored Optionals as they are.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;

public class CalendarAttendee
{
  private final Optional<String>            mAttendeeEmail;
  private final Optional<String>            mAttendeeName;
  private final Optional<AttendeeInviteStatus> mAttendeeStatus;
  private final Optional<AttendeeType>      mAttendeeType;

  /**
   * Each JSON property binds to the field of the same root name, and the arguments are stored
   * without copying or null checks.
   */
  @JsonCreator
  public
  CalendarAttendee(
    @JsonProperty( "attendeeEmail" ) Optional<String> attendeeEmail,
    @JsonProperty( "attendeeName" ) Optional<String> attendeeName,
    @JsonProperty( "attendeeStatus" ) Optional<AttendeeInviteStatus> attendeeStatus,
    @JsonProperty( "attendeeType" ) Optional<AttendeeType> attendeeType
  )
  {
    mAttendeeEmail = attendeeEmail;
    mAttendeeName = attendeeName;
    mAttendeeStatus = attendeeStatus;
    mAttendeeType = attendeeType;
  }

  public
  Optional<String> getAttendeeEmail()
  {
    return mAttendeeEmail;
  }

  public
  Optional<String> getAttendeeName()
  {
    return mAttendeeName;
  }

  public
  Optional<AttendeeInviteStatus> getAttendeeStatus()
  {
    return mAttendeeStatus;
  }

  public
  Optional<AttendeeType> getAttendeeType()
  {
    return mAttendeeType;
  }

}

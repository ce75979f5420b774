/*
 * Adapts a biweekly VEvent into the strings, dates and zal calendar types the rest of the code
 * uses, reading each property from the wrapped event on every call. Optional text properties that
 * are absent come back as empty strings instead of null, and organizer and attendee addresses are
 * handled with or without a mailto: prefix. The setters and incrementSequence write through to the
 * same VEvent, so changes are visible to anything else holding it.
 */
package com.jalretia.lib.calendar;

import biweekly.component.VEvent;
import biweekly.property.Description;
import biweekly.property.Organizer;
import biweekly.property.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;
import org.openzal.zal.calendar.RecurrenceId;

public class CalendarEvent
{
  @NotNull
  private final VEvent mEvent;

  public CalendarEvent(@NotNull VEvent event)
  {
    mEvent = event;
  }

  @NotNull
  protected VEvent getVEvent()
  {
    return mEvent;
  }

  @NotNull
  public String getUid()
  {
    return mEvent.getUid().getValue();
  }

  @NotNull
  public String getDescription()
  {
    Description description = mEvent.getDescription();
    if (description != null) {
      return description.getValue();
    }

    return "";
  }

  @NotNull
  public String getStatus()
  {
    Status status = mEvent.getStatus();
    if (status != null) {
      return status.getValue();
    }

    return "";
  }

  @NotNull
  public List<Attendee> getAttendees()
  {
    @NotNull List<Attendee> attendeeList = new ArrayList<Attendee>();

    for (biweekly.property.Attendee attendee : mEvent.getAttendees()) {
      // An attendee with no PARTSTAT is treated as NEEDS-ACTION, and every attendee is reported as
      // Required whatever its role in the source.
      String partStat = attendee.getParticipationStatus() != null
          ? attendee.getParticipationStatus().getValue()
          : "NEEDS-ACTION";
      attendeeList.add(new org.openzal.zal.calendar.Attendee(
          attendee.getValue(),
          attendee.getCommonName(),
          AttendeeInviteStatus.fromICal(partStat),
          AttendeeType.Required
      ));
    }

    return attendeeList;
  }

  public boolean hasAttendees()
  {
    return getAttendees().size() > 0;
  }

  @Nullable
  public Attendee getMatchingAttendee(List<String> names)
  {
    for (String name : names) {
      // Names are tried in list order and the first attendee found wins; each name is lowercased
      // before the single-name lookup.
      Attendee contact = getMatchingAttendee(name.toLowerCase());
      if (contact != null) {
        return contact;
      }
    }
    return null;
  }

  @Nullable
  public Attendee getMatchingAttendee(@NotNull String name)
  {
    for (Attendee attendee : getAttendees()) {
      if (attendee.getAddress().toLowerCase().replace("mailto:", "").equalsIgnoreCase(name)) {
        return attendee;
      }
    }

    return null;
  }

  public boolean hasOrganizer()
  {
    return !getOrganizerAddress().isEmpty();
  }

  @NotNull
  public String getOrganizerAddress()
  {
    Organizer organizer = mEvent.getOrganizer();
    if (organizer == null) {
      return "";
    }

    // Only a lowercase mailto: prefix is removed here.
    return organizer.getValue().replace("mailto:", "");
  }

  public void setOrganizer(String name)
  {
    String uri = name;
    if (!name.toLowerCase().contains("mailto:")) {
      uri = "mailto:" + name;
    }

    Organizer organizer = new Organizer(uri);
    mEvent.setOrganizer(organizer);
  }


  @NotNull
  public Date getStartTime()
  {
    return mEvent.getDateStart().getValue();
  }

  public void setStartTime(Date startTime)
  {
    mEvent.setDateStart(startTime);
  }

  @NotNull
  public Date getEndTime()
  {
    return mEvent.getDateEnd().getValue();
  }

  public void setEndTime(Date endDate)
  {
    mEvent.setDateEnd(endDate);
  }

  /**
   * Returns the DTSTAMP value, not the event start; getStartTime gives DTSTART.
   */
  public Date getDtStart()
  {
    return mEvent.getDateTimeStamp().getValue();
  }

  public int getSequence()
  {
    // Callers should check hasSequence first, since a missing SEQUENCE makes this throw an
    // unchecked exception.
    if (hasSequence()) {
      return mEvent.getSequence().getValue();
    }

    throw new RuntimeException();
  }

  public void setSequence(int sequence)
  {
    mEvent.setSequence(sequence);
  }

  @Nullable
  public RecurrenceId getRecurrenceId()
  {
    @Nullable biweekly.property.RecurrenceId recurrence = mEvent.getRecurrenceId();
    if(recurrence == null){
      return null;
    }
    // The recurrence date is carried over as epoch milliseconds.
    return new RecurrenceId(recurrence.getValue().getTime());
  }

  public boolean isCancelled()
  {
    Status status = mEvent.getStatus();
    // An event with no STATUS counts as not cancelled.
    return status != null ? status.isCancelled() : false;
  }

  public boolean hasSequence()
  {
    return mEvent.getSequence() != null;
  }

  public void incrementSequence()
  {
    mEvent.incrementSequence();
  }

  public long getUtcLastModify()
  {
    // Without LAST-MODIFIED the DTSTAMP time stands in, so the result is epoch milliseconds from
    // whichever of the two is present.
    if (mEvent.getLastModified() == null) {
      return mEvent.getDateTimeStamp().getValue().getTime();
    }

    return mEvent.getLastModified().getValue().getTime();
  }

  @Nullable
  public List<RecurrenceId> getExceptions()
  {
    mEvent.getExceptionDates();
    return null;
  }
}

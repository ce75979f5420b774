/*
 * Wraps the first iCalendar object parsed from a stream and exposes its events as CalendarEvent
 * objects. getEvents and hasEvents cope with a stream that held no calendar by returning an empty
 * result, while setEvent, toString, getMethod and toICalendar read the parsed calendar directly
 * and so need one to exist. equals compares two calendars by method and by their events taken
 * pairwise in order, field by field.
 */
package com.jalretia.lib.calendar;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.RecurrenceId;

public class Calendar
{
  private ICalendar mICalendar;

  public Calendar(@NotNull InputStream in)
  {
    try {
      mICalendar = null;
      // Every calendar in the stream is read, but only the first is kept; a stream with none
      // leaves mICalendar null.
      List<ICalendar> calendarList = Biweekly.parse(in).all();
      if (calendarList.size() > 0) {
        mICalendar = calendarList.get(0);
      }
    } catch (IOException e) {
      // The IOException is rethrown unchecked, carrying only its message text.
      throw new RuntimeException("Unable to parse calendar: " + e.getMessage());
    }
  }

  public List<CalendarEvent> getEvents()
  {
    List<CalendarEvent> events = new ArrayList<CalendarEvent>();
    if (mICalendar != null) {
      for (VEvent event : mICalendar.getEvents()) {
        events.add(new CalendarEvent(event));
      }
    }
    return events;
  }

  public void setEvent(@NotNull CalendarEvent event)
  {
    // Replaces all existing events in the calendar with this single one rather than adding to
    // them.
    mICalendar.setComponent(VEvent.class, event.getVEvent());
  }

  @Override
  public String toString()
  {
    return mICalendar.write();
  }

  public boolean hasEvents()
  {
    return !getEvents().isEmpty();
  }

  public String getMethod()
  {
    return mICalendar.getMethod().getValue();
  }

  public void toICalendar(StringWriter sw) throws IOException
  {
    mICalendar.write(sw);
  }

  @Override
  public boolean equals(Object calendar)
  {
    if (calendar == null) {
      return false;
    }

    if (this == calendar) {
      return true;
    }

    if (calendar instanceof Calendar) {
      Calendar other = (Calendar) calendar;
      List<CalendarEvent> events1 = getEvents();
      List<CalendarEvent> events2 = other.getEvents();

      // Events are matched by position, so the same events in a different order make the calendars
      // unequal.
      if (getMethod().equals(other.getMethod()) &&
          events1.size() == events2.size()) {

        for (int i = 0; i < events1.size(); i++) {
          CalendarEvent event1 = events1.get(i);
          CalendarEvent event2 = events2.get(i);

          // Recurrence ids match when both are null or when they are equal; the description is
          // skipped when the first event's status is CANCELLED, so two cancellations differing
          // only in text still compare equal; getSequence throws when either event lacks a
          // SEQUENCE.
          if (
              ((event1.getRecurrenceId() != event2.getRecurrenceId()) &&
               (event1.getRecurrenceId() == null || !event1.getRecurrenceId().equals(event2.getRecurrenceId()))) ||
                  !event1.getDtStart().equals(event2.getDtStart()) ||
                  !event1.getStatus().equals(event2.getStatus()) ||
                  (!event1.getStatus().equals("CANCELLED") && !event1.getDescription().equals(event2.getDescription())) ||
                  !event1.getEndTime().equals(event2.getEndTime()) ||
                  !event1.getOrganizerAddress().equals(event2.getOrganizerAddress()) ||
                  event1.getSequence() != event2.getSequence() ||
                  event1.getUtcLastModify() != event2.getUtcLastModify() ||
                  !event1.getUid().equals(event2.getUid())) {

            return false;
          }


          List<Attendee> attendees1 = event1.getAttendees();
          List<Attendee> attendees2 = event2.getAttendees();

          if (attendees1.size() != attendees2.size()) {
            return false;
          }

          for (int j = 0; j < attendees1.size(); j++) {
            Attendee attendee1 = attendees1.get(j);
            Attendee attendee2 = attendees2.get(j);

            // Attendees are compared pairwise in list order by name, address, type and invite
            // status.
            if (!attendee1.getName().equals(attendee2.getName()) ||
                !attendee1.getAddress().equals(attendee2.getAddress()) ||
                attendee1.getType() != attendee2.getType() ||
                attendee1.getStatus() != attendee2.getStatus()) {

              return false;
            }
          }

          List<RecurrenceId> exceptions1 = event1.getExceptions();
          List<RecurrenceId> exceptions2 = event2.getExceptions();

          // Lists that are the same reference, including both null, are treated as equal without
          // checking their elements.
          if (exceptions1 != exceptions2) {
            if (exceptions1.size() != exceptions2.size()) {
              return false;
            }
            for (int j = 0; j < exceptions1.size(); j++) {
              if(!exceptions1.get(j).equals(exceptions2.get(j))){
                return false;
              }
            }
          }
        }

        return true;
      }
    }

    return false;
  }

}

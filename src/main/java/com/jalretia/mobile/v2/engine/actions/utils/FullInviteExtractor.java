/*
 * Builds the calendar data sent to a device from an appointment and one of its invites, filling
 * each optional field from the invite or, where the invite lacks it, from a fallback such as the
 * mailbox account or a computed time. Recurrence rules, attendees and exception entries are handed
 * to the three injected extractors. Exception invites are converted by calling back into this
 * class with exception collection turned off, so nesting stops after one level. Callers either
 * pass an invite explicitly or, through the interface method, let the appointment's default invite
 * be used.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.mobile.ZEMobileUtils;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.AddAttendeeEventData;
import com.jalretia.mobile.v2.as.events.data.AddExceptionEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.mobile.v2.engine.calendar.ICalTz;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Appointment;
import org.openzal.zal.Folder;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.GlobalInviteStatus;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.Sensitivity;

public class FullInviteExtractor implements AppointmentExtractor
{

  private final RecurrenceExtractor mRecurrenceExtractor;
  private final AttendeeExtractor   mAttendeeExtractor;
  private final ExceptionExtractor  mExceptionExtractor;

  /**
   * Guice supplies the three helper extractors, which are only read afterwards.
   */
  @Inject
  public FullInviteExtractor( RecurrenceExtractor recurrenceExtractor,
                              AttendeeExtractor attendeeExtractor,
                              ExceptionExtractor exceptionExtractor
  )
  {
    mRecurrenceExtractor = recurrenceExtractor;
    mAttendeeExtractor = attendeeExtractor;
    mExceptionExtractor = exceptionExtractor;

  }

  /**
   * Full conversion: the result also lists the invite's exception instances and deleted
   * occurrences.
   */
  public CalendarEventData extractInfo( Appointment appointment, Invite invite )
      throws FrequencyTypeNotYetImplementedError
  {
    return extractInfo( appointment, invite, true );
  }

  /**
   * Used for each exception invite; passing false leaves its exception list empty, so the
   * recursion in the main method ends after one level.
   */
  public CalendarEventData extractInfoForSingleInvite( Appointment appointment, Invite invite )
      throws FrequencyTypeNotYetImplementedError
  {
    return extractInfo( appointment, invite, false );
  }


  /**
   * The getExceptions flag only decides whether the exceptions list is filled; every other field
   * is computed the same way in both cases.
   */
  private CalendarEventData extractInfo(Appointment appointment, Invite invite, boolean getExceptions)
          throws FrequencyTypeNotYetImplementedError
  {
    Account account = appointment.getMailbox().getAccount();
    boolean isAllDayEvent = invite.isAllDayEvent();
    ICalendarTimezone timezone = invite.getTimezone();

    Optional<Date> startTime;
    if (invite.hasStartTime())
    {
      startTime = new Optional<>( invite.getStartTimeDate() );
    }
    else
    {
        // Without a start time, the invite's last-modified UTC millis act as the start, so the
        // thirty-minute end fallback below always has a base.
        startTime = new Optional<>(new Date(invite.getUtcLastModify()));
    }

    Optional<Date> endTime;
    if (invite.hasEndDate())
    {
      // an event ending when it starts gets a one second duration
      if ( invite.hasStartTime() &&
        invite.getEndTimeDate().getTime() == startTime.getValue().getTime() )
      {
        // Example: start and end both at 1,000,000 ms give an end of 1,001,000 ms; this only
        // applies when the invite has a real start time, not the last-modified fallback.
        endTime = new Optional<>( new Date( invite.getEndTimeDate().getTime() + 1000L) );
      }
      else
      {
        endTime = new Optional<>( invite.getEndTimeDate() );
      }
    }
    else
    {
      // thirty minutes event
      endTime = new Optional<>( new Date( startTime.getValue().getTime() + (1000L * 60L * 30L) ) );
    }

    Optional<String> location = new Optional<>();
    String locationString = invite.getLocation();
    // A null or empty location leaves the optional empty.
    if (locationString != null && !locationString.isEmpty())
    {
      location = new Optional<>(locationString);
    }

    Optional<Integer> minuteReminder;
    if( invite.hasAlarm() )
    {
      minuteReminder = new Optional<>( invite.getAlarmMinutesBeforeStart() );
    }
    else
    {
      minuteReminder = new Optional<>();
    }

    Optional<String> organizerName;
    Optional<String> organizerEmail;

    // An organizer is only used when its address is non-empty; otherwise the account's display
    // name and account name are reported as organizer.
    if( invite.hasOrganizer() && !StringUtils.isEmpty(invite.getOrganizer().getAddress()))
    {
      Attendee organizer = invite.getOrganizer();
      organizerName = new Optional<>(organizer.getName());
      organizerEmail = new Optional<>(organizer.getAddress());
    }
    else
    {
      organizerName = new Optional<>(account.getDisplayName());
      organizerEmail = new Optional<>(account.getName());
    }

    Optional<String> subject = new Optional<>( invite.getSubject() );

    Optional<RecurrenceEventData> recurrenceData;
    if (invite.isRecurrence())
    {
      // The recurrence extractor returns the Optional itself, and may throw
      // FrequencyTypeNotYetImplementedError for unhandled frequencies.
      recurrenceData = mRecurrenceExtractor.getRecurrenceData(invite);
    }
    else
    {
      recurrenceData = new Optional<>();
    }

    Optional<String> uid = new Optional<>( invite.getUid() );

    Optional<FreeBusyStatus> busyStatus = new Optional<>( invite.getFreeBusy() );

    Optional<Sensitivity> sensitivity;
    if( invite.hasSensitivity() )
    {
      sensitivity = new Optional<>( invite.getSensitivity() );
    }
    else
    {
      sensitivity = new Optional<>();
    }

    // Meeting status is always present, falling back to NOT_A_MEETING when there are no other
    // attendees.
    Optional<CalendarMeetingStatus> meetingStatus = new Optional<>( parseMeetingStatus( account, invite ) );

    // Stays null rather than an empty list when the invite has no other attendees.
    List<AddAttendeeEventData> attendees = null;
    if( invite.hasOtherAttendees() )
    {
      attendees = new ArrayList<AddAttendeeEventData>();
      for( Attendee attendee : invite.getAttendees() )
      {
        attendees.add( mAttendeeExtractor.getAttendee( attendee ) );
      }
    }

    // Always non-null; it stays empty when getExceptions is false.
    List<AddExceptionEventData> exceptions = new ArrayList<AddExceptionEventData>();
    if( getExceptions )
    {
      // Each exception is keyed by the UTC start of the instance it replaces and carries that
      // invite's own converted data.
      for( Invite exception : invite.getRecurrencesInvitees( Invite.TYPE_EXCEPTION ) )
      {
        exceptions.add( mExceptionExtractor.getException( exception.getRecurId()
                .getExceptionStartTimeUtc(), extractInfoForSingleInvite( appointment, exception ) ) );
      }

      // Deleted occurrences become exception entries that have only a start time; the raw cast
      // treats the returned list as UTC millis.
      for( long start : (List<Long>) (List) invite.getStartTimeUtcOfDeletedInstances() )
      {
        exceptions.add( mExceptionExtractor.getException( start ) );
      }
    }

    Optional<String> bodyContent = new Optional<>();

    String body = ZEUtils.extractCalendarDataBody( invite.getDescription() );

    // The body is only set when the extracted calendar body is non-empty.
    if( !body.isEmpty() )
    {
      bodyContent = new Optional<>( body );
    }

    List<String> categories = invite.getTags();

    Optional<String> timezoneString = new Optional<>();
    // An invite without a timezone leaves the timezone string empty rather than defaulting one.
    if(timezone != null)
    {
      timezoneString = new Optional<>(new ICalTz(timezone).toActiveSync());
    }

    Optional<Boolean> isResponseRequested = new Optional<>();
    Optional<AttendeeInviteStatus> responseType = new Optional<>();
    // Response fields are filled whenever the account is not the organizer, including when the
    // invite has no organizer; a response counts as requested only for NEEDS_ACTION.
    if(!currentAccountIsOrganizer(account, invite))
    {
      AttendeeInviteStatus status = invite.getMyOwnInviteStatus();
      isResponseRequested = new Optional<>(status.equals(AttendeeInviteStatus.NEEDS_ACTION));
      responseType = new Optional<>(status);
    }

    Optional<String> globalObjId = new Optional<>(ZEMobileUtils.createGlobalObjId(invite));

    return new CalendarEventData( isAllDayEvent, timezoneString, startTime, endTime, location,
        minuteReminder, organizerName, organizerEmail, subject,
        recurrenceData, bodyContent, uid, busyStatus, sensitivity,
        meetingStatus, new Optional<>(), new Optional<>(),
        new Optional<>(), categories, attendees, exceptions, isResponseRequested, responseType, globalObjId );
  }

  /**
   * Checks run in order: no other attendees gives NOT_A_MEETING even if cancelled, then
   * cancellation, then organizer, then the account's own reply, where only DECLINED differs.
   */
  private CalendarMeetingStatus parseMeetingStatus( Account account, Invite invite )
  {
    if( invite.hasOtherAttendees() )
    {
      if (invite.getStatus().equals(GlobalInviteStatus.APPOINTMENT_CANCELLED))
      {
        return CalendarMeetingStatus.MEETING_CANCELLED;
      }
      if (currentAccountIsOrganizer(account, invite))
      {
        return CalendarMeetingStatus.IS_A_MEETING;
      }
      else
      {
        AttendeeInviteStatus status = invite.getMyOwnInviteStatus();
        if (status.equals(AttendeeInviteStatus.DECLINED))
        {
          return CalendarMeetingStatus.MEETING_RECEIVED_AND_CANCELLED;
        }
        else
        {
          return CalendarMeetingStatus.MEETING_RECEIVED;
        }
      }
    }

    return CalendarMeetingStatus.NOT_A_MEETING;
  }

  /**
   * Returns true at the first attendee whose address matches the account; false when there are no
   * other attendees or none match.
   */
  public boolean accountIsAttendee( Account account, Invite invite )
  {
    if( invite.hasOtherAttendees() )
    {
      for( Attendee attendee : invite.getAttendees() )
      {
        if ( account.addressMatchesAccount(attendee.getAddress()) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns false when the invite has no organizer.
   */
  private boolean currentAccountIsOrganizer(Account account, Invite invite)
  {
    if( invite.hasOrganizer() )
    {
      Attendee organizer  = invite.getOrganizer();

      return account.addressMatchesAccount( organizer.getAddress() );
    }

    return false;
  }

  @Override
  public CalendarEventData extractInfo( OperationContext operationContext, Folder folder, Appointment appointment )
          throws FrequencyTypeNotYetImplementedError
  {
    Invite invite = appointment.getDefaultInviteOrNull();
    if (invite == null)
    {
      // An appointment without a default invite cannot be converted and fails with an unchecked
      // exception that carries no message.
      throw new RuntimeException();
    }

    return extractInfo( appointment, invite, true );
  }
}

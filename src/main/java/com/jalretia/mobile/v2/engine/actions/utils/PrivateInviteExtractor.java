/*
 * Builds ActiveSync calendar data for an appointment and hides its details from accounts that may
 * not see them. If the invite is public or the caller's account is an attendee, every field is
 * copied from FullInviteExtractor. Otherwise a reduced event keeps only times, recurrence, uid,
 * sensitivity, time zone and global object id, and leaves the other fields empty. Exceptions are
 * added only at the top level: each modified instance goes through extractInfoForSingleInvite,
 * which calls extractInfo with includeExceptions false, so exceptions are never nested. Deleted
 * instances become exception entries that carry only their start time.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.mobile.ZEMobileUtils;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.AddAttendeeEventData;
import com.jalretia.mobile.v2.as.events.data.AddExceptionEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.mobile.v2.engine.calendar.ICalTz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.Appointment;
import org.openzal.zal.Folder;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.Sensitivity;

public class PrivateInviteExtractor implements AppointmentExtractor
{
  /**
   * Supplies both the attendee check used by hasPermission and the full, unrestricted event data.
   */
  @NotNull
  private final FullInviteExtractor mFullInviteExtractor;

  /**
   * Used only on the restricted path, and only for recurring invites.
   */
  @NotNull
  private final RecurrenceExtractor mRecurrenceExtractor;

  /**
   * Turns a modified or deleted instance into an AddExceptionEventData entry.
   */
  @NotNull
  private final ExceptionExtractor  mExceptionExtractor;

  @Inject
  public PrivateInviteExtractor(
    @NotNull FullInviteExtractor fullInviteExtractor,
    @NotNull RecurrenceExtractor recurrenceExtractor,
    @NotNull ExceptionExtractor exceptionExtractor
  )
  {
    mFullInviteExtractor = fullInviteExtractor;
    mRecurrenceExtractor = recurrenceExtractor;
    mExceptionExtractor = exceptionExtractor;
  }

  /**
   * Grants the full view when either test passes: the invite is public, or FullInviteExtractor
   * counts the account as an attendee. Every other account gets the reduced view built in
   * extractInfo.
   */
  private boolean hasPermission(@NotNull Account account, @NotNull Invite invite)
  {
    if(invite.isPublic())
    {
      return true;
    }

    if(mFullInviteExtractor.accountIsAttendee(account, invite))
    {
      return true;
    }

    return false;
  }

  /**
   * Public entry point for a given invite; it always gathers the exception list.
   */
  public CalendarEventData extractInfo(
      @NotNull OperationContext context,
      @NotNull Appointment appt,
      @NotNull Invite inv
  ) throws FrequencyTypeNotYetImplementedError
  {
    return extractInfo( context, appt, inv, true );
  }

  /**
   * Called once per modified instance from getExceptions. With permission it returns the full
   * single-invite data. Without permission it builds the reduced view with includeExceptions
   * false, so an exception never carries exceptions of its own.
   */
  private CalendarEventData extractInfoForSingleInvite(
    @NotNull OperationContext context,
    @NotNull Appointment appt,
    @NotNull Invite inv
  ) throws FrequencyTypeNotYetImplementedError
  {
    if(hasPermission( context.getAccount(), inv ))
    {
      return mFullInviteExtractor.extractInfoForSingleInvite( appt, inv );
    }

    return extractInfo( context, appt, inv, false );
  }

  /**
   * Both branches fill the same locals, and a single CalendarEventData is built from them at the
   * end. The exception list is computed separately after the branch, so it is added whatever the
   * permission outcome.
   */
  private CalendarEventData extractInfo(
    @NotNull OperationContext context,
    @NotNull Appointment appt,
    @NotNull Invite inv,
    boolean includeExceptions
  ) throws FrequencyTypeNotYetImplementedError
  {
    Optional<String> strTimeZone;
    Optional<Date> startTime;
    Optional<Date> endTime;
    Optional<String> location;
    Optional<Integer> minuteReminder;
    Optional<String> organizerName;
    Optional<String> organizerEmail;
    Optional<String> subject;
    Optional<RecurrenceEventData> recurrence;
    Optional<String> bodyContent;
    Optional<String> uid;
    Optional<FreeBusyStatus> busyStatus;
    Optional<Sensitivity> sensitivity;
    Optional<CalendarMeetingStatus> meetingStatus;
    Optional<Date> dateStamp;
    Optional<String> instanceType;
    Optional<String> instance;
    List<String> categories;
    List<AddAttendeeEventData> attendees;
    boolean allDayEvent;
    Optional<Boolean> isResponseRequested;
    Optional<AttendeeInviteStatus> responseType;
    Optional<String> globalObjectId;

    if(hasPermission( context.getAccount(), inv ))
    {
      // The exception list inside this event is not used; it is replaced by the list built below.
      CalendarEventData event = mFullInviteExtractor.extractInfoForSingleInvite( appt, inv );
      allDayEvent = event.isAllDayEvent();
      strTimeZone = event.getTimezone();
      startTime = event.getStartTime();
      endTime = event.getEndTime();
      location = event.getLocation();
      minuteReminder = event.getMinuteReminder();
      organizerName = event.getOrganizerName();
      organizerEmail = event.getOrganizerEmail();
      subject = event.getSubject();
      recurrence = event.getRecurrenceData();
      bodyContent = event.getBodyContent();
      uid = event.getUid();
      busyStatus = event.getBusyStatus();
      sensitivity = event.getSensitivity();
      meetingStatus = event.getMeetingStatus();
      dateStamp = event.getDateStamp();
      instance = event.getInstance();
      instanceType = event.getInstanceType();
      categories = event.getCategories();
      attendees = event.getAttendeeEvents();
      isResponseRequested = event.isResponseRequested();
      responseType = event.getResponseType();
      globalObjectId = event.getGlobalObjectId();
    }
    else
    {
      allDayEvent = inv.isAllDayEvent();
      ICalendarTimezone timezone = inv.getTimezone();

      // With no start time, the invite's last-modification time is used as the start.
      if(inv.hasStartTime())
      {
        startTime = new Optional<>( inv.getStartTimeDate() );
      }
      else
      {
        startTime = new Optional<>( new Date( inv.getUtcLastModify() ) );
      }

      if(inv.hasEndDate())
      {
        // The check on hasStartTime matters because without it startTime holds the last-modify
        // fallback, not a real start. Example: start and end both at 10:00:00.000 give an end of
        // 10:00:01.000.
        if(inv.hasStartTime() && (inv.getEndTimeDate().getTime() == startTime.getValue().getTime()))
        {
          endTime = new Optional<>( new Date( inv.getEndTimeDate().getTime()+1000 ) ); // end must follow start by at least one second
        }
        else
        {
          endTime = new Optional<>( inv.getEndTimeDate() );
        }
      }
      else
      {
        // With no end date the end is the start plus 1,800,000 ms; for example, a start at 09:00
        // gives an end at 09:30.
        endTime = new Optional<>( new Date( startTime.getValue().getTime() + (1000 * 60 * 30) ) );// 30 mins extra
      }

      // The restricted view leaves location, reminder, organizer and subject empty.
      location = new Optional<>();

      minuteReminder = new Optional<>( );

      organizerName = new Optional<>( );
      organizerEmail = new Optional<>( );

      subject = new Optional<>();

      // getRecurrenceData returns an empty Optional when the rule cannot be converted, so a
      // failure here gives no recurrence rather than an error.
      if (inv.isRecurrence()) {
        recurrence = mRecurrenceExtractor.getRecurrenceData( inv );
      } else {
        recurrence = new Optional<>();
      }


      // The uid and sensitivity are read straight from the invite; sensitivity stays empty when
      // the invite has none.
      uid = new Optional<>( inv.getUid() );

      busyStatus = new Optional<>();

      if (inv.hasSensitivity()){
        sensitivity = new Optional<>( inv.getSensitivity() );
      } else {
        sensitivity = new Optional<>();
      }

      meetingStatus = new Optional<>();

      dateStamp = new Optional<>();

      instance = new Optional<>();

      instanceType = new Optional<>();

      attendees = Collections.emptyList();

      bodyContent = new Optional<>();

      categories = Collections.emptyList();

      strTimeZone = new Optional<>();
      // With a null time zone the Optional stays empty; otherwise the zone is converted to
      // ActiveSync form through ICalTz.
      if(timezone != null)
      {
        ICalTz zcalTz = new ICalTz( timezone );
        strTimeZone = new Optional<>(zcalTz.toActiveSync());
      }

      isResponseRequested = new Optional<>(  );

      responseType = new Optional<>(  );

      // The global object id is derived from the invite by ZEMobileUtils, not copied from the full
      // extractor.
      globalObjectId = new Optional<>( ZEMobileUtils.createGlobalObjId( inv ) );
    }

    List<AddExceptionEventData> exception;
    // This is false only on the call from extractInfoForSingleInvite, which keeps exceptions one
    // level deep.
    if(includeExceptions)
    {
      exception = getExceptions( context, appt, inv );
    }
    else
    {
      exception = Collections.emptyList();
    }

    return new CalendarEventData(
      allDayEvent,
      strTimeZone,
      startTime,
      endTime,
      location,
      minuteReminder,
      organizerName,
      organizerEmail,
      subject,
      recurrence,
      bodyContent,
      uid,
      busyStatus,
      sensitivity,
      meetingStatus,
      dateStamp,
      instance,
      instanceType,
      categories,
      attendees,
      exception,
      isResponseRequested,
      responseType,
      globalObjectId
      );
  }

  /**
   * Modified instances are added first and deleted instances after them. Each modified instance
   * goes through the same permission check as the parent invite.
   */
  private List<AddExceptionEventData> getExceptions(
      @NotNull OperationContext context,
      @NotNull Appointment appt,
      @NotNull Invite inv ) throws FrequencyTypeNotYetImplementedError
  {
    ArrayList<AddExceptionEventData> result = new ArrayList<AddExceptionEventData>();

    List<Invite> modifiedInstances = inv.getRecurrencesInvitees(Invite.TYPE_EXCEPTION);
    for(Invite instance: modifiedInstances)
    {
      // The recurrence id gives the instance's original start in UTC, and that start keys the
      // exception entry.
      long startTim = instance.getRecurId().getExceptionStartTimeUtc();
      final CalendarEventData calendarEventData =
          this.extractInfoForSingleInvite( context, appt, instance );
      AddExceptionEventData exc = mExceptionExtractor.getException( startTim, calendarEventData );
      result.add( exc );
    }

    // Deleted instances have no invite of their own, so only their start time is passed on.
    for(long startTime : inv.getStartTimeUtcOfDeletedInstances())
    {
      AddExceptionEventData exc = mExceptionExtractor.getException( startTime );
      result.add( exc );
    }

    return result;
  }

  /**
   * Uses the appointment's default invite and always includes exceptions.
   */
  @Override
  public CalendarEventData extractInfo(
    OperationContext context,
    Folder folder,
    Appointment appt
  ) throws FrequencyTypeNotYetImplementedError
  {
    Invite inv = appt.getDefaultInviteOrNull();
    // An appointment without a default invite fails with a RuntimeException that has no message.
    if(inv == null)
    {
      throw new RuntimeException();
    }
    return extractInfo(context,appt,inv,true);
  }
}

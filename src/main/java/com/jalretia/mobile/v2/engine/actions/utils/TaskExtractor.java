/*
 * Turns a task's default invite into a TaskEventData, wrapping each field in Optional so that
 * missing values stay distinct from present ones. Paired dates (UTC and local start, UTC and local
 * due) are filled or left empty together, and sensitivity falls back to a value derived from
 * attendees. Recurrence is delegated to the injected RecurrenceExtractor, and categories come from
 * the task's tags.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.mobile.v2.as.events.data.TaskEventData;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.openzal.zal.Task;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;

public class TaskExtractor
{
  private final RecurrenceExtractor mRecurrenceExtractor;

  @Inject
  public TaskExtractor(
      final RecurrenceExtractor recurrenceExtractor
  )
  {
    mRecurrenceExtractor = recurrenceExtractor;
  }

  public TaskEventData extractInfo(final Task task) throws FrequencyTypeNotYetImplementedError
  {
    final Invite invite = task.getDefaultInviteOrNull();

    // A task without a default invite cannot be mapped, so it fails with an unchecked exception
    // rather than producing partial data.
    if (invite == null) {
      throw new RuntimeException();
    }

    // subject
    final Optional<String> subject = new Optional<>(invite.getSubject());

    // body - required
    // TODO: eas2 parse body type
    final Optional<String> body =
        new Optional<>(ZEUtils.extractCalendarDataBody(invite.getDescription()));

    // bodySize - required
    final Optional<Integer> bodySize;
    // The size is the character count of the extracted body, e.g. a body of "Buy milk" gives 8; an
    // absent body leaves the size absent too.
    if (body.hasValue()) {
      bodySize = new Optional<>(body.getValue().length());
    } else {
      bodySize = new Optional<>();
    }

    // utcStartDate - OPTIONAL
    // startDate - OPTIONAL
    final Optional<Date> utcStartDate;
    final Optional<Date> startDate;
    // Both start values depend on the same flag, so a client never gets a UTC start without a
    // local one or the reverse.
    if (invite.hasStartTime()) {
      utcStartDate = new Optional<>(new Date(invite.getUtcStartTime()));
      startDate = new Optional<>(invite.getStartTimeDate());
    } else {
      utcStartDate = new Optional<>();
      startDate = new Optional<>();
    }

    // completedDate - OPTIONAL
    final Optional<Date> completedDate = invite.isCompleted()
        ? new Optional<Date>(new Date(invite.getUtcDateCompleted()))
        : new Optional<Date>();

    // utcDueDate - OPTIONAL
    // dueDate - OPTIONAL
    final Optional<Date> utcDueDate;
    final Optional<Date> dueDate;
    // Due dates are taken from the invite's effective end, and are again filled or emptied as a
    // pair.
    if (invite.hasEffectiveEndDate()) {
      utcDueDate = new Optional<>(new Date(invite.getUtcEffectiveEndDate()));
      dueDate = new Optional<>(new Date(invite.getEffectiveEndTime()));
    } else {
      utcDueDate = new Optional<>();
      dueDate = new Optional<>();
    }

    // complete
    final boolean isCompleted = invite.isCompleted();

    // reminderSet
    // reminderTime - OPTIONAL
    final boolean reminderSet;
    final Optional<Date> reminderTime;
    // The flag and the time move together: with an alarm the time is its absolute UTC instant, and
    // without one the flag is false and the time is empty.
    if (invite.hasAlarm()) {
      reminderSet = true;
      reminderTime = new Optional<>(new Date(invite.getUTCAlarmAbsoluteTime()));
    } else {
      reminderSet = false;
      reminderTime = new Optional<>();
    }

    // sensitivity - OPTIONAL
    final Optional<Sensitivity> sensitivity;
    // An explicit sensitivity wins; otherwise an invite shared with other attendees is reported as
    // PUBLIC and one without them as PERSONAL.
    if (invite.hasSensitivity()) {
      sensitivity = new Optional<>(invite.getSensitivity());
    } else {
      if (invite.hasOtherAttendees()) {
        sensitivity = new Optional<>(Sensitivity.PUBLIC);
      } else {
        sensitivity = new Optional<>(Sensitivity.PERSONAL);
      }
    }

    // importance - OPTIONAL
    final Optional<Priority> importance = new Optional<>(invite.getPriority());

    // recurrenceEventData - OPTIONAL
    final Optional<RecurrenceEventData> recurrenceData;
    // Only recurrent invites reach the extractor, and its FrequencyTypeNotYetImplementedError
    // propagates to the caller.
    if (invite.isRecurrent()) {
      recurrenceData = mRecurrenceExtractor.getRecurrenceData(invite);
    } else {
      recurrenceData = new Optional<>();
    }

    // If empty, send an empty list
    List<String> categories = Arrays.asList(task.getTags());

    // Arguments follow the constructor's order; several are Optional<Date>, so swapping two would
    // still compile and silently misplace dates.
    return new TaskEventData(
        body,
        bodySize,
        categories,
        isCompleted,
        completedDate,
        dueDate,
        importance,
        recurrenceData,
        reminderSet,
        reminderTime,
        sensitivity,
        startDate,
        subject,
        utcDueDate,
        utcStartDate
    );
  }
}

/*
 * Writes an event's recurrence rule as one element in the calendar code page, or writes nothing
 * when the event has no recurrence data. The element is opened with writeTagWithContent(int) and
 * closed with writeEndTag. Each child in between is written whole, either directly or by a
 * delegated encoder, in a fixed order: type, calendar type, day of month, day of week, first day
 * of week, week of month, month of year, leap month, occurrences, interval and until. As a Guice
 * singleton, it holds no state except its final encoder fields.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;

@Singleton
public class CalendarRecurrenceEncoder
{
  private static final int TAG_RECURRENCE = 0x0400 + 27;
  private static final int TAG_RECURRENCE_UNTIL = 0x0400 + 29;
  private static final int TAG_RECURRENCE_OCCURRENCES = 0x0400 + 30;
  private static final int TAG_RECURRENCE_INTERVAL = 0x0400 + 31;
  private static final int TAG_DAY_OF_MONTH = 0x0400 + 33;

  private final AppointmentCalendarTypeEncoder                  mAppointmentCalendarTypeEncoder;
  private final RecurrenceTypeEncoder                           mRecurrenceTypeEncoder;
  private final CalendarMonthOfYearEncoder                      mCalendarMonthOfYearEncoder;
  private final CalendarDayOfWeekEncoder                        mCalendarDayOfWeekEncoder;
  private final WeekOfMonthEncoder                              mWeekOfMonthEncoder;
  private final IsLeapMonthEncoder                              mIsLeapMonthEncoder;
  private final FirstDayOfWeekEncoder                           mFirstDayOfWeekEncoder;

  /**
   * The constructor asks for the calendar variants of the recurrence-type and week-of-month
   * encoders, so the base-typed fields write the calendar tags.
   */
  @Inject
  public CalendarRecurrenceEncoder(
      AppointmentCalendarTypeEncoder appointmentCalendarTypeEncoder,
      CalendarRecurrenceTypeEncoder recurrenceTypeEncoder,
      CalendarMonthOfYearEncoder calendarMonthOfYearEncoder,
      CalendarDayOfWeekEncoder calendarDayOfWeekEncoder,
      WeekOfMonthCalendarEncoder weekOfMonthCalendarEncoder,
      IsLeapMonthEncoder isLeapMonthEncoder,
      FirstDayOfWeekEncoder firstDayOfWeekEncoder
  )
  {
    mAppointmentCalendarTypeEncoder = appointmentCalendarTypeEncoder;
    mRecurrenceTypeEncoder = recurrenceTypeEncoder;
    mCalendarMonthOfYearEncoder = calendarMonthOfYearEncoder;
    mCalendarDayOfWeekEncoder = calendarDayOfWeekEncoder;
    mWeekOfMonthEncoder = weekOfMonthCalendarEncoder;
    mIsLeapMonthEncoder = isLeapMonthEncoder;
    mFirstDayOfWeekEncoder = firstDayOfWeekEncoder;
  }

  public void encode(AsWriter asWriter, CalendarEventData calendarEventData) throws IOException
  {
    if (calendarEventData.getRecurrenceData().hasValue())
    {
      // 0x0400 + 27 is 0x041B, so the writer switches to page 4 if needed and emits token 0x5B
      // with the content flag; this element stays open for the children until writeEndTag.
      asWriter.writeTagWithContent(TAG_RECURRENCE);
      RecurrenceEventData recurrenceEventData = calendarEventData.getRecurrenceData().getValue();

      mRecurrenceTypeEncoder.encode(asWriter, recurrenceEventData.getType());

      if (recurrenceEventData.hasCalendarType())
      {
        mAppointmentCalendarTypeEncoder.encode(asWriter, recurrenceEventData.getCalendarType());
      }

      if (recurrenceEventData.hasDayOfMonth())
      {
        asWriter.writeTagWithContent(TAG_DAY_OF_MONTH, recurrenceEventData.getDayOfMonth());
      }

      if (recurrenceEventData.hasDayOfWeek())
      {
        mCalendarDayOfWeekEncoder.encode(asWriter, recurrenceEventData.getDayOfWeek());
      }

      // First day of week and leap month are always passed on; whether anything is written is up
      // to those encoders.
      mFirstDayOfWeekEncoder.encode(asWriter, recurrenceEventData.getFirstDayOfWeek());

      if (recurrenceEventData.hasWeekOfMonth())
      {
        mWeekOfMonthEncoder.encode(asWriter, recurrenceEventData.getWeekOfMonth());
      }

      if (recurrenceEventData.hasMonthOfYear())
      {
        mCalendarMonthOfYearEncoder.encode(asWriter, recurrenceEventData.getMonthOfYear());
      }

      mIsLeapMonthEncoder.encode(asWriter,recurrenceEventData.isLeapMonth());

      if (recurrenceEventData.hasOccurrences())
      {
        asWriter.writeTagWithContent(TAG_RECURRENCE_OCCURRENCES, recurrenceEventData.getOccurrences());
      }

      if (recurrenceEventData.hasInterval())
      {
        asWriter.writeTagWithContent(TAG_RECURRENCE_INTERVAL, recurrenceEventData.getInterval());
      }

      if (recurrenceEventData.hasUntilDate())
      {
        // The until date is rendered as UTC text by UTCDateFormatter and sent as an inline string.
        asWriter.writeTagWithContent(TAG_RECURRENCE_UNTIL, new UTCDateFormatter(recurrenceEventData.getUntilDate().getTime(), true).formatUTCDate());
      }

      // Closes the recurrence element; it must come after every child, since each child closes
      // only itself.
      asWriter.writeEndTag();
    }
  }
}

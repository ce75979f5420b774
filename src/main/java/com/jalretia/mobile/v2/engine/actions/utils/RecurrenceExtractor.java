/*
 * Converts an invite's recurrence rule into ActiveSync RecurrenceEventData. A switch on the rule's
 * frequency picks the recurrence type and fills the weekday list, day of month, week of month and
 * month of year. Interval, count and until are then copied only when the rule sets them. The
 * recurrence start is the invite start seen in the invite's own time zone. Any Exception raised
 * inside, including the RuntimeException for an unsupported monthly rule, turns into an empty
 * Optional.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.lib.Error.FrequencyTypeNotYetImplementedError;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.mobile.v2.as.events.types.CalendarType;
import com.jalretia.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.mobile.v2.as.events.types.RecurrenceRegenerate;
import com.jalretia.mobile.v2.as.events.types.RecurrenceType;
import com.jalretia.mobile.v2.engine.calendar.RecurrenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.RecurrenceRule;

public class RecurrenceExtractor
{
  /**
   * Passed as the first day of the week in every result.
   */
  private static final int FIRST_DAY_OF_WEEK = 0;

  @NotNull
  public Optional<RecurrenceEventData> getRecurrenceData(
      @NotNull Invite invite
  ) throws FrequencyTypeNotYetImplementedError
  {
    try
    {
      RecurrenceType recurrenceType;
      RecurrenceRule zimbraRecurrenceRule = invite.getRecurrenceRule();

      // This calendar uses the invite's own time zone, so the day of month and month derived from
      // it follow the invite's zone.
      Calendar startTimeDate = new GregorianCalendar( invite.getTimezone().getTimeZone() );
      startTimeDate.setTimeInMillis( invite.getUtcStartTime() );

      List<DayOfWeek> dayOfWeekList = new ArrayList<DayOfWeek>();
      Optional<Integer>      dayOfMonth    = new Optional<Integer>();
      Optional<WeekOfMonth>  weekOfMonth   = new Optional<WeekOfMonth>();
      Optional<MonthOfYear>  monthOfYear   = new Optional<MonthOfYear>();

      switch ( zimbraRecurrenceRule.getFrequency() ) {
        // Each calendar day from the rule maps to a DayOfWeek through fromInt.
        case DAILY: // recurrenceType is always DAILY
        {
          recurrenceType = RecurrenceType.DAILY;

          for(Integer day : zimbraRecurrenceRule.getByCalendarDayList())
          {
            dayOfWeekList.add( DayOfWeek.fromInt( day ) );
          }

        }
        break;
        case WEEKLY: // recurrenceType is always WEEKLY
        {
          recurrenceType = RecurrenceType.WEEKLY;
          // The weekly day list uses the overload that takes the invite's start and time zone, so
          // the days are resolved relative to that start and zone.
          for(Integer day : zimbraRecurrenceRule.getByCalendarDayList( invite.getStartTimeDate().getTime(), invite.getTimezone().getTimeZone() ))
          {
            dayOfWeekList.add( DayOfWeek.fromInt( day ) );
          }
        }
        break;
        case MONTHLY: {
          List<Integer> dayOfMonthList = zimbraRecurrenceRule.getByMonthDayList();
          // Only the first BYMONTHDAY value is kept; for example, [15, 28] gives 15.
          if (dayOfMonthList != null && ! dayOfMonthList.isEmpty()) {
            recurrenceType = RecurrenceType.MONTHLY;
            dayOfMonth = new Optional<Integer>(dayOfMonthList.get(0));
          }
          else
          {
            List<Integer> dayOfWeekZimbra = zimbraRecurrenceRule.getByCalendarDayList();
            // With neither month days nor weekdays, the day of month comes from the start in the
            // invite's zone; a start on the 7th gives 7.
            if (dayOfWeekZimbra.isEmpty()) {
              recurrenceType = RecurrenceType.MONTHLY;
              dayOfMonth = new Optional<Integer>( startTimeDate.get( Calendar.DAY_OF_MONTH ) );
            } else {
              // The nth-day form pairs the weekdays with a week position. The first BYSETPOS value
              // takes precedence over the rule's week of month.
              recurrenceType = RecurrenceType.MONTHLY_NTH_DAY;
              for(Integer day : zimbraRecurrenceRule.getByCalendarDayList())
              {
                dayOfWeekList.add( DayOfWeek.fromInt( day ) );
              }

              if (!zimbraRecurrenceRule.getBySetPosList().isEmpty() ) {
                weekOfMonth = new Optional<WeekOfMonth>( WeekOfMonth.fromZimbra( zimbraRecurrenceRule.getBySetPosList().get( 0 ) ) );
              }
              else if (zimbraRecurrenceRule.getByWeekOfMonth() == 0) {
                // A weekday rule with week of month 0 and interval 1 is reported as WEEKLY with
                // the same weekday list. Any other interval throws, and the catch at the end turns
                // that into an empty result.
                if (zimbraRecurrenceRule.getInterval() == 1) {
                  recurrenceType = RecurrenceType.WEEKLY;
                } else {
                  throw new RuntimeException( "Unsupported recurrence type: monthly recurrences cannot recur more than once every month" );
                }
              }
              else
                weekOfMonth = new Optional<WeekOfMonth>( WeekOfMonth.fromZimbra( zimbraRecurrenceRule.getByWeekOfMonth() ) );
            }
          }
        }
        break;
        case YEARLY: {
          List<Integer> byMonthDayList = zimbraRecurrenceRule.getByMonthDayList();
          if (byMonthDayList != null && ! byMonthDayList.isEmpty())
          {
            recurrenceType = RecurrenceType.YEARLY;
            dayOfMonth = new Optional<Integer>(byMonthDayList.get(0));
          }
          else if (RecurrenceUtils.isUsingDayOfMonth( zimbraRecurrenceRule ))
          {
            // The day of month is taken from the start in the invite's zone, as in the monthly
            // fallback.
            recurrenceType = RecurrenceType.YEARLY;
            dayOfMonth = new Optional<Integer>( startTimeDate.get( Calendar.DAY_OF_MONTH ) );
          }
          else
          {
            recurrenceType = RecurrenceType.YEARLY_NTH_DAY;
            for(Integer day : zimbraRecurrenceRule.getByCalendarDayList())
            {
              dayOfWeekList.add( DayOfWeek.fromInt( day ) );
            }

            // This is the reverse of the monthly order: the week of month is used only when
            // BYSETPOS is empty.
            if (zimbraRecurrenceRule.getBySetPosList().isEmpty())
              weekOfMonth = new Optional<WeekOfMonth>( WeekOfMonth.fromZimbra( zimbraRecurrenceRule.getByWeekOfMonth() ) );
            else
              weekOfMonth = new Optional<WeekOfMonth>( WeekOfMonth.fromZimbra( zimbraRecurrenceRule.getBySetPosList().get( 0 ) ) );

          }

          List<Integer> byMonthList = zimbraRecurrenceRule.getByMonthList();

          if (byMonthList != null && !byMonthList.isEmpty())
          {
            // For example, BYMONTH 3 gives fromInt(2).
            monthOfYear = new Optional<MonthOfYear>( MonthOfYear.fromInt( byMonthList.get( 0 ) - 1 ) ); // Zimbra months are 1-based, we need 0-based
          }
          else
          {
            // Calendar.MONTH is already 0-based, so no adjustment is needed.
            monthOfYear = new Optional<MonthOfYear>( MonthOfYear.fromInt( startTimeDate.get( Calendar.MONTH ) ) );
          }
        }
        break;
        default:
        {
          throw new FrequencyTypeNotYetImplementedError( zimbraRecurrenceRule.getFrequency() );
        }
      }

      Optional<Integer> interval;
      // Only positive values are kept; zero or a negative interval or count leaves the Optional
      // empty.
      if (zimbraRecurrenceRule.getInterval() > 0)
      {
        interval = new Optional<Integer>( zimbraRecurrenceRule.getInterval() );
      }
      else
      {
        interval = new Optional<Integer>();
      }

      Optional<Integer> occurrences;
      if (zimbraRecurrenceRule.getCount() > 0)
      {
        occurrences = new Optional<Integer>(zimbraRecurrenceRule.getCount());
      }
      else
      {
        occurrences = new Optional<Integer>();
      }

      Optional<Date> until;

      if ( zimbraRecurrenceRule.hasUntil() )
      {
        until = new Optional<Date>( new Date( zimbraRecurrenceRule.getUntilUtc() ) );
      }
      else
      {
        until = new Optional<Date>();
      }

      // These four values are fixed: dead occurrences and regenerate stay empty, the calendar is
      // Gregorian, and leap month is false.
      Optional<Integer> deadOccur = new Optional<Integer>(  );

      Optional<RecurrenceRegenerate> regenerate = new Optional<RecurrenceRegenerate>(  );

      Optional<CalendarType> calendarType = new Optional<CalendarType>( CalendarType.Gregorian );

      Optional<Boolean> isLeapMonth = new Optional<Boolean>( false );

      return new Optional<RecurrenceEventData>(new RecurrenceEventData(
          recurrenceType,
          new Optional<Date>(startTimeDate.getTime()),
          until,
          occurrences,
          interval,
          dayOfWeekList,
          dayOfMonth,
          weekOfMonth,
          monthOfYear,
          regenerate,
          deadOccur,
          calendarType,
          isLeapMonth,
          FIRST_DAY_OF_WEEK));
    } catch(Exception exception)
    {
      // Any failure, including a missing time zone or rule, gives no recurrence instead of
      // propagating.
      return new Optional<RecurrenceEventData>();
    }
  }

}

/*
 * Turns the children of a recurrence element into a CalendarRecurrence. parse loops over tags
 * until the end token, reads plain integers directly, hands enum-valued tags to the six injected
 * sub-parsers and converts the until date with a UTC date format held by the instance. Every value
 * starts unset and is overwritten by each matching tag, so a repeated tag keeps its last value.
 * Unknown tags and empty elements are ignored, and each scalar is wrapped in an Optional, holding
 * null when its tag never appeared, except the leap-month flag, which defaults to false.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.types.CalendarType;
import com.jalretia.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.exceptions.InvalidRecurrenceDayOfWeek;
import com.jalretia.mobile.v2.as.exceptions.InvalidRecurrenceLeapMonthValue;
import com.jalretia.mobile.v2.as.exceptions.InvalidRecurrenceMonthOfYear;
import com.jalretia.mobile.v2.as.exceptions.InvalidRecurrenceType;
import com.jalretia.mobile.v2.as.exceptions.InvalidRecurrenceWeekOfMonthValue;
import com.jalretia.mobile.v2.as.exceptions.InvalidSyncRecurrenceType;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.engine.actions.utils.WeekOfMonth;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.openzal.zal.Utils;

public class CalendarRecurrenceParser
{
  private final RecurrenceTypeParser mRecurrenceTypeParser;
  private final DayOfWeekParser mDayOfWeekParser;
  private final MonthOfYearParser mMonthOfYearParser;
  private final WeekOfMonthParser mWeekOfMonthParser;
  private final FirstDayOfWeekParser mFirstDayOfWeekParser;
  private final CalendarTypeParser mCalendarTypeParser;

  /**
   * Tag codes compared with the values returned by parser.next(); they must match the codes the
   * ASWbxmlParser reports for the recurrence elements.
   */
  public final static int RECURRENCE = 1051;
  public final static int RECURRENCE_TYPE = 1052;
  public final static int RECURRENCE_UNTIL = 1053;
  public final static int RECURRENCE_OCCURENCES = 1054;
  public final static int RECURRENCE_INTERVAL = 1055;
  public final static int RECURRENCE_DAYOFWEEK = 1056;
  public final static int RECURRENCE_DAYOFMONTH = 1057;
  public final static int RECURRENCE_WEEKOFMONTH = 1058;
  public final static int RECURRENCE_MONTHOFYEAR = 1059;
  public final static int CALENDAR_TYPE = 1079;
  public final static int IS_LEAP_MONTH = 1080;
  public final static int FIRSTDAYOFWEEK = 1081;

  private static int MAX_INTERVAL = 999;

  /**
   * Guice supplies the sub-parsers here, while CalendarExceptionParser constructs them by hand, so
   * a new dependency has to be added in both places.
   */
  @Inject
  public CalendarRecurrenceParser(
      RecurrenceTypeParser recurrenceTypeParser,
      DayOfWeekParser dayOfWeekParser,
      MonthOfYearParser monthOfYearParser,
      WeekOfMonthParser weekOfMonthParser,
      FirstDayOfWeekParser firstDayOfWeekParser,
      CalendarTypeParser calendarTypeParser
  )
  {
    mRecurrenceTypeParser = recurrenceTypeParser;
    mDayOfWeekParser = dayOfWeekParser;
    mMonthOfYearParser = monthOfYearParser;
    mWeekOfMonthParser = weekOfMonthParser;
    mFirstDayOfWeekParser = firstDayOfWeekParser;
    mCalendarTypeParser = calendarTypeParser;
    // The pattern expects eight date digits, a literal T, six time digits and a literal Z; setting
    // UTC makes those fields be read as UTC rather than in the default zone.
    mDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Shared by all parse calls on this instance; SimpleDateFormat keeps mutable state, so
   * concurrent calls need outside locking.
   */
  private final DateFormat mDateFormat;

  public CalendarRecurrence parse(
      ASWbxmlParser parser
  ) throws IOException
  {
    CalendarRecurrence.CalendarRecurrenceType type = null;
    Integer occurrenceNumber = null;
    Integer interval = null;
    Date untilDate = null;
    // Starts as an empty list, so a rule with no day-of-week tag yields an empty list rather than
    // null.
    List<DayOfWeek>  dayOfWeek = new ArrayList<>();
    DayOfWeek firstDayOfWeek = null;
    MonthOfYear monthOfYear = null;
    WeekOfMonth weekOfMonth = null;
    Integer dayOfMonth = null;
    // A primitive with a default of false, so the leap-month value passed on is never null even
    // when the tag is missing.
    boolean isLeapMonth = false;
    CalendarType calendarType = null;

    while ( parser.hasNext() )
    {
      int tag = parser.next();

      // 1 is the end-of-element token
      if ( tag == 1 )
      {
        break;
      }

      // Tags without content are skipped entirely, so an empty element leaves its field at its
      // default.
      if ( parser.hasContent() )
      {
        // Tags not listed here fall through the switch and are ignored without their value being
        // read.
        switch ( tag )
        {
          case RECURRENCE_OCCURENCES:
          {
            occurrenceNumber = parser.readInt();
            break;
          }

          case RECURRENCE_TYPE:
          {
            type = mRecurrenceTypeParser.parse( parser );
            break;
          }

          case RECURRENCE_INTERVAL:
            interval = parser.readInt();
            break;

          case RECURRENCE_UNTIL:
            // A malformed until date is logged at warn level and left null, so the rule is still
            // built instead of the whole parse failing.
            try
            {
              untilDate = mDateFormat.parse( parser.readString() );
            }
            catch ( ParseException e )
            {
              ZELog.mobile.warn(Utils.exceptionToString( e ));
              untilDate = null;
            }
            break;

          case RECURRENCE_DAYOFWEEK:
            // Replaces any earlier list rather than appending to it, so only the last day-of-week
            // tag counts.
            dayOfWeek = mDayOfWeekParser.parse( parser );
            break;

          case RECURRENCE_DAYOFMONTH:
            dayOfMonth = parser.readInt();
            break;

          case RECURRENCE_WEEKOFMONTH:
            weekOfMonth = mWeekOfMonthParser.parse( parser );
            break;

          case RECURRENCE_MONTHOFYEAR:
            monthOfYear = mMonthOfYearParser.parse( parser );
            break;

          case CALENDAR_TYPE:
            calendarType = mCalendarTypeParser.parse( parser );
            break;

          case IS_LEAP_MONTH:
            // Only the integer 1 sets true; 0 or any other value gives false.
            isLeapMonth = parser.hasContent() && parser.readInt() == 1;
            break;

          case FIRSTDAYOFWEEK:
            firstDayOfWeek = mFirstDayOfWeekParser.parse( parser );
            break;
        }
      }
    }

    // dayOfWeek goes in unwrapped, while every other local, null or not, is wrapped in a new
    // Optional.
    return new CalendarRecurrence(
        new Optional<CalendarRecurrence.CalendarRecurrenceType>(type),
        new Optional<Integer>( occurrenceNumber ),
        new Optional<Integer>( interval ),
        new Optional<Date>( untilDate ),
        dayOfWeek,
        new Optional<DayOfWeek>( firstDayOfWeek ),
        new Optional<MonthOfYear>( monthOfYear ),
        new Optional<WeekOfMonth>( weekOfMonth ),
        new Optional<Integer>( dayOfMonth ),
        new Optional<Boolean>( isLeapMonth ),
        new Optional<CalendarType>( calendarType )
    );
  }

  private void checkContents(
      Integer type,
      Integer occurrenceNumber,
      Integer interval,
      String untilDate,
      Integer dayOfWeek,
      Integer firstDayOfWeek,
      Integer monthOfYear,
      Integer weekOfMonth,
      Integer dayOfMonth,
      Integer isLeapMonth,
      Integer calendarType
  )
  {
    if ( type != null && (type < 0 || type > 6) )
    {
      throw new InvalidSyncRecurrenceType();
    }

    if (occurrenceNumber != null && untilDate != null)
    {
      throw new CommandParsingFailed();
    }

    if (interval != null && interval > MAX_INTERVAL)
    {
      throw new CommandParsingFailed();
    }

    if (type != null && type != 3 && type != 6 && weekOfMonth != null)
    {
      throw new InvalidRecurrenceType();
    }

    if (weekOfMonth != null && (weekOfMonth < 1 || weekOfMonth > 5))
    {
      throw new InvalidRecurrenceWeekOfMonthValue();
    }

    if (weekOfMonth != null && (weekOfMonth < 1 || weekOfMonth > 5))
    {
      throw new InvalidRecurrenceWeekOfMonthValue();
    }

    if (dayOfWeek != null && (dayOfWeek < 1 || dayOfWeek > 0x7F))
    {
      throw new InvalidRecurrenceDayOfWeek();
    }

    if (type != null && (type == 1 || type == 2 || type == 3 || type == 0) && monthOfYear != null)
    {
      throw new InvalidRecurrenceType();
    }

    if (monthOfYear != null && (monthOfYear < 1 || monthOfYear > 12))
    {
      throw new InvalidRecurrenceMonthOfYear();
    }

    if (type != null && (type == 1 || type == 3 || type == 6 || type == 0) && dayOfMonth != null)
    {
      throw new InvalidRecurrenceType();
    }

    if (dayOfMonth != null && (dayOfMonth < 1 || dayOfMonth > 31))
    {
      throw new InvalidRecurrenceMonthOfYear();
    }

    if (isLeapMonth != null && (isLeapMonth < 0 || isLeapMonth > 1))
    {
      throw new InvalidRecurrenceLeapMonthValue();
    }

    if (calendarType != null && (calendarType < 0 || calendarType > 23))
    {
      throw new InvalidRecurrenceLeapMonthValue();
    }

    if (firstDayOfWeek != null && (firstDayOfWeek < 0 || firstDayOfWeek > 6))
    {
      throw new InvalidRecurrenceLeapMonthValue();
    }
  }
}

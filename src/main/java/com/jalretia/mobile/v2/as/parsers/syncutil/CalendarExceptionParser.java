/*
 * Reads calendar recurrence exceptions from the tag stream of an ASWbxmlParser into
 * CalendarException values. parseMany walks a list element and hands each EXCEPTION child to
 * parse, which reads until the matching end token. parse handles the deleted flag and start time
 * itself and passes every other child tag to a CalendarDataParser that fills one shared
 * CalendarCommandData. The start time string is converted with a UTC date format held by the
 * instance.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class CalendarExceptionParser
{
  public static final int EXCEPTION = 1043;
  public static final int EXCEPTION_DELETED = 1045;
  public static final int EXCEPTION_START_TIME = 1046;

  /**
   * Reused by every parse call on this instance; SimpleDateFormat keeps mutable state, so one
   * parser should not serve concurrent calls without outside locking.
   */
  private final DateFormat mDateFormat;

  public CalendarExceptionParser()
  {
    mDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public CalendarException parse(
      ASWbxmlParser parser
  ) throws IOException
  {
    String startTimeStr = null;
    Optional<Boolean> deleteException = new Optional<>();
    CalendarCommandData data = new CalendarCommandData();
    // Built fresh per call, so no recurrence or category parser state carries over from one
    // exception to the next.
    CalendarDataParser parseData = new CalendarDataParser(
        new CalendarRecurrenceParser(
            new RecurrenceTypeParser(),
            new DayOfWeekParser(),
            new MonthOfYearParser(),
            new WeekOfMonthParser(),
            new FirstDayOfWeekParser(),
            new CalendarTypeParser()
        ),
        new CategoriesParser()
    );

    while ( parser.hasNext() )
    {
      int tag = parser.next();
      // 1 is the end-of-element token
      if ( tag == 1 )
      {
        break;
      }

      if ( parser.hasContent() )
      {
        switch ( tag )
        {
          case EXCEPTION_DELETED:
            int value = parser.readInt();
            // Only the value 1 means deleted; any other integer gives false, and an absent tag
            // leaves the Optional built with no value.
            deleteException = new Optional<>( value == 1 );
            break;

          case EXCEPTION_START_TIME:
            startTimeStr = parser.readString();
            break;

          default:
          {
            parseData.parse( parser, tag, data );
            break;
          }
        }
      }
    }

    Optional<Date> startTime;
    // The string must be eight date digits, a literal T, six time digits and a literal Z, read as
    // UTC; an unparseable string gives an Optional with no value instead of an error.
    try
    {
      startTime = startTimeStr == null
          ? new Optional<Date>()
          : new Optional<Date>( mDateFormat.parse( startTimeStr ) );
    }
    catch ( ParseException e )
    {
      startTime = new Optional<>();
    }

    // The data Optional always holds the CalendarCommandData object, even when no data tag
    // appeared.
    return new CalendarException(
        new Optional<>( data ),
        startTime,
        deleteException
    );
  }

  public List<CalendarException> parseMany(
      ASWbxmlParser parser
  ) throws IOException
  {
    List<CalendarException> exceptions = new LinkedList<>();

    while ( parser.hasNext() )
    {
      int nextTag = parser.next();
      if ( nextTag == 1 )
      {
        break;
      }

      // Other tags are stepped over without parsing, so the list holds the exceptions in document
      // order.
      if ( nextTag == EXCEPTION )
      {
        CalendarException exception = parse( parser );
        exceptions.add( exception );
      }
    }
    return exceptions;
  }
}

/*
 * Static helpers built on one fixed date pattern and on calendar months. They format dates, check
 * strict parses, step back a month, compare months and compute a month's bounds. Calendars are
 * GregorianCalendars in the default time zone, except in toString, which formats in the calendar's
 * own zone.
 */
package com.jalretia.utils;

import com.jalretia.lib.ZxPair;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

/**
 * Date helpers shared by the reports and the command line.
 */
public class DateUtils
{
  private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

  /**
   * The program's date format, "dd/MM/yyyy HH:mm:ss". A new instance every call, since a
   * DateFormat must not be shared between threads.
   */
  public static DateFormat createDateFormat()
  {
    return new SimpleDateFormat(DATE_FORMAT);
  }

  /**
   * True when the whole text is a date in the given format.
   */
  public static boolean canParse(@NotNull DateFormat dateFormat, @NotNull String text)
  {
    ParsePosition position = new ParsePosition(0);
    Date date = dateFormat.parse(text, position);
    // Parsing with a ParsePosition returns instead of throwing, so the whole text must also have
    // been consumed. "01/02/2020 10:00:00x" parses, but its index stops short of the length, so it
    // is refused.
    return date != null && position.getErrorIndex() < 0 && position.getIndex() == text.length();
  }

  public static String toString(@NotNull Calendar calendar)
  {
    DateFormat dateFormat = createDateFormat();
    // The text shows the calendar's own local time rather than the time in the default zone.
    dateFormat.setTimeZone(calendar.getTimeZone());
    return dateFormat.format(calendar.getTime());
  }

  /**
   * The same moment one month earlier (the day is clamped to the length of that month).
   */
  public static Date previousMonth(@NotNull Date date)
  {
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    // For example, 31 March 10:00 gives 28 or 29 February 10:00.
    calendar.add(Calendar.MONTH, -1);
    return calendar.getTime();
  }

  public static boolean sameMonth(@NotNull Date first, @NotNull Date second)
  {
    Calendar firstCalendar = new GregorianCalendar();
    firstCalendar.setTime(first);
    Calendar secondCalendar = new GregorianCalendar();
    secondCalendar.setTime(second);
    return sameMonth(firstCalendar, secondCalendar);
  }

  /**
   * Year and month must both match, so March of two different years does not count as the same
   * month. Each calendar is read in its own time zone.
   */
  public static boolean sameMonth(@NotNull Calendar first, @NotNull Calendar second)
  {
    return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
      && first.get(Calendar.MONTH) == second.get(Calendar.MONTH);
  }

  /**
   * The first and the last millisecond of the month the date falls in.
   */
  public static ZxPair<Calendar, Calendar> monthInterval(@NotNull Date date)
  {
    Calendar start = new GregorianCalendar();
    start.setTime(date);
    start.set(Calendar.DAY_OF_MONTH, 1);
    start.set(Calendar.HOUR_OF_DAY, 0);
    start.set(Calendar.MINUTE, 0);
    start.set(Calendar.SECOND, 0);
    start.set(Calendar.MILLISECOND, 0);

    // The end is the start plus one month minus one millisecond. For a date in February of a leap
    // year, start is 1 Feb 00:00:00.000 and end is 29 Feb 23:59:59.999.
    Calendar end = (Calendar) start.clone();
    end.add(Calendar.MONTH, 1);
    end.add(Calendar.MILLISECOND, -1);

    return new ZxPair<Calendar, Calendar>(start, end);
  }
}

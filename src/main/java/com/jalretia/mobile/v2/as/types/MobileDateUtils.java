/*
 * Converts between strings and epoch milliseconds, always in UTC and with strict parsing; every
 * call builds its own formatter through utcFormat.
 */
package com.jalretia.mobile.v2.as.types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Dates as ActiveSync sends them (UTC, "2010-03-20T22:40:00.000Z" or the compact
 * "20100320T224000Z") and birthdays as the mail server stores them ("yyyy-MM-dd").
 */
public class MobileDateUtils
{
  private static final long sHalfDay = 12L * 60L * 60L * 1000L;

  /**
   * Milliseconds since the epoch of a UTC date in either ActiveSync form; the milliseconds part
   * may be left out.
   */
  public static long parseUTCDate(String value) throws ParseException
  {
    if( value == null )
    {
      throw new ParseException("No date", 0);
    }
    String date = value.trim();
    String pattern;
    // A dash after the first character selects the extended form, and a dot after the first
    // character adds milliseconds; the compact form has neither and uses the last pattern.
    if( date.indexOf('-') > 0 )
    {
      pattern = date.indexOf('.') > 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";
    }
    else
    {
      pattern = "yyyyMMdd'T'HHmmss'Z'";
    }
    return utcFormat(pattern).parse(date).getTime();
  }

  /**
   * The day of a birthday or anniversary sent by a device. Devices send the local midnight of the
   * day converted to UTC, so the time is rounded to the nearest UTC midnight before the day is
   * taken.
   */
  public static String formatBirthday(long date)
  {
    // Adding 12 hours lands inside the intended day: a device at UTC+2 sends its midnight as 22:00
    // UTC of the previous day, and 12 hours later is 10:00 on the right day, which is then
    // formatted.
    return utcFormat("yyyy-MM-dd").format(date + sHalfDay);
  }

  /**
   * UTC midnight of a stored birthday ("yyyy-MM-dd").
   */
  public static long parseBirthday(String value) throws ParseException
  {
    return utcFormat("yyyy-MM-dd").parse(value.trim()).getTime();
  }

  private static SimpleDateFormat utcFormat(String pattern)
  {
    // SimpleDateFormat is not thread-safe, so a new instance per call keeps concurrent callers
    // apart.
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Strict parsing: an impossible day or month throws ParseException instead of rolling over
    // into the next one.
    format.setLenient(false);
    return format;
  }
}

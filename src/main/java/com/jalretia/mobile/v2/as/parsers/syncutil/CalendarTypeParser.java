/*
 * Supplies the calendar type for a recurrence; parse returns Gregorian on every call and reads
 * nothing from the parser.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.events.types.CalendarType;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class CalendarTypeParser
{
  public CalendarType parse(
      ASWbxmlParser parser
  ) throws IOException
  {
    return CalendarType.Gregorian;
  }
}

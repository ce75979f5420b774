/*
 * Reads one integer from the parser and turns it into a DayOfWeek, rejecting days out of range.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.mobile.v2.as.exceptions.InvalidRecurrenceDayOfWeek;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

/**
 * Reads the FirstDayOfWeek of a recurrence: 0 is Sunday, 6 is Saturday. Any other value is an
 * invalid recurrence.
 */
public class FirstDayOfWeekParser
{
  public DayOfWeek parse(ASWbxmlParser parser) throws IOException
  {
    int value = parser.readInt();
    if( value < 0 || value > 6 )
    {
      throw new InvalidRecurrenceDayOfWeek();
    }
    // fromInt counts from 1, so adding one maps 0 to Sunday and 6 to Saturday; the check above
    // keeps LastDayOfMonth, which fromInt(8) would return, from being produced.
    return DayOfWeek.fromInt(value + 1);
  }
}

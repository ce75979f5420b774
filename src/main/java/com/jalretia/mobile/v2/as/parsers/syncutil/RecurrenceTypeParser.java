/*
 * Maps one integer read from the stream to a CalendarRecurrenceType, failing loudly on values it
 * does not list.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class RecurrenceTypeParser {
    public CalendarRecurrence.CalendarRecurrenceType parse(
            ASWbxmlParser parser
    ) throws IOException
    {
        CalendarRecurrence.CalendarRecurrenceType type = null;
        // The accepted values are 0, 1, 2, 3, 5 and 6; for example, 3 yields MonthlyNthDay and 5
        // yields Yearly. The value 4 is not listed, so it throws a RuntimeException like any other
        // unlisted value.
        switch (parser.readInt()) {
            case 0:
                type = CalendarRecurrence.CalendarRecurrenceType.Daily;
                break;
            case 1:
                type = CalendarRecurrence.CalendarRecurrenceType.Weekly;
                break;
            case 2:
                type = CalendarRecurrence.CalendarRecurrenceType.Monthly;
                break;
            case 3:
                type = CalendarRecurrence.CalendarRecurrenceType.MonthlyNthDay;
                break;
            case 5:
                type = CalendarRecurrence.CalendarRecurrenceType.Yearly;
                break;
            case 6:
                type = CalendarRecurrence.CalendarRecurrenceType.YearlyNthDay;
                break;
            default:
                throw new RuntimeException();
        }
        return type;
    }
}

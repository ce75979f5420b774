/*
 * Turns one integer read from the stream into a MonthOfYear constant, mapping 1 through 12 in
 * calendar order.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class MonthOfYearParser {
    public MonthOfYear parse(
            ASWbxmlParser parser
    ) throws IOException
    {
        MonthOfYear monthOfYearType = null;
        // A single readInt call consumes the value; for example, 1 yields Gen, 8 yields Ago and 12
        // yields Dec. Any value outside 1 to 12, such as 0 or 13, throws a RuntimeException with
        // no message, so the null initial value is never returned.
        switch(parser.readInt()) {
            case 1:
                monthOfYearType = MonthOfYear.Gen;
                break;
            case 2:
                monthOfYearType = MonthOfYear.Feb;
                break;
            case 3:
                monthOfYearType = MonthOfYear.Mar;
                break;
            case 4:
                monthOfYearType = MonthOfYear.Apr;
                break;
            case 5:
                monthOfYearType = MonthOfYear.May;
                break;
            case 6:
                monthOfYearType = MonthOfYear.Jun;
                break;
            case 7:
                monthOfYearType = MonthOfYear.Jul;
                break;
            case 8:
                monthOfYearType = MonthOfYear.Ago;
                break;
            case 9:
                monthOfYearType = MonthOfYear.Sep;
                break;
            case 10:
                monthOfYearType = MonthOfYear.Oct;
                break;
            case 11:
                monthOfYearType = MonthOfYear.Nov;
                break;
            case 12:
                monthOfYearType = MonthOfYear.Dec;
                break;
            default:
                throw new RuntimeException();
        }
        return monthOfYearType;
    }
}

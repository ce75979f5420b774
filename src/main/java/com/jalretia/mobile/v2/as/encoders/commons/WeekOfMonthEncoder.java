/*
 * Converts a WeekOfMonth to a number from 1 to 5 and writes it under the tag chosen at
 * construction. Three subclasses fix that tag for email, calendar or tasks, so the mapping is
 * shared and only the tag differs.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.engine.actions.utils.WeekOfMonth;

import java.io.IOException;

public class WeekOfMonthEncoder {
    /**
     * Public so the subclasses can pass them to super; the tasks value equals TAG_WEEK_OF_MONTH in
     * TaskRecurrenceDataEncoder.
     */
    public static final int TAG_WEEK_OF_MONTH_EMAIL = 559;
    public static final int TAG_WEEK_OF_MONTH_TASKS = 2327;
    public static final int TAG_WEEK_OF_MONTH_CALENDAR = 1058;
    private final int mTag_week_of_month;

    public WeekOfMonthEncoder (
        int tag_week_of_month
    ) {
        mTag_week_of_month = tag_week_of_month;
    }


    public void encode(
            AsWriter asWriter,
            WeekOfMonth weekOfMonth
    ) throws IOException {
        asWriter.writeTagWithContent(mTag_week_of_month, getValue(weekOfMonth));
    }

    /**
     * First through Fourth map to 1 through 4 and Last to 5, so Third writes 3. An unmatched value
     * throws RuntimeException and null throws NullPointerException from the switch.
     */
    private int getValue(WeekOfMonth weekOfMonth){
        switch (weekOfMonth) {
            case First: return 1;
            case Second: return 2;
            case Third: return 3;
            case Fourth: return 4;
            case Last: return 5;
        }
        throw new RuntimeException();
    }
}

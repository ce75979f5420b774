/*
 * Writes the recurrence leap-month flag as a boolean under the task leap-month tag; it keeps no
 * state, and TaskRecurrenceDataEncoder calls it only when the recurrence reports a leap-month
 * value.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public class TaskIsLeapMonthEncoder implements IsLeapMonthEncoder {

    private static final int TAG_IS_LEAP_MONTH = 2341;

    @Override
    public void encode(
            AsWriter asWriter,
            final boolean isLeapMonth
    ) throws IOException {
        asWriter.writeTagWithContent(TAG_IS_LEAP_MONTH, isLeapMonth);
    }

}

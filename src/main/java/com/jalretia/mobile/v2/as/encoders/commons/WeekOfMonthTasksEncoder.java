/*
 * Sets the shared week-of-month mapping to the tasks tag; TaskRecurrenceDataEncoder's constructor
 * requires this type.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class WeekOfMonthTasksEncoder extends WeekOfMonthEncoder {

    @Inject
    public WeekOfMonthTasksEncoder() {
        super(TAG_WEEK_OF_MONTH_TASKS);
    }
}

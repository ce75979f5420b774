/*
 * Writes a task recurrence as one container element: it opens TAG_RECURRENCE, writes the type and
 * start date, adds each optional part only when the recurrence reports it, writes the first day of
 * week and closes with writeEndTag. Parts needing their own value mapping go to injected encoders,
 * while plain numbers and dates are written directly. Element order inside the container is the
 * order of the calls in encode.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.RecurrenceEventData;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;

public class TaskRecurrenceDataEncoder {

    private static final int TAG_RECURRENCE = 2319;
    private static final int TAG_UNTIL = 2322;
    private static final int TAG_OCCURRENCES = 2323;
    private static final int TAG_START = 2321;
    private static final int TAG_DAY_OF_MONTH = 2325;
    private static final int TAG_WEEK_OF_MONTH = 2327;
    private static final int TAG_DEAD_OCCURRENCE = 2330;
    private static final int TAG_INTERVAL = 2324;


    /**
     * Fields are typed by the general encoders, but the constructor requires the task-specific
     * subclasses (TaskRecurrenceTypeEncoder, WeekOfMonthTasksEncoder), which fixes the tags they
     * write.
     */
    private final RecurrenceTypeEncoder mRecurrenceTypeEncoder;
    private final TaskCalendarTypeEncoder mTaskCalendarTypeEncoder;
    private final RecurrenceRegenerateEncoder mRecurrenceRegenerateEncoder;
    private final TaskDayOfWeekEncoder mTaskDayOfWeekEncoder;
    private final TaskMonthOfYearEncoder mTaskMonthOfYearEncoder;
    private final WeekOfMonthEncoder mWeekOfMonthEncoder;
    private final IsLeapMonthEncoder mIsLeapMonthEncoder;
    private final FirstDayOfWeekEncoder mFirstDayOfWeekEncoder;

    /**
     * Guice supplies every collaborator; none is created here.
     */
    @Inject
    public TaskRecurrenceDataEncoder(
            TaskRecurrenceTypeEncoder recurrenceTypeEncoder,
            TaskCalendarTypeEncoder taskCalendarTypeEncoder,
            RecurrenceRegenerateEncoder recurrenceRegenerateEncoder,
            TaskDayOfWeekEncoder taskDayOfWeekEncoder,
            TaskMonthOfYearEncoder taskMonthOfYearEncoder,
            WeekOfMonthTasksEncoder weekOfMonthEncoder,
            IsLeapMonthEncoder isLeapMonthEncoder,
            FirstDayOfWeekEncoder firstDayOfWeekEncoder) {
        mRecurrenceTypeEncoder = recurrenceTypeEncoder;
        mTaskCalendarTypeEncoder = taskCalendarTypeEncoder;
        mRecurrenceRegenerateEncoder = recurrenceRegenerateEncoder;
        mTaskDayOfWeekEncoder = taskDayOfWeekEncoder;
        mTaskMonthOfYearEncoder = taskMonthOfYearEncoder;
        mWeekOfMonthEncoder = weekOfMonthEncoder;
        mIsLeapMonthEncoder = isLeapMonthEncoder;
        mFirstDayOfWeekEncoder = firstDayOfWeekEncoder;
    }

    public void encode(
            AsWriter asWriter,
            RecurrenceEventData recurrence
    ) throws IOException {
        // Opens the container that writeEndTag closes at the end; if a later call throws, the
        // container stays open in the output.
        asWriter.writeTagWithContent(TAG_RECURRENCE);
        mRecurrenceTypeEncoder.encode(asWriter, recurrence.getType());
        // The start date has no presence check, so every recurrence must carry one; it is
        // formatted in UTC from its millisecond time.
        asWriter.writeTagWithContent(TAG_START, new UTCDateFormatter(recurrence.getStartDate().getTime(), false).formatUTCDate());
        if (recurrence.hasCalendarType()) {
            mTaskCalendarTypeEncoder.encode(asWriter, recurrence.getCalendarType());
        }
        // Until date and occurrence count are checked separately, so both are written when both
        // are present.
        if (recurrence.hasUntilDate()) {
            asWriter.writeTagWithContent(TAG_UNTIL, new UTCDateFormatter(recurrence.getUntilDate().getTime(), false).formatUTCDate());
        }
        if (recurrence.hasOccurrences()) {
            asWriter.writeTagWithContent(TAG_OCCURRENCES, recurrence.getOccurrences());
        }
        if (recurrence.hasInterval()) {
            asWriter.writeTagWithContent(TAG_INTERVAL, recurrence.getInterval());
        }
        // Day of month, day of week, week of month and month of year are each independent, so a
        // recurrence can carry any combination.
        if (recurrence.hasDayOfMonth()) {
            asWriter.writeTagWithContent(TAG_DAY_OF_MONTH, recurrence.getDayOfMonth());
        }
        if (recurrence.hasDayOfWeek()) {
            mTaskDayOfWeekEncoder.encode(asWriter, recurrence.getDayOfWeek());
        }
        if (recurrence.hasWeekOfMonth()) {
            mWeekOfMonthEncoder.encode(asWriter, recurrence.getWeekOfMonth());
        }
        if (recurrence.hasMonthOfYear()) {
            mTaskMonthOfYearEncoder.encode(asWriter, recurrence.getMonthOfYear());
        }
        if (recurrence.hasRegenerate()) {
            mRecurrenceRegenerateEncoder.encode(asWriter, recurrence.getRegenerate());
        }
        if (recurrence.hasDeadOccur()) {
            asWriter.writeTagWithContent(TAG_DEAD_OCCURRENCE, recurrence.getDeadOccur());
        }
        if (recurrence.hasIsLeapMonth()) {
            mIsLeapMonthEncoder.encode(asWriter, recurrence.isLeapMonth());
        }
        // Written for every recurrence, unlike the parts above, which each have a presence check.
        mFirstDayOfWeekEncoder.encode(asWriter,recurrence.getFirstDayOfWeek());
        // Closes the TAG_RECURRENCE container; it must come after every child element.
        asWriter.writeEndTag();
    }
}

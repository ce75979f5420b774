/*
 * Decides per request which parts of a task recurrence encoder are real and which are stubs, based
 * on the exact EAS version. Five encoders (type, regenerate, day of week, month of year, week of
 * month) appear in every variant. Calendar type, leap month and first day of week switch between
 * real and stub implementations. The choice uses equals rather than a range check, so only EAS_141
 * and EAS_140 get real parts and every other version takes the stub branch.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.RecurrenceRegenerateEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.TaskDayOfWeekEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.TaskIsLeapMonthEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.TaskMonthOfYearEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.TaskRecurrenceDataEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.TaskRecurrenceTypeEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.WeekOfMonthTasksEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.TaskCalendarTypeEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubFirstDayOfWeek;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubIsLeapMonthEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubTaskCalendarTypeEncoder;
import com.jalretia.mobile.v2.as.encoders.eas141.TaskFirstDayOfWeekEncoder141;

@Singleton
public class TaskRecurrenceDataEncoderFactory {

  private final TaskRecurrenceTypeEncoder mRecurrenceTypeEncoder;
  private final StubTaskCalendarTypeEncoder mStubTaskCalendarTypeEncoder;
  /**
   * The real calendar-type encoder is shared by both 14.1 and 14.0; its stub counterpart in the
   * field above serves all other versions.
   */
  private final TaskCalendarTypeEncoder140 mTaskCalendarTypeEncoder;
  private final RecurrenceRegenerateEncoder mRecurrenceRegenerateEncoder;
  private final TaskDayOfWeekEncoder mTaskDayOfWeekEncoder;
  private final TaskMonthOfYearEncoder mTaskMonthOfYearEncoder;
  private final WeekOfMonthTasksEncoder mWeekOfMonthEncoder;
  private final TaskIsLeapMonthEncoder mTaskIsLeapMonthEncoder;
  private final StubIsLeapMonthEncoder mStubIsLeapMonthEncoder;
  private final TaskFirstDayOfWeekEncoder141 mTaskFirstDayOfWeekEncoder141;
  private final StubFirstDayOfWeek mStubFirstDayOfWeek;

  /**
   * Main constructor.
   */
  @Inject
  public TaskRecurrenceDataEncoderFactory(TaskRecurrenceTypeEncoder recurrenceTypeEncoder,
                                          StubTaskCalendarTypeEncoder stubTaskCalendarTypeEncoder,
                                          TaskCalendarTypeEncoder140 taskCalendarTypeEncoder,
                                          RecurrenceRegenerateEncoder recurrenceRegenerateEncoder,
                                          TaskDayOfWeekEncoder taskDayOfWeekEncoder,
                                          TaskMonthOfYearEncoder taskMonthOfYearEncoder,
                                          WeekOfMonthTasksEncoder weekOfMonthEncoder,
                                          TaskIsLeapMonthEncoder taskIsLeapMonthEncoder,
                                          StubIsLeapMonthEncoder stubIsLeapMonthEncoder,
                                          TaskFirstDayOfWeekEncoder141 taskFirstDayOfWeekEncoder141,
                                          StubFirstDayOfWeek stubFirstDayOfWeek) {
    mRecurrenceTypeEncoder = recurrenceTypeEncoder;
    mStubTaskCalendarTypeEncoder = stubTaskCalendarTypeEncoder;
    mTaskCalendarTypeEncoder = taskCalendarTypeEncoder;
    mRecurrenceRegenerateEncoder = recurrenceRegenerateEncoder;
    mTaskDayOfWeekEncoder = taskDayOfWeekEncoder;
    mTaskMonthOfYearEncoder = taskMonthOfYearEncoder;
    mWeekOfMonthEncoder = weekOfMonthEncoder;
    mTaskIsLeapMonthEncoder = taskIsLeapMonthEncoder;
    mStubIsLeapMonthEncoder = stubIsLeapMonthEncoder;
    mTaskFirstDayOfWeekEncoder141 = taskFirstDayOfWeekEncoder141;
    mStubFirstDayOfWeek = stubFirstDayOfWeek;
  }

  /**
   * Each call builds a new TaskRecurrenceDataEncoder, yet every variant is assembled from the same
   * injected instances, so no component is created here.
   */
  public TaskRecurrenceDataEncoder create(Context context) {
    // Arguments are positional, so the slot order in all three calls must match the
    // TaskRecurrenceDataEncoder constructor. Swapping two encoders of compatible types would still
    // compile but put an encoder in the wrong position.
    if (context.getEasVersion().equals(EasVersion.EAS_141)) {
      // EAS 14.1 gets all eight slots real, including TaskFirstDayOfWeekEncoder141 in the last
      // position.
      return new TaskRecurrenceDataEncoder(mRecurrenceTypeEncoder,
          mTaskCalendarTypeEncoder,
          mRecurrenceRegenerateEncoder,
          mTaskDayOfWeekEncoder,
          mTaskMonthOfYearEncoder,
          mWeekOfMonthEncoder,
          mTaskIsLeapMonthEncoder,
          mTaskFirstDayOfWeekEncoder141);
    } else if (context.getEasVersion().equals(EasVersion.EAS_140)) {
      // EAS 14.0 differs from 14.1 only in the last slot, where the stub first-day-of-week encoder
      // is used.
      return new TaskRecurrenceDataEncoder(
          mRecurrenceTypeEncoder,
          mTaskCalendarTypeEncoder,
          mRecurrenceRegenerateEncoder,
          mTaskDayOfWeekEncoder,
          mTaskMonthOfYearEncoder,
          mWeekOfMonthEncoder,
          mTaskIsLeapMonthEncoder,
          mStubFirstDayOfWeek);
    } else {
      // Reached by 12.1, 12.0, 2.5 and any other version. Here the calendar-type (second),
      // leap-month (seventh) and first-day-of-week (eighth) slots all take stubs.
      return new TaskRecurrenceDataEncoder(
          mRecurrenceTypeEncoder,
          mStubTaskCalendarTypeEncoder,
          mRecurrenceRegenerateEncoder,
          mTaskDayOfWeekEncoder,
          mTaskMonthOfYearEncoder,
          mWeekOfMonthEncoder,
          mStubIsLeapMonthEncoder,
          mStubFirstDayOfWeek);
    }
  }
}

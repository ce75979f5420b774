/*
 * Builds a recurrence encoder for a request's protocol version. Stub encoders fill the slots that
 * the version does not support. The recurrence-type, month-of-year, day-of-week and week-of-month
 * encoders are passed in every case. Matching uses exact equality: 141 gets every real encoder,
 * 140 gets all but a stub first-day-of-week, and any other version gets stubs in three slots.
 * CalendarApplicationDataEncoderFactory calls create once per encoder it builds.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarDayOfWeekEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarMonthOfYearEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarRecurrenceEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarRecurrenceTypeEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.WeekOfMonthCalendarEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.AppointmentCalendarTypeEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.CalendarIsLeapMonthEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubAppointmentCalendarTypeEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubFirstDayOfWeek;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubIsLeapMonthEncoder;
import com.jalretia.mobile.v2.as.encoders.eas141.CalendarFirstDayOfWeekEncoder141;

@Singleton
public class CalendarRecurrenceEncoderFactory
{
  /**
   * The real encoder is used for 140 and 141. Its stub counterpart on the next field replaces it
   * for every other version.
   */
  private final AppointmentCalendarTypeEncoder140 mAppointmentCalendarTypeEncoder;
  private final StubAppointmentCalendarTypeEncoder mStubAppointmentCalendarTypeEncoder;
  private final CalendarRecurrenceTypeEncoder mRecurrenceTypeEncoder;
  private final CalendarMonthOfYearEncoder mCalendarMonthOfYearEncoder;
  private final CalendarDayOfWeekEncoder mCalendarDayOfWeekEncoder;
  private final WeekOfMonthCalendarEncoder mWeekOfMonthEncoder;
  /**
   * The real leap-month encoder is also passed only for 140 and 141, and StubIsLeapMonthEncoder is
   * used elsewhere.
   */
  private final CalendarIsLeapMonthEncoder140 mCalendarIsLeapMonthEncoder;
  private final StubIsLeapMonthEncoder mStubIsLeapMonthEncoder;
  /**
   * This encoder is passed only when the version equals EAS_141.
   */
  private final CalendarFirstDayOfWeekEncoder141 mCalendarFirstDayOfWeekEncoder141;
  private final StubFirstDayOfWeek mStubFirstDayOfWeek;


  @Inject
  public CalendarRecurrenceEncoderFactory(
    AppointmentCalendarTypeEncoder140 appointmentCalendarTypeEncoder,
    StubAppointmentCalendarTypeEncoder stubAppointmentCalendarTypeEncoder,
    CalendarRecurrenceTypeEncoder recurrenceTypeEncoder,
    CalendarMonthOfYearEncoder calendarMonthOfYearEncoder,
    CalendarDayOfWeekEncoder calendarDayOfWeekEncoder,
    WeekOfMonthCalendarEncoder weekOfMonthCalendarEncoder,
    CalendarIsLeapMonthEncoder140 calendarIsLeapMonthEncoder,
    StubIsLeapMonthEncoder stubIsLeapMonthEncoder,
    CalendarFirstDayOfWeekEncoder141 calendarFirstDayOfWeekEncoder141,
    StubFirstDayOfWeek stubFirstDayOfWeek
  )
  {
    mAppointmentCalendarTypeEncoder = appointmentCalendarTypeEncoder;
    mStubAppointmentCalendarTypeEncoder = stubAppointmentCalendarTypeEncoder;
    mRecurrenceTypeEncoder = recurrenceTypeEncoder;
    mCalendarMonthOfYearEncoder = calendarMonthOfYearEncoder;
    mCalendarDayOfWeekEncoder = calendarDayOfWeekEncoder;
    mWeekOfMonthEncoder = weekOfMonthCalendarEncoder;
    mCalendarIsLeapMonthEncoder = calendarIsLeapMonthEncoder;
    mStubIsLeapMonthEncoder = stubIsLeapMonthEncoder;
    mCalendarFirstDayOfWeekEncoder141 = calendarFirstDayOfWeekEncoder141;
    mStubFirstDayOfWeek = stubFirstDayOfWeek;
  }

  public CalendarRecurrenceEncoder create( Context context )
  {
    // The code uses equals, not isAtLeast, so each branch matches exactly one version. Any version
    // that is neither 141 nor 140 takes the all-stub return at the end, whatever its order.
    if( context.getEasVersion().equals( EasVersion.EAS_141 ) )
    {
      // The slots are, in order: calendar type, recurrence type, month, day, week, leap month,
      // first day of week. All three calls keep this order, so a change to the constructor must be
      // made in each of them.
      return new CalendarRecurrenceEncoder(
        mAppointmentCalendarTypeEncoder,
        mRecurrenceTypeEncoder,
        mCalendarMonthOfYearEncoder,
        mCalendarDayOfWeekEncoder,
        mWeekOfMonthEncoder,
        mCalendarIsLeapMonthEncoder,
        mCalendarFirstDayOfWeekEncoder141
      );
    }
    else if( context.getEasVersion().equals( EasVersion.EAS_140 ) )
    {
      // This differs from the 141 call only in the last argument, which is the stub
      // first-day-of-week.
      return new CalendarRecurrenceEncoder(
        mAppointmentCalendarTypeEncoder,
        mRecurrenceTypeEncoder,
        mCalendarMonthOfYearEncoder,
        mCalendarDayOfWeekEncoder,
        mWeekOfMonthEncoder,
        mCalendarIsLeapMonthEncoder,
        mStubFirstDayOfWeek
      );
    }
    // Stubs fill the first, sixth and seventh slots. The four shared encoders stay in the same
    // positions as in the other two calls.
    return new CalendarRecurrenceEncoder(
      mStubAppointmentCalendarTypeEncoder,
      mRecurrenceTypeEncoder,
      mCalendarMonthOfYearEncoder,
      mCalendarDayOfWeekEncoder,
      mWeekOfMonthEncoder,
      mStubIsLeapMonthEncoder,
      mStubFirstDayOfWeek
    );
  }
}

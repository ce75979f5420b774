/*
 * Builds a calendar application-data encoder that matches the request's protocol version. It takes
 * the injected sub-encoders and picks a body encoder, an attendee encoder and a meeting-status
 * encoder. It wraps those in a new ExceptionEncoder, then hands everything to either the 140 or
 * the 25 top-level encoder class. The factory keeps only the references set in its constructor.
 * Each create call builds new exception and recurrence encoders from the context.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.BusyStatusEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarApplicationDataEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarAttendeeEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarSensitivityEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.ExceptionEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingStatusEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.BodyContentEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.CalendarAttendeeEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.CalendarApplicationDataEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.eas25to121.CalendarApplicationDataEncoder25;
import com.jalretia.mobile.v2.as.encoders.eas25.CalendarAttendeeEncoder25;
import com.jalretia.mobile.v2.as.encoders.eas25.CalendarBodyContentEncoder25;
import com.jalretia.mobile.v2.as.encoders.eas25.ExceptionMeetingStatusEncoder25;

@Singleton
public class CalendarApplicationDataEncoderFactory
{
  /**
   * Consulted on every create call with the same context, so the recurrence rules follow the same
   * version as the rest of the encoder.
   */
  private final CalendarRecurrenceEncoderFactory        mCalendarRecurrenceEncoderFactory;
  private final CalendarSensitivityEncoder              mCalendarSensitivityEncoder;
  private final CalendarBodyContentEncoder25            mBodyContentEncoder25;
  private final BodyContentEncoder120                   mBodyContentEncoder120;
  private final BodyContentEncoder140                   mBodyContentEncoder140;
  private final BusyStatusEncoder                       mBusyStatusEncoder;
  private final MeetingStatusEncoder                    mMeetingStatusEncoder;
  private final ExceptionMeetingStatusEncoder25         mExceptionMeetingStatusEncoder25;
  private final CalendarAttendeeEncoder25 mCalendarAttendeeEncoder25;
  private final CalendarAttendeeEncoder120 mCalendarAttendeeEncoder120;

  @Inject
  public CalendarApplicationDataEncoderFactory(
    CalendarRecurrenceEncoderFactory calendarRecurrenceEncoderFactory,
    CalendarSensitivityEncoder calendarSensitivityEncoder,
    CalendarBodyContentEncoder25 bodyContentEncoder25,
    BodyContentEncoder120 bodyContentEncoder120,
    BodyContentEncoder140 bodyContentEncoder140,
    BusyStatusEncoder busyStatusEncoder,
    MeetingStatusEncoder meetingStatusEncoder,
    ExceptionMeetingStatusEncoder25 exceptionMeetingStatusEncoder25,
    CalendarAttendeeEncoder25 calendarAttendeeEncoder25,
    CalendarAttendeeEncoder120 calendarAttendeeEncoder120
  )
  {
    mCalendarRecurrenceEncoderFactory = calendarRecurrenceEncoderFactory;
    mCalendarSensitivityEncoder = calendarSensitivityEncoder;
    mBodyContentEncoder25 = bodyContentEncoder25;
    mBodyContentEncoder120 = bodyContentEncoder120;
    mBodyContentEncoder140 = bodyContentEncoder140;

    mBusyStatusEncoder = busyStatusEncoder;
    mMeetingStatusEncoder = meetingStatusEncoder;

    mExceptionMeetingStatusEncoder25 = exceptionMeetingStatusEncoder25;
    mCalendarAttendeeEncoder25 = calendarAttendeeEncoder25;
    mCalendarAttendeeEncoder120 = calendarAttendeeEncoder120;
  }

  public CalendarApplicationDataEncoder create( Context context )
  {
    // All three are chosen together so that the exception encoder and the top-level encoder share
    // the same body encoder instance.
    ExceptionEncoder exceptionEntityEncoder;
    BodyContentEncoder mainBodyEncoder;
    CalendarAttendeeEncoder calendarAttendeeEncoder;
    // The highest tier must be tested first, because isAtLeast(EAS_120) would also hold for 140
    // and later. For example, a 141 context passes this test and gets the 140 body encoder, not
    // the 120 one.
    if( context.getEasVersion().isAtLeast( EasVersion.EAS_140 ) )
    {
      mainBodyEncoder = mBodyContentEncoder140;
      calendarAttendeeEncoder = mCalendarAttendeeEncoder120;
      exceptionEntityEncoder = new ExceptionEncoder(
        mainBodyEncoder,
        mCalendarAttendeeEncoder120,
        mBusyStatusEncoder,
        mMeetingStatusEncoder
      );
    }
    else if( context.getEasVersion().isAtLeast( EasVersion.EAS_120 ) )
    {
      mainBodyEncoder = mBodyContentEncoder120;
      calendarAttendeeEncoder = mCalendarAttendeeEncoder120;
      // In this tier the top-level attendees use the 120 attendee encoder, while the exception
      // encoder receives the 25 attendee encoder. In the 140 tier both use the 120 encoder.
      exceptionEntityEncoder = new ExceptionEncoder(
        mainBodyEncoder,
        mCalendarAttendeeEncoder25,
        mBusyStatusEncoder,
        mMeetingStatusEncoder
      );
    }
    else
    {
      mainBodyEncoder = mBodyContentEncoder25;
      calendarAttendeeEncoder = mCalendarAttendeeEncoder25;
      // This is the only tier whose exception encoder gets ExceptionMeetingStatusEncoder25. The
      // top-level encoder below still receives mMeetingStatusEncoder in every tier.
      exceptionEntityEncoder = new ExceptionEncoder(
        mainBodyEncoder,
        mCalendarAttendeeEncoder25,
        mBusyStatusEncoder,
        mExceptionMeetingStatusEncoder25
      );
    }

    CalendarApplicationDataEncoder calendarApplicationDataEncoder;
    // The version is checked again, with only two outcomes this time. The 120 tier falls into the
    // else branch, so it combines CalendarApplicationDataEncoder25 with the 120 body and attendee
    // encoders picked above.
    if( context.getEasVersion().isAtLeast( EasVersion.EAS_140 ) )
    {
      calendarApplicationDataEncoder = new CalendarApplicationDataEncoder140(
        calendarAttendeeEncoder,
        mCalendarRecurrenceEncoderFactory.create( context ),
        exceptionEntityEncoder,
        mCalendarSensitivityEncoder,
        mainBodyEncoder,
        mBusyStatusEncoder,
        mMeetingStatusEncoder
      );
    }
    else
    {
      // The arguments are in the same order and come from the same sources as in the 140 branch.
      // Only the class built differs.
      calendarApplicationDataEncoder = new CalendarApplicationDataEncoder25(
        calendarAttendeeEncoder,
        mCalendarRecurrenceEncoderFactory.create( context ),
        exceptionEntityEncoder,
        mCalendarSensitivityEncoder,
        mainBodyEncoder,
        mBusyStatusEncoder,
        mMeetingStatusEncoder
      );
    }
    return calendarApplicationDataEncoder;
  }
}

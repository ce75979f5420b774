/*
 * Chooses, per request, which meeting-request encoder to build from the EAS version. EAS_141 gets
 * the real meeting message type and disallow-new-time-proposal encoders. EAS_140 keeps the real
 * disallow encoder but gets a stub message type encoder, and every other version gets stubs for
 * both. The injected encoders are held by this singleton and shared, while each create call
 * returns a new MeetingRequestEncoderImpl around two of them.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingRequestEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingRequestEncoderImpl;
import com.jalretia.mobile.v2.as.encoders.commons.StubMeetingRequestEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.DisallowNewTimeProposalEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.Email2CalendarTypeEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.Email2IsLeapMonthEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubDisallowNewTimeProposalEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubEmail2CalendarTypeEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubEmail2FirstDayOfWeekEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubEmail2IsLeapMonthEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubMeetingMessageTypeEncoder;
import com.jalretia.mobile.v2.as.encoders.eas141.Email2FirstDayOfWeekEncoder141;
import com.jalretia.mobile.v2.as.encoders.eas141.MeetingMessageTypeEncoder141;

@Singleton
public class MeetingRequestEncoderFactory {

  private final Email2IsLeapMonthEncoder140 mEmail2IsLeapMonthEncoder;
  private final StubEmail2IsLeapMonthEncoder mStubEmail2IsLeapMonthEncoder;
  private final Email2FirstDayOfWeekEncoder141 mEmail2FirstDayOfWeekEncoder141;
  private final StubEmail2FirstDayOfWeekEncoder mStubEmail2FirstDayOfWeekEncoder;
  private final Email2CalendarTypeEncoder140 mEmail2CalendarTypeEncoder;
  private final StubEmail2CalendarTypeEncoder mStubEmail2CalendarTypeEncoder;
  /**
   * The message type pair: the 141 encoder is used only for EAS_141, and the stub for every other
   * version.
   */
  private final StubMeetingMessageTypeEncoder mStubMeetingMessageTypeEncoder;
  private final MeetingMessageTypeEncoder141 mMeetingMessageTypeEncoder141;
  /**
   * The disallow pair: the real encoder is used for EAS_140 and EAS_141, and the stub for every
   * other version.
   */
  private final DisallowNewTimeProposalEncoder140 mDisallowNewTimeProposalEncoder;
  private final StubDisallowNewTimeProposalEncoder mStubDisallowNewTimeProposalEncoder;
  private final StubMeetingRequestEncoder mStubMeetingRequestEncoder;

  /**
   * Guice injects each encoder, and the constructor only stores them.
   */
  @Inject
  public MeetingRequestEncoderFactory(
      final Email2IsLeapMonthEncoder140 email2IsLeapMonthEncoder,
      final StubEmail2IsLeapMonthEncoder stubEmail2IsLeapMonthEncoder,
      final Email2FirstDayOfWeekEncoder141 email2FirstDayOfWeekEncoder141,
      final StubEmail2FirstDayOfWeekEncoder stubEmail2FirstDayOfWeekEncoder,
      final Email2CalendarTypeEncoder140 email2CalendarTypeEncoder,
      final StubEmail2CalendarTypeEncoder stubEmail2CalendarTypeEncoder,
      final StubMeetingMessageTypeEncoder stubMeetingMessageTypeEncoder,
      final MeetingMessageTypeEncoder141 meetingMessageTypeEncoder141,
      final DisallowNewTimeProposalEncoder140 disallowNewTimeProposalEncoder,
      final StubDisallowNewTimeProposalEncoder stubDisallowNewTimeProposalEncoder,
      final StubMeetingRequestEncoder stubMeetingRequestEncoder) {
    mEmail2IsLeapMonthEncoder = email2IsLeapMonthEncoder;
    mStubEmail2IsLeapMonthEncoder = stubEmail2IsLeapMonthEncoder;
    mEmail2FirstDayOfWeekEncoder141 = email2FirstDayOfWeekEncoder141;
    mStubEmail2FirstDayOfWeekEncoder = stubEmail2FirstDayOfWeekEncoder;
    mEmail2CalendarTypeEncoder = email2CalendarTypeEncoder;
    mStubEmail2CalendarTypeEncoder = stubEmail2CalendarTypeEncoder;
    mStubMeetingMessageTypeEncoder = stubMeetingMessageTypeEncoder;
    mMeetingMessageTypeEncoder141 = meetingMessageTypeEncoder141;
    mDisallowNewTimeProposalEncoder = disallowNewTimeProposalEncoder;
    mStubDisallowNewTimeProposalEncoder = stubDisallowNewTimeProposalEncoder;
    mStubMeetingRequestEncoder = stubMeetingRequestEncoder;
  }

  /**
   * Each branch compares the version with equals against one constant, so the order of the
   * branches does not change the result. A null version throws NullPointerException at the first
   * comparison. For example, EAS_121 matches neither constant and returns the all-stub encoder.
   */
  public MeetingRequestEncoder create(final Context context) {
    if (context.getEasVersion().equals(EasVersion.EAS_141)) {
      return new MeetingRequestEncoderImpl(
          mMeetingMessageTypeEncoder141,
          mDisallowNewTimeProposalEncoder);
    }
    else if (context.getEasVersion().equals(EasVersion.EAS_140)) {
      return new MeetingRequestEncoderImpl(
          mStubMeetingMessageTypeEncoder,
          mDisallowNewTimeProposalEncoder);
    }
    else {
      // This is the fallback for any version other than EAS_140 and EAS_141, such as EAS_25,
      // EAS_120 or EAS_121, and both parts are stubs.
      return new MeetingRequestEncoderImpl(
          mStubMeetingMessageTypeEncoder,
          mStubDisallowNewTimeProposalEncoder);
    }
  }
}

/*
 * Registers one injected MeetingResponseEncoder under each of five EAS versions in the map
 * inherited from EncoderCreatorAdapter, so every listed version gets the same shared instance.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingResponseEncoder;

@Singleton
public class MeetingResponseEncoderFactory extends EncoderCreatorAdapter {


  @Inject
  public MeetingResponseEncoderFactory(final MeetingResponseEncoder meetingResponseEncoder) {
    // Adding an EAS version needs another put, and all five keys map to the same object.
    mMapEncoders.put(EasVersion.EAS_141, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_140, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_121, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_120, meetingResponseEncoder);
    mMapEncoders.put(EasVersion.EAS_25, meetingResponseEncoder);
  }
}

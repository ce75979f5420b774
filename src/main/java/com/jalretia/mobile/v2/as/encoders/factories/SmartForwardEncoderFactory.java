/*
 * Maps each EAS version to the encoder for SmartForward responses: 14.1 and 14.0 share one
 * SmartForwardEncoder140 instance, while 12.1, 12.0 and 2.5 share one StatusMailEncoder25
 * instance.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.SmartForwardEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.eas25to121.StatusMailEncoder25;

@Singleton
public class SmartForwardEncoderFactory extends EncoderCreatorAdapter {

  /**
   * The map is filled only here, once per instance, and a version not put below has no entry, so
   * adding an EasVersion needs a matching put.
   */
  @Inject
  public SmartForwardEncoderFactory(
      SmartForwardEncoder140 smartForwardEncoderEas14x,
      StatusMailEncoder25 statusMailEncoder) {

    // EAS 14.1
    mMapEncoders.put(
        EasVersion.EAS_141,
        smartForwardEncoderEas14x
    );

    // EAS 14.0
    mMapEncoders.put(
        EasVersion.EAS_140,
        smartForwardEncoderEas14x
    );

    // EAS 12.1
    mMapEncoders.put(
        EasVersion.EAS_121,
        statusMailEncoder
    );

    // EAS 12.0
    mMapEncoders.put(
        EasVersion.EAS_120,
        statusMailEncoder
    );

    // EAS 2.5
    mMapEncoders.put(
        EasVersion.EAS_25,
        statusMailEncoder
    );
  }
}

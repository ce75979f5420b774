/*
 * Maps each EAS version to its SendMail response encoder in the inherited map. EAS_140 and EAS_141
 * share SendMailEncoder140, while EAS_25, EAS_120 and EAS_121 share StatusMailEncoder25.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.SendMailEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.eas25to121.StatusMailEncoder25;

@Singleton
public class SendMailEncoderFactory extends EncoderCreatorAdapter {

  @Inject
  public SendMailEncoderFactory(
      final SendMailEncoder140 sendMailEncoderEas14x,
      final StatusMailEncoder25 statusMailEncoder) {

    mMapEncoders.put(EasVersion.EAS_141, sendMailEncoderEas14x);
    mMapEncoders.put(EasVersion.EAS_140, sendMailEncoderEas14x);
    // From EAS_121 down, the status-only encoder is used instead of the 14x one.
    mMapEncoders.put(EasVersion.EAS_121, statusMailEncoder);
    mMapEncoders.put(EasVersion.EAS_120, statusMailEncoder);
    mMapEncoders.put(EasVersion.EAS_25, statusMailEncoder);
  }
}

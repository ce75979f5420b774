/*
 * Registers the one injected PingEncoder under five EAS versions in the inherited map. Unlike the
 * other factories here it has no @Singleton, so under Guice's default scope a new factory may be
 * built per injection.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.PingEncoder;

public class PingEncoderFactory extends EncoderCreatorAdapter {

  @Inject
  public PingEncoderFactory(final PingEncoder pingEncoder) {

    mMapEncoders.put(EasVersion.EAS_141, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_140, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_121, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_120, pingEncoder);
    mMapEncoders.put(EasVersion.EAS_25, pingEncoder);
  }
}

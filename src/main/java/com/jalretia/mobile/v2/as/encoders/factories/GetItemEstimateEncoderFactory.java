/*
 * Maps the single injected item estimate encoder to EAS versions 2.5, 12.0, 12.1, 14.0 and 14.1,
 * so the inherited lookup returns the same instance for each. No device overrides are registered,
 * and any other version throws UnsupportedOperationException.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.GetItemEstimateEncoder;

@Singleton
public class GetItemEstimateEncoderFactory extends EncoderCreatorAdapter {
  @Inject
  public GetItemEstimateEncoderFactory(GetItemEstimateEncoder getItemEstimateEncoder) {
    mMapEncoders.put(EasVersion.EAS_141, getItemEstimateEncoder);
    mMapEncoders.put(EasVersion.EAS_140, getItemEstimateEncoder);
    mMapEncoders.put(EasVersion.EAS_121, getItemEstimateEncoder);
    mMapEncoders.put(EasVersion.EAS_120, getItemEstimateEncoder);
    mMapEncoders.put(EasVersion.EAS_25, getItemEstimateEncoder);
  }
}

/*
 * Registers the one injected ResolveRecipientsEncoder under EAS_25, EAS_120, EAS_121, EAS_140 and
 * EAS_141 in the map inherited from EncoderCreatorAdapter, so each listed version gets that same
 * shared instance.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.ResolveRecipientsEncoder;

@Singleton
public class ResolveRecipientsEncoderFactory extends EncoderCreatorAdapter {

  @Inject
  public ResolveRecipientsEncoderFactory(
      final ResolveRecipientsEncoder resolveRecipientsEncoder) {
    // Each supported version needs its own put.
    mMapEncoders.put(EasVersion.EAS_141, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_140, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_121, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_120, resolveRecipientsEncoder);
    mMapEncoders.put(EasVersion.EAS_25, resolveRecipientsEncoder);
  }
}

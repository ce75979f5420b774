/*
 * Maps the single injected 2.5 attachment encoder to all five registered EAS versions: 2.5, 12.0,
 * 12.1, 14.0 and 14.1. Every one of them gets the same instance from the inherited lookup, and no
 * device overrides are registered.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.eas25to121.GetAttachmentEncoder25;

@Singleton
public class GetAttachmentEncoderFactory extends EncoderCreatorAdapter {
  @Inject
  public GetAttachmentEncoderFactory(GetAttachmentEncoder25 getAttachmentEncoder) {
    mMapEncoders.put(EasVersion.EAS_25, getAttachmentEncoder);
    mMapEncoders.put(EasVersion.EAS_120, getAttachmentEncoder);
    mMapEncoders.put(EasVersion.EAS_121, getAttachmentEncoder);
    mMapEncoders.put(EasVersion.EAS_140, getAttachmentEncoder);
    mMapEncoders.put(EasVersion.EAS_141, getAttachmentEncoder);
  }
}

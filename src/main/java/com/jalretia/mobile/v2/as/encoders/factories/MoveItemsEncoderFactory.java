/*
 * Maps EAS_25, EAS_120, EAS_121, EAS_140 and EAS_141 to the one injected MoveItemsEncoder through
 * the map inherited from EncoderCreatorAdapter, so the encoder is identical across versions.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.encoders.commons.MoveItemsEncoder;

@Singleton
public class MoveItemsEncoderFactory extends EncoderCreatorAdapter {

  @Inject
  public MoveItemsEncoderFactory(final MoveItemsEncoder moveItemsEncoder) {
    mMapEncoders.put(EasVersion.EAS_141, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_140, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_121, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_120, moveItemsEncoder);
    mMapEncoders.put(EasVersion.EAS_25, moveItemsEncoder);
  }
}

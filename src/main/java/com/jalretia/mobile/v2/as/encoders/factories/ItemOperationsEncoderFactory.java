/*
 * Hands item operations encoding to one of two version-specific factories, passing the context
 * through to them. Exactly 14.0 and 14.1 use the 140 factory. Versions below 14.0, except 2.5, use
 * the 120 factory.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.EncoderCreator;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.encoders.eas120.ItemOperationsResponseEncoderFactory120;

@Singleton
public class ItemOperationsEncoderFactory implements EncoderCreator {
  private final ItemOperationsResponseEncoderFactory140 mItemOperationsResponseEncoderFactory140;
  private final ItemOperationsResponseEncoderFactory120 mItemOperationsResponseEncoderFactory120;

  @Inject
  public ItemOperationsEncoderFactory(ItemOperationsResponseEncoderFactory140 itemOperationsResponseEncoderFactory140,
                                      ItemOperationsResponseEncoderFactory120 itemOperationsResponseEncoderFactory120) {
    mItemOperationsResponseEncoderFactory140 = itemOperationsResponseEncoderFactory140;
    mItemOperationsResponseEncoderFactory120 = itemOperationsResponseEncoderFactory120;
  }

  @Override
  public Encoder create(Context context) {
    // Compares versions by equality rather than a range, so a version above 14.1 does not reach
    // the 140 factory.
    if (context.getEasVersion().equals(EasVersion.EAS_141) || context.getEasVersion().equals(EasVersion.EAS_140)) {
      return mItemOperationsResponseEncoderFactory140.create(context);
    } else if (context.getEasVersion().lessThan(EasVersion.EAS_140) && !context.getEasVersion().equals(EasVersion.EAS_25)) {
      return mItemOperationsResponseEncoderFactory120.create(context);
    } else {
      throw new UnsupportedOperationException();
    }
  }
}

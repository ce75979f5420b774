/*
 * Hands search encoder creation to one of three version-specific factories and passes the same
 * context on. EAS_141 goes to SearchEncoderFactory141, EAS_120 up to EAS_140 goes to
 * SearchEncoderFactory120, and older versions go to SearchEncoderFactory25.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.EncoderCreator;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.encoders.eas120.SearchEncoderFactory120;
import com.jalretia.mobile.v2.as.encoders.eas141.SearchEncoderFactory141;
import com.jalretia.mobile.v2.as.encoders.eas25.SearchEncoderFactory25;

@Singleton
public class SearchEncoderFactory implements EncoderCreator {

  private final SearchEncoderFactory141 mSearchEncoderFactory;
  private final SearchEncoderFactory120 mSearchEncoderFactoryEas12;
  private       SearchEncoderFactory25  mSearchEncoderFactoryEas25;

  @Inject
  public SearchEncoderFactory(final SearchEncoderFactory141 searchEncoderFactory,
      final SearchEncoderFactory120 searchEncoderFactoryEas12,
      final SearchEncoderFactory25 searchEncoderFactoryEas25) {
    mSearchEncoderFactory = searchEncoderFactory;
    mSearchEncoderFactoryEas12 = searchEncoderFactoryEas12;
    mSearchEncoderFactoryEas25 = searchEncoderFactoryEas25;
  }

  @Override
  public Encoder create(final Context context) {

    // The exact EAS_141 test must come before the isAtLeast(EAS_120) test, which EAS_141 also
    // passes. If they were swapped, EAS_141 would reach the 120 factory.
    if (context.getEasVersion().equals(EasVersion.EAS_141)) {
      return mSearchEncoderFactory.create(context);
    }
    else if (context.getEasVersion().isAtLeast(EasVersion.EAS_120)) {
      return mSearchEncoderFactoryEas12.create(context);
    }
    // EAS_25, or any version that fails both tests, falls through to here.
    return mSearchEncoderFactoryEas25.create(context);
  }
}

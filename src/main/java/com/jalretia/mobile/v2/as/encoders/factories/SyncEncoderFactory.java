/*
 * Exposes the commons SyncEncoderFactory through the EncoderCreator interface by forwarding each
 * create call with its Context unchanged.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.EncoderCreator;
import com.jalretia.mobile.v2.as.encoders.Encoder;

@Singleton
public class SyncEncoderFactory implements EncoderCreator {

  /**
   * Fully qualified because the interface shares its simple name with this class.
   */
  private final com.jalretia.mobile.v2.as.encoders.commons.SyncEncoderFactory mSyncEncoderFactory;

  @Inject
  public SyncEncoderFactory(
      com.jalretia.mobile.v2.as.encoders.commons.SyncEncoderFactory syncEncoderFactory) {
    mSyncEncoderFactory = syncEncoderFactory;
  }

  @Override
  public Encoder create(Context context) {
    return mSyncEncoderFactory.create(context);
  }
}

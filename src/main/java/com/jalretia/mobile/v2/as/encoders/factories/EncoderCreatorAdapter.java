/*
 * Base class for encoder factories that look an encoder up in two maps filled by subclass
 * constructors. A map keyed by DeviceKey is checked first and overrides a map keyed by EAS
 * version.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.DeviceKey;
import com.jalretia.mobile.v2.as.EncoderCreator;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.util.HashMap;

public abstract class EncoderCreatorAdapter implements EncoderCreator {
  protected final HashMap<EasVersion, Encoder> mMapEncoders;
  protected final HashMap<DeviceKey, Encoder> mHacksMapEncoders;

  public EncoderCreatorAdapter() {
    mMapEncoders = new HashMap<>();
    mHacksMapEncoders = new HashMap<>();
  }

  @Override
  public Encoder create(Context context) {
    // The device key is built from the whole context, so an entry in the device map wins over the
    // version map for a matching device.
    DeviceKey deviceKey = new DeviceKey(context);
    if (mHacksMapEncoders.containsKey(deviceKey)) {
      return mHacksMapEncoders.get(deviceKey);
    } else if (mMapEncoders.containsKey(context.getEasVersion())) {
      return mMapEncoders.get(context.getEasVersion());
    } else {
      // When a context matches neither map, create throws instead of returning null, so a version
      // a subclass does not register fails at request time.
      throw new UnsupportedOperationException();
    }
  }
}

/*
 * Marker event that holds no data; its encode only routes it to the Encoder overload for this
 * type, which decides what is written.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class SettingsDeviceInformationEvent implements Event {
  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}

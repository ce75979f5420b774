/*
 * Carries no data; its class alone tells the encoder what to write.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class EndEvent implements Event {
  @Override public void encode(AsWriter asWriter, Encoder encoder)
      throws IOException {
    encoder.encode(asWriter, this);
  }
}

/*
 * Carries no data; its class alone selects what the encoder writes.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class MoreAvailableEvent implements Event {

  @Override public void encode(AsWriter asWriter, Encoder dataWriter)
      throws IOException {
    dataWriter.encode(asWriter, this);
  }
}

/*
 * Names a single item by server id for a soft delete and writes it through the Encoder. The
 * Jackson annotations let the event be rebuilt from JSON whose "serverId" property feeds the
 * constructor.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class SoftDeleteEvent implements Event {

  private final String mServerId;

  @JsonCreator
  public SoftDeleteEvent(@JsonProperty("serverId") final String serverId) {
    mServerId = serverId;
  }

  public String getServerId() {
    return mServerId;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}

/*
 * Carries the server id of one deleted item. The id is fixed at construction, Jackson restores it
 * from "serverId", and encode hands the event to the encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class DeleteEvent implements Event {
  private final String mServerId;

  @JsonCreator
  public DeleteEvent(@JsonProperty("serverId") String serverId) {
    mServerId = serverId;
  }

  public String getServerId() {
    return mServerId;
  }

  @Override public void encode(AsWriter asWriter, Encoder encoder)
      throws IOException {
    encoder.encode(asWriter, this);
  }
}

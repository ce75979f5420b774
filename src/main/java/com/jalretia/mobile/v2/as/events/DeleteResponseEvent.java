/*
 * Reports the result of a delete as a SyncStatus plus a server id wrapped in Optional, so a
 * response can be built with or without an id. Both fields are final and set once by the
 * constructor, which Jackson fills from the "serverId" and "status" properties.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class DeleteResponseEvent implements Event {
  private final Optional<String> mServerId;
  private final SyncStatus mStatus;

  public Optional<String> getServerId() {
    return mServerId;
  }

  public SyncStatus getStatus() {
    return mStatus;
  }

  @JsonCreator
  public DeleteResponseEvent(
      @JsonProperty("serverId") Optional<String> serverId,
      @JsonProperty("status") @NotNull SyncStatus statusType) {
    mServerId = serverId;
    mStatus = statusType;
  }

  @Override public void encode(AsWriter asWriter, Encoder encoder)
      throws IOException {
    encoder.encode(asWriter, this);
  }
}

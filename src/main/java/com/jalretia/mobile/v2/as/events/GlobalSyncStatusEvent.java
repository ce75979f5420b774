/*
 * Wraps a single SyncStatus for a sync as a whole. Jackson builds it from the "status" property,
 * encode passes the event to the encoder, and the encoder reads the status through getStatus.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

public class GlobalSyncStatusEvent implements Event {
  private SyncStatus mStatus;

  @JsonCreator
  public GlobalSyncStatusEvent(@JsonProperty("status") SyncStatus status) {
    mStatus = status;
  }

  @Override public void encode(AsWriter asWriter, Encoder dataWriter)
      throws IOException {
    dataWriter.encode(asWriter, this);
  }

  public SyncStatus getStatus() {
    return mStatus;
  }
}

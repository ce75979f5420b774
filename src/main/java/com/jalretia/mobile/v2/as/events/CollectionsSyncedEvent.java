/*
 * Reports the outcome of a collections sync as a sync key plus a CollectionsSyncStatus, both fixed
 * at construction. Jackson rebuilds it from the "key" and "status" properties, and the encoder
 * reads both through the getters.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class CollectionsSyncedEvent implements Event {
  private final String mKey;
  private final CollectionsSyncStatus mStatus;

  public String getKey() {
    return mKey;
  }

  public CollectionsSyncStatus getStatus() {
    return mStatus;
  }

  @JsonCreator
  public CollectionsSyncedEvent(
      @JsonProperty("key") String syncKey,
      @JsonProperty("status") CollectionsSyncStatus status
  ) {
    mKey = syncKey;
    mStatus = status;
  }

  /**
   * Passing this with its own static type lets Java pick the most specific encode overload that
   * Encoder declares for this class.
   */
  @Override
  public void encode(AsWriter asWriter, Encoder encoder) throws IOException {
    encoder.encode(asWriter, this);
  }
}

/*
 * Names, by collection id, the collection whose sync key was reported invalid. The id is set once,
 * Jackson restores it from "collectionId", and the encoder reads it through getCollectionId.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class InvalidSyncKeyEvent implements Event {
  private final String mCollectionId;

  @JsonCreator
  public InvalidSyncKeyEvent(@JsonProperty("collectionId") String collectionId) {
    mCollectionId = collectionId;
  }

  public String getCollectionId() {
    return mCollectionId;
  }

  @Override public void encode(AsWriter asWriter, Encoder encoder)
      throws IOException {
    encoder.encode(asWriter, this);
  }
}

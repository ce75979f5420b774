/*
 * Immutable result event read from JSON through its constructor; encoding is handed to the
 * Encoder, which picks its method for this type.
 */
package com.jalretia.mobile.v2.as.events.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.events.Event;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;

import java.io.IOException;

/**
 * Result of the EmptyFolderContents operation of ItemOperations for one folder.
 */
public class EmptyFolderContentsResponse implements Event
{
  private final ItemOperationsResponseStatus mStatus;
  private final String                       mCollectionId;

  /**
   * Jackson builds instances through this constructor by matching the JSON keys status and
   * collectionId, so renaming those keys breaks reading existing JSON.
   */
  @JsonCreator
  public EmptyFolderContentsResponse(
    @JsonProperty("status") ItemOperationsResponseStatus status,
    @JsonProperty("collectionId") String collectionId
  )
  {
    mStatus = status;
    mCollectionId = collectionId;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    // Double dispatch: passing this lets the encoder choose the method written for
    // EmptyFolderContentsResponse.
    encoder.encode(writer, this);
  }

  public ItemOperationsResponseStatus getStatus()
  {
    return mStatus;
  }

  public String getCollectionId()
  {
    return mCollectionId;
  }
}

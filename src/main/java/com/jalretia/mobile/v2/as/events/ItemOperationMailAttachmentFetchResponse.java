/*
 * Wraps the fetch details of one mail attachment from an item operation in a single
 * ItemOperationFetchEventData. Jackson builds the event from the "itemOperationFetchInfo"
 * property, which is also the name getItemOperationFetchInfo maps to by bean convention, so a
 * serialized event reads back the same way.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.ItemOperationFetchEventData;

import java.io.IOException;

public class ItemOperationMailAttachmentFetchResponse implements Event {
  private final ItemOperationFetchEventData mItemOperationFetchEventData;

  @JsonCreator
  public ItemOperationMailAttachmentFetchResponse(
      @JsonProperty("itemOperationFetchInfo")
          ItemOperationFetchEventData itemOperationFetchEventData
  ) {
    mItemOperationFetchEventData = itemOperationFetchEventData;
  }

  @Override
  public void encode(AsWriter asWriter, Encoder fileSystemWriter)
      throws IOException {
    // Hands this event, with its own static type, to the encoder.
    fileSystemWriter.encode(asWriter, this);
  }

  public ItemOperationFetchEventData getItemOperationFetchInfo() {
    return mItemOperationFetchEventData;
  }
}

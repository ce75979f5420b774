/*
 * Records a move of one item: its id at the source, its id at the destination, and a Status from
 * the nested enum. All three are final and set in the constructor, which Jackson also uses.
 * ItemSuccessMovedEvent extends this class and fixes the status to Success.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class ItemMovedEvent implements Event {

  private final String mSourceMsgId;
  private final String mDestinationMsgId;
  private final Status mStatus;

  public String getDestinationMsgId() {
    return mDestinationMsgId;
  }

  public Status getStatus() {
    return mStatus;
  }

  public String getSourceMsgId() {
    return mSourceMsgId;
  }

  @JsonCreator public ItemMovedEvent(
      @JsonProperty("sourceMsgId") String sourceMsgId,
      @JsonProperty("destinationMsgId") String destinationMsgId,
      @JsonProperty("status") Status status) {
    mSourceMsgId = sourceMsgId;
    mDestinationMsgId = destinationMsgId;
    mStatus = status;
  }

  @Override public void encode(AsWriter asWriter, Encoder fileSystemWriter)
      throws IOException {
    fileSystemWriter.encode(asWriter, this);
  }

  /**
   * Jackson reads and writes these by constant name, so renaming a constant changes the JSON form.
   */
  public enum Status {
    InvalidSource,
    InvalidDestination,
    Success,
    SourceEqualsDestination,
    TooManyDestinations,
    ItemLocked
  }
}

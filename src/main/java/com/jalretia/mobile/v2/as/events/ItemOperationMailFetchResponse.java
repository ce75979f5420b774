/*
 * Pairs the details of an item-operation fetch with the fetched email's data. Jackson builds it
 * from "itemOperationFetchInfo" and "emailEventData", the same names its two getters map to, so a
 * serialized event reads back through the constructor.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.data.ItemOperationFetchEventData;

import java.io.IOException;

public class ItemOperationMailFetchResponse implements Event {
  private final ItemOperationFetchEventData mItemOperationFetchEventData;
  /**
   * Held directly, not wrapped in Optional as in EmailFetchResponseEvent, so the getter returns
   * the data itself.
   */
  private final EmailEventData mEmailEventData;

  @JsonCreator
  public ItemOperationMailFetchResponse(
      @JsonProperty("itemOperationFetchInfo")
          ItemOperationFetchEventData itemOperationFetchEventData,
      @JsonProperty("emailEventData") EmailEventData emailEventData
  ) {
    mItemOperationFetchEventData = itemOperationFetchEventData;
    mEmailEventData = emailEventData;
  }

  @Override
  public void encode(AsWriter asWriter, Encoder fileSystemWriter)
      throws IOException {
    fileSystemWriter.encode(asWriter, this);
  }

  public ItemOperationFetchEventData getItemOperationFetchInfo() {
    return mItemOperationFetchEventData;
  }

  public EmailEventData getEmailEventData() {
    return mEmailEventData;
  }
}

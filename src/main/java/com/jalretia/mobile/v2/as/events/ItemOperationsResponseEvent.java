/*
 * Carries only an ItemOperationsResponseStatus, set once in the constructor. Unlike
 * ItemOperationsFetchResponseEvents, it holds no list of results.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;

import java.io.IOException;

public class ItemOperationsResponseEvent implements Event {
  private final ItemOperationsResponseStatus mStatus;

  public ItemOperationsResponseStatus getStatus() {
    return mStatus;
  }

  public ItemOperationsResponseEvent(ItemOperationsResponseStatus status) {
    mStatus = status;
  }

  @Override
  public void encode(AsWriter asWriter, Encoder fileSystemWriter)
      throws IOException {
    fileSystemWriter.encode(asWriter, this);
  }
}

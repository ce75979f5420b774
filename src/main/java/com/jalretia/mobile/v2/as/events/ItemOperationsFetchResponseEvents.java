/*
 * Gathers several ItemOperationFetchEventData results under one ItemOperationsResponseStatus. The
 * status is fixed at construction and the list starts empty. Callers append entries with add, and
 * iteration walks them in the order they were added, so the event itself can be used in a for-each
 * loop.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.ItemOperationFetchEventData;
import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ItemOperationsFetchResponseEvents implements Iterable<ItemOperationFetchEventData>,
    Event {
  /**
   * The same list that add appends to and iterator walks.
   */
  public final ArrayList<ItemOperationFetchEventData> mEvents;
  private final ItemOperationsResponseStatus mStatus;

  public ItemOperationsResponseStatus getStatus() {
    return mStatus;
  }

  public void add(ItemOperationFetchEventData event) {
    mEvents.add(event);
  }

  public ItemOperationsFetchResponseEvents(ItemOperationsResponseStatus status) {
    mEvents = new ArrayList<>();
    mStatus = status;
  }

  @Override public Iterator<ItemOperationFetchEventData> iterator() {
    return mEvents.iterator();
  }

  @Override
  public void encode(AsWriter asWriter, Encoder fileSystemWriter)
      throws IOException {
    fileSystemWriter.encode(asWriter, this);
  }
}

/*
 * Writes an item-estimate response as nested tags through an AsWriter, driven by three events in
 * order. StartEvent writes the header and opens the outer tag. Each CollectionEstimateEvent writes
 * one complete response block. EndEvent closes the outer tag. The status enum is turned into a
 * small integer before it is written.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.CollectionEstimateEvent;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.types.ItemEstimateStatus;

import java.io.IOException;

public class GetItemEstimateEncoder extends EncoderAdapter {
  private static final int TAG_ITEMESTIMATE = 1541;
  private static final int TAG_RESPONSE = 1549;
  private static final int TAG_STATUS = 1550;
  private static final int TAG_COLLECTIONID = 1546;
  private static final int TAG_COLLECTION = 1544;
  private static final int TAG_ESTIMATE = 1548;


  @Override
  public void encode(AsWriter writer, StartEvent event) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_ITEMESTIMATE);
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException {
    writer.writeEndTag();
  }

  @Override
  public void encode(AsWriter writer, CollectionEstimateEvent event) throws IOException {
    // The calls without a value open a tag that a later writeEndTag closes. Here response and
    // collection are opened, so the two end tags close collection first, then response.
    writer.writeTagWithContent(TAG_RESPONSE);
    writer.writeTagWithContent(TAG_STATUS, getStatusValue(event.getStatus()));
    writer.writeTagWithContent(TAG_COLLECTION);
    writer.writeTagWithContent(TAG_COLLECTIONID, event.getCollectionId());
    writer.writeTagWithContent(TAG_ESTIMATE, event.getEstimate());
    writer.writeEndTag();
    writer.writeEndTag();
  }

  private int getStatusValue(ItemEstimateStatus status) {
    // Maps Success to 1, NoCollection to 2, InvalidSyncState to 3 and InvalidSyncKey to 4. Any
    // other status throws RuntimeException, and a null status throws NullPointerException at the
    // switch.
    switch(status){
      case Success:
        return 1;
      case NoCollection:
        return 2;
      case InvalidSyncState:
        return 3;
      case InvalidSyncKey:
        return 4;
      default:
        throw new RuntimeException("Invalid GetItemEstimateStatus");
    }
  }
}

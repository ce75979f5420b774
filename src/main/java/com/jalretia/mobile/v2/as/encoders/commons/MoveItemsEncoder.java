/*
 * Writes the reply to a move-items request from events. The start event writes the header and
 * opens the outer container. Each moved item adds one closed response entry holding its source id,
 * numeric status and destination id, and the end event closes the container. getStatusValue maps
 * status enums to codes and is public so tests can call it.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.ItemMovedEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;

import java.io.IOException;

public class MoveItemsEncoder extends EncoderAdapter {
  private static final int TAG_MOVEITEMS     = 1285;
  private static final int TAG_RESPONSE      = 1290;
  private static final int TAG_SOURCEID      = 1287;
  private static final int TAG_DESTINATIONID = 1292;
  private static final int TAG_STATUS = 1291;

  @Override
  public void encode(AsWriter writer, StartEvent startEvent) throws IOException {
    writer.writeHeader();
    writer.writeTagWithContent(TAG_MOVEITEMS);
  }

  @Override
  public void encode(AsWriter writer, ItemMovedEvent event) throws IOException {
    writer.writeTagWithContent(TAG_RESPONSE);
    writer.writeTagWithContent(TAG_SOURCEID, event.getSourceMsgId());
    // Status is written between the source and destination ids, and the order of these three calls
    // is the order of the child tags in the output.
    writer.writeTagWithContent(TAG_STATUS, getStatusValue(event.getStatus()));
    writer.writeTagWithContent(TAG_DESTINATIONID, event.getDestinationMsgId());
    writer.writeEndTag();
  }

  @VisibleForTesting
  public int getStatusValue(ItemMovedEvent.Status status) {
    // The codes skip 6, so ItemLocked is 7; an unmapped status throws RuntimeException partway
    // through the entry, after its source id has been written.
    switch (status) {
      case InvalidSource: return 1;
      case InvalidDestination: return 2;
      case Success: return 3;
      case SourceEqualsDestination: return 4;
      case TooManyDestinations: return 5;
      case ItemLocked: return 7;
      default: throw new RuntimeException();
    }
  }

  @Override
  public void encode(AsWriter writer, EndEvent event) throws IOException {
    writer.writeEndTag();
  }
}

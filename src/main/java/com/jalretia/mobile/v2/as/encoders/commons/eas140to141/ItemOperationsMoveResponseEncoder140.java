/*
 * Writes one move result as a Move container holding the conversation id and then the status code,
 * closed by an end tag. It is bound as a Guice singleton and has no fields, so the shared instance
 * carries no state between calls.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.ItemOperationsMoveResponseEncoder;
import com.jalretia.mobile.v2.as.events.data.ItemOperationsMoveResponseEventData;
import com.jalretia.mobile.v2.as.events.types.ItemOperationsResponseStatus;

import java.io.IOException;

@Singleton
public class ItemOperationsMoveResponseEncoder140 implements ItemOperationsMoveResponseEncoder
{
  private static final int TAG_CONVERSATIONID = 0x1418;
  private static final int TAG_MOVE = 0x1416;
  private static final int TAG_STATUS = 0x140D;

  @Override
  public void encode( AsWriter writer, ItemOperationsMoveResponseEventData event ) throws IOException
  {
    writer.writeTagWithContent( TAG_MOVE );
    writer.writeTagWithContent( TAG_CONVERSATIONID,event.getConversationId());
    // The status has to be written before writeEndTag so that it lands inside the Move container.
    encodeStatus(writer , event.getStatus());
    writer.writeEndTag();
  }

  public void encodeStatus(AsWriter writer, ItemOperationsResponseStatus status) throws IOException{
    // Writes the numeric code taken from the status, not the enum itself.
    writer.writeTagWithContent( TAG_STATUS,status.getCode() );
  }
}

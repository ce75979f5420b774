/*
 * Writes a conversation-id tag whose content comes from a stream; the int overload turns the
 * number into text and feeds it through the stream overload.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.Email2ConversationIdEncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Email2ConversationIdEncoderEncoder140 implements Email2ConversationIdEncoder
{
  private static final int TAG_CONVERSATION_ID = 0x16 << 8 | 0x09;

  @Override
  public void encode( AsWriter writer, InputStream in ) throws IOException
  {
    writer.writeTagWithContent( TAG_CONVERSATION_ID, in );
  }

  @Override
  public void encode( AsWriter writer, int data ) throws IOException
  {
    // Example: 42 becomes "42" and then the two bytes of those digits; getBytes with no argument
    // uses the platform default charset.
    String str = Integer.toString( data );
    encode( writer, new ByteArrayInputStream( str.getBytes() ) );
  }
}

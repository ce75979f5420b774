/*
 * Contract for writing a conversation id to an AsWriter, taken either from an InputStream or from
 * an int.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.io.InputStream;

public interface Email2ConversationIdEncoder
{
  void encode(AsWriter asWriter, InputStream conversationId) throws IOException;
  void encode(AsWriter asWriter, int conversationId) throws IOException;
}

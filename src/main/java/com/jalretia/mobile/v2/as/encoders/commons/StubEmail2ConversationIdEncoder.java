/*
 * Implements Email2ConversationIdEncoder with two no-op overloads: the stream is neither read nor
 * closed, and the index is ignored, so nothing is written.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.io.InputStream;

public class StubEmail2ConversationIdEncoder implements Email2ConversationIdEncoder {
  @Override
  public void encode(AsWriter writer, InputStream garbage) throws IOException {
  }

  @Override
  public void encode(AsWriter writer, int index) throws IOException {
  }
}

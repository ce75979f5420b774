/*
 * Implements the item-operations move response encoder as a no-op. The Guice @Singleton marker
 * makes the injector share one instance, which holds no state, and encode writes nothing for the
 * move data.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.ItemOperationsMoveResponseEncoder;
import com.jalretia.mobile.v2.as.events.data.ItemOperationsMoveResponseEventData;

import java.io.IOException;

@Singleton
public
class StubItemOperationsMoveResponseEncoder implements ItemOperationsMoveResponseEncoder
{
  @Override
  public void encode(AsWriter writer, ItemOperationsMoveResponseEventData event) throws IOException
  {

  }
}

/*
 * Implements search result encoding with a method that writes nothing for any event, so search
 * results produce no output.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.SearchResultEncoder;
import com.jalretia.mobile.v2.as.events.SearchStoreResultEvent;

import java.io.IOException;

public class SearchResultEncoder25 implements SearchResultEncoder
{

  @Override
  public void encode(AsWriter writer, SearchStoreResultEvent event) throws IOException {
  }
}

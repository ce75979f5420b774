/*
 * Writes part of a search store result; SearchEncoder calls it first inside each Result element.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.SearchStoreResultEvent;

import java.io.IOException;

public interface SearchResultEncoder {
  void encode(AsWriter writer, SearchStoreResultEvent event) throws IOException;
}

/*
 * Contract for writing the data of an item-operations move response through an AsWriter, which may
 * throw IOException.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.ItemOperationsMoveResponseEventData;

import java.io.IOException;

public interface ItemOperationsMoveResponseEncoder {
  void encode(AsWriter writer, ItemOperationsMoveResponseEventData event) throws IOException;
}

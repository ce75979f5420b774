/*
 * Declares a single factory method that returns a MoveItemsEncoder.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

public interface MoveItemsEncoderFactory {
  MoveItemsEncoder create();
}

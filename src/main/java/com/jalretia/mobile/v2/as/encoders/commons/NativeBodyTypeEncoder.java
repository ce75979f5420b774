/*
 * Declares how a native body type, given as an int, is written onto an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface NativeBodyTypeEncoder {
  void encode(AsWriter writer, int nativeBodyInt) throws IOException;
}

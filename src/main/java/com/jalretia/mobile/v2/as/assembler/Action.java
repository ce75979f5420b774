/*
 * Contract for one unit of work that writes its response through the given writer and encoder.
 */
package com.jalretia.mobile.v2.as.assembler;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

public interface Action {
  void execute(AsWriter asWriter, Encoder responseEncoder) throws Exception;
}

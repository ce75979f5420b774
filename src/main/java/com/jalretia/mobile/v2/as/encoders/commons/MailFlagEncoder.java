/*
 * Contract for writing a boolean mail flag through an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface MailFlagEncoder {
  void encode(AsWriter writer, boolean flag) throws IOException;
}

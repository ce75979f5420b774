/*
 * Contract for writing a boolean leap-month flag through an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface IsLeapMonthEncoder {
  void encode(AsWriter writer, boolean isLeapMonth) throws IOException;
}

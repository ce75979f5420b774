/*
 * Contract for writing an isLeapMonth boolean value to an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface Email2IsLeapMonthEncoder
{
  void encode(AsWriter asWriter, boolean isLeapMonth) throws IOException;
}

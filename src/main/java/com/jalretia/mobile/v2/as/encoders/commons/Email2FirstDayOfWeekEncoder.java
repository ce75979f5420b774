/*
 * Contract for writing a first day of week, given as an int, to an AsWriter.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface Email2FirstDayOfWeekEncoder
{
  void encode(AsWriter asWriter, int firstDayOfWeek) throws IOException;
}

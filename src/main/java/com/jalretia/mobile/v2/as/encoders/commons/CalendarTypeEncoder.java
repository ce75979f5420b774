/*
 * Contract for writing a calendar type given as an integer code.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface CalendarTypeEncoder
{
  void encode(AsWriter asWriter,  int calendarType) throws IOException;
}

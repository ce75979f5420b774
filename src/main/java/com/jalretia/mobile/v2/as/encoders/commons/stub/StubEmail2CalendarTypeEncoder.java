/*
 * Implements the calendar type encoder for integer types with an empty method, so no calendar type
 * tag is produced.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarTypeEncoder;

import java.io.IOException;

public
class StubEmail2CalendarTypeEncoder implements CalendarTypeEncoder
{
  @Override
  public void encode(AsWriter writer, int calendarType) throws IOException
  {

  }
}

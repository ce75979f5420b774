/*
 * Implements the first-day-of-week encoder taking an integer day with a method that writes
 * nothing, whatever day is passed.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.Email2FirstDayOfWeekEncoder;

import java.io.IOException;

public
class StubEmail2FirstDayOfWeekEncoder implements Email2FirstDayOfWeekEncoder
{
  @Override
  public void encode(AsWriter writer, int firstDayOfWeek) throws IOException
  {

  }
}

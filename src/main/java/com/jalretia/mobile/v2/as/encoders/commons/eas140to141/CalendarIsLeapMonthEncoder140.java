/*
 * Writes a single boolean leap-month flag under its own tag, passing the value straight to the
 * writer's boolean overload with no checks or state.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.IsLeapMonthEncoder;

import java.io.IOException;

public class CalendarIsLeapMonthEncoder140 implements IsLeapMonthEncoder
{
  private static final int TAG_IS_LEAP_MONTH = 0x0438;
  @Override
  public void encode( AsWriter writer, boolean isLeapMonth ) throws IOException
  {
    writer.writeTagWithContent( TAG_IS_LEAP_MONTH, isLeapMonth );
  }
}

/*
 * Writes a boolean leap-month flag under one tag, built as 0x16 << 8 | 0x10, which is 0x1610, with
 * no checks or state.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.Email2IsLeapMonthEncoder;

import java.io.IOException;

public class Email2IsLeapMonthEncoder140 implements Email2IsLeapMonthEncoder
{
  private static final int TAG_IS_LEAP_MONTH = 0x16 << 8 | 0x10;
  @Override
  public void encode( AsWriter writer, boolean isleapMonth ) throws IOException
  {
    writer.writeTagWithContent( TAG_IS_LEAP_MONTH, isleapMonth );
  }
}

/*
 * Writes a calendar type integer unchanged under a single tag.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarTypeEncoder;

import java.io.IOException;

public class Email2CalendarTypeEncoder140 implements CalendarTypeEncoder
{
  /**
   * Shift binds tighter than |, so 0x16 moves to the high byte and is combined with 0x0F, giving
   * 0x160F.
   */
  private static final int TAG_CALENDAR_TYPE = 0x16 << 8 | 0x0F;

  @Override
  public void encode( AsWriter writer, int calendarType ) throws IOException
  {
    writer.writeTagWithContent( TAG_CALENDAR_TYPE, calendarType );
  }
}

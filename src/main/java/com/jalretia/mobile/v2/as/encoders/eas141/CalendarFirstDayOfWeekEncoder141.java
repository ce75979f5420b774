/*
 * Writes the calendar first-day-of-week element with the given integer unchanged; there is no
 * range check, so the caller fixes the numbering.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.FirstDayOfWeekEncoder;

import java.io.IOException;

public class CalendarFirstDayOfWeekEncoder141 implements FirstDayOfWeekEncoder {

  private static final int TAG_FIRST_DAY_OF_WEEK = 0x439;

  @Override
  public void encode(final AsWriter asWriter, int firstDayOfWeek) throws IOException {
    asWriter.writeTagWithContent(TAG_FIRST_DAY_OF_WEEK, firstDayOfWeek);
  }
}

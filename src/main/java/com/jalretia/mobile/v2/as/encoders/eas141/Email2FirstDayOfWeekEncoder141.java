/*
 * Writes the email first-day-of-week element under tag 0x1612 with the integer passed straight
 * through, with no checking or conversion.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.Email2FirstDayOfWeekEncoder;

import java.io.IOException;

public class Email2FirstDayOfWeekEncoder141 implements Email2FirstDayOfWeekEncoder {

  private static final int TAG_FIRST_DAY_OF_WEEK = 0x1612;

  @Override
  public void encode(AsWriter writer, int firstDayOfWeek) throws IOException {
    writer.writeTagWithContent(TAG_FIRST_DAY_OF_WEEK, firstDayOfWeek);
  }
}

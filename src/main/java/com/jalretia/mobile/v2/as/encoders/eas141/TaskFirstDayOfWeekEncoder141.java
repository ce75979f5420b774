/*
 * Writes the first day of the week as a single integer element under the task first-day-of-week
 * tag, passing the value through with no range check.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.FirstDayOfWeekEncoder;

import java.io.IOException;

public class TaskFirstDayOfWeekEncoder141 implements FirstDayOfWeekEncoder
{
  private static final int TAG_FIRST_DAY_OF_WEEK = 2342;

  @Override
  public void encode(AsWriter asWriter, int firstDayOfWeek) throws IOException {
    asWriter.writeTagWithContent(TAG_FIRST_DAY_OF_WEEK, firstDayOfWeek);
  }
}

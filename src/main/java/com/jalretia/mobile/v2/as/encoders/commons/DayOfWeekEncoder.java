/*
 * Writes a list of weekdays under a tag fixed at construction, as one integer sum of per-day
 * weights.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.types.DayOfWeek;

import java.io.IOException;
import java.util.List;

public class DayOfWeekEncoder
{
  private final int mTag;

  public DayOfWeekEncoder(int tag)
  {
    this.mTag = tag;
  }

  public void encode(AsWriter writer, List<DayOfWeek> dayOfWeek) throws IOException
  {
    writer.writeTagWithContent(mTag, getValue(dayOfWeek));
  }

  /**
   * Adds rather than ORs: Monday, Wednesday and Friday give 2+8+32=42, LastDayOfMonth adds 127,
   * duplicates count twice, and an empty list gives 0.
   */
  private int getValue(List<DayOfWeek> dayOfWeek) {
    int value = 0;
    for (DayOfWeek dayOfWeekElement : dayOfWeek) {
      switch (dayOfWeekElement) {
        case Sunday:    value += 1;   break;
        case Monday:    value += 2;   break;
        case Tuesday:   value += 4;   break;
        case Wednesday: value += 8;   break;
        case Thursday:  value += 16;  break;
        case Friday:    value += 32;  break;
        case Saturday:  value += 64;  break;
        case LastDayOfMonth: value += 127; break;
        default: throw new RuntimeException();
      }
    }
    return value;
  }

}

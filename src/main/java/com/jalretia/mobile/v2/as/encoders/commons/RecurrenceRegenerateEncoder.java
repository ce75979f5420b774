/*
 * Writes a recurrence regenerate setting as one tag, mapping Not, Daily, Weekly, Monthly and
 * Yearly to 0 through 4.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.types.RecurrenceRegenerate;

import java.io.IOException;

public class RecurrenceRegenerateEncoder {

  private static final int TAG_REGENERATE = 2329;

  public void encode(AsWriter writer, RecurrenceRegenerate regenerate) throws IOException {
    writer.writeTagWithContent(TAG_REGENERATE, getValue(regenerate));
  }

  private int getValue(RecurrenceRegenerate regenerate) {
    switch (regenerate) {
      case Not:
        return 0;
      case Daily:
        return 1;
      case Weekly:
        return 2;
      case Monthly:
        return 3;
      case Yearly:
        return 4;
    }
    // Reached only for a value the switch does not list, and that value throws RuntimeException.
    throw new RuntimeException();
  }
}

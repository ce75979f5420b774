/*
 * Writes a recurrence type as an integer under a tag code given at construction, so one class can
 * serve several tags.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.types.RecurrenceType;

import java.io.IOException;

public class RecurrenceTypeEncoder {
  private final int mTag;

  public RecurrenceTypeEncoder(int tag) {
    mTag = tag;
  }

  public void encode(AsWriter writer, RecurrenceType recurrenceType) throws IOException {
    writer.writeTagWithContent(mTag, getValue(recurrenceType));
  }

  private int getValue(RecurrenceType recurrenceType) {
    // The codes are not in case order: DAILY 0, WEEKLY 1, MONTHLY 2, MONTHLY_NTH_DAY 3, YEARLY 5
    // and YEARLY_NTH_DAY 6, so 4 is never produced, and an unlisted type throws RuntimeException.
    switch (recurrenceType) {
      case YEARLY_NTH_DAY:
        return 6;
      case WEEKLY:
        return 1;
      case DAILY:
        return 0;
      case MONTHLY:
        return 2;
      case MONTHLY_NTH_DAY:
        return 3;
      case YEARLY:
        return 5;
    }
    throw new RuntimeException();
  }
}

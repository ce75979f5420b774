/*
 * Writes an event's free/busy status as a numeric text element in calendar code page 0x04.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.openzal.zal.calendar.FreeBusyStatus;

public class BusyStatusEncoder
{
  private final static int TAG_BUSYSTATUS = 0x0400 + 13;

  public void encode(AsWriter asWriter, FreeBusyStatus status)
      throws IOException
  {
    asWriter.writeTagWithContent(TAG_BUSYSTATUS, getValue(status));
  }

  private int getValue(FreeBusyStatus status)
  {
    switch (status)
    {
      // Free and NoData both map to 0, and the other values map to 1 through 3; any other value
      // throws.
      case Free:
      case NoData:
        return 0;
      case BusyTentative:
        return 1;
      case Busy:
        return 2;
      case BusyUnavailable:
        return 3;
    }
    throw new RuntimeException();
  }
}

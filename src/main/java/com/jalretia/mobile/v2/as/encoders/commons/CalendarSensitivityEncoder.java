/*
 * Writes an event's sensitivity as a numeric text element in the calendar code page.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.openzal.zal.calendar.Sensitivity;

public class CalendarSensitivityEncoder
{
  private final static int TAG_SENSITIVITY = 0x0400 + 37;

  public void encode(AsWriter asWriter, Sensitivity sensitivity)
      throws IOException
  {
    asWriter.writeTagWithContent(TAG_SENSITIVITY, getValue(sensitivity));
  }

  /**
   * Returns a char holding 0 to 3, which widens to int at the writer call, so the element text is
   * a digit such as "2".
   */
  private char getValue(Sensitivity value)
  {
    switch (value)
    {
      case PUBLIC:
        return 0;
      case PERSONAL:
        return 1;
      case PRIVATE:
        return 2;
      case CONFIDENTIAL:
        return 3;
    }
    throw new RuntimeException();
  }
}

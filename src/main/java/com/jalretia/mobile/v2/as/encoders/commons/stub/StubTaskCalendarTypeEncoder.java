/*
 * Implements the task calendar type encoder with an empty method. Unlike
 * TaskCalendarTypeEncoder140, it never throws for non-Gregorian types and writes nothing.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.TaskCalendarTypeEncoder;
import com.jalretia.mobile.v2.as.events.types.CalendarType;

import java.io.IOException;

public
class StubTaskCalendarTypeEncoder implements TaskCalendarTypeEncoder
{
  @Override
  public void encode(AsWriter writer, CalendarType calendarType) throws IOException
  {

  }
}

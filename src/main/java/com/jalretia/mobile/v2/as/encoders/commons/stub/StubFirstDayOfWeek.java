/*
 * Implements the first-day-of-week encoder with an empty method, so the given day never appears in
 * the output.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.FirstDayOfWeekEncoder;

import java.io.IOException;

public
class StubFirstDayOfWeek implements FirstDayOfWeekEncoder
{
  @Override
  public void encode(final AsWriter asWriter, final int firstDayOfWeek) throws IOException
  {

  }
}

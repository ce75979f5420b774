/*
 * Implements the leap-month encoder with a method that ignores its flag and writes nothing to the
 * writer.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.IsLeapMonthEncoder;

import java.io.IOException;

public
class StubIsLeapMonthEncoder implements IsLeapMonthEncoder
{
  @Override
  public void encode(AsWriter writer, boolean isLeapMonth) throws IOException
  {

  }
}

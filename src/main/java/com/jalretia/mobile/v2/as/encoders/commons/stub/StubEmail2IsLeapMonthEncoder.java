/*
 * Implements the leap-month encoder as a no-op: the boolean argument is ignored and no tag is
 * written.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.Email2IsLeapMonthEncoder;

import java.io.IOException;

public
class StubEmail2IsLeapMonthEncoder implements Email2IsLeapMonthEncoder
{
  @Override
  public void encode(AsWriter writer, boolean isleapMonth) throws IOException
  {

  }
}

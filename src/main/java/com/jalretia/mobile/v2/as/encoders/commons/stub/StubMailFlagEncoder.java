/*
 * Implements the mail flag encoder with an empty method, so the flag value is dropped and no tag
 * is written.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.MailFlagEncoder;

import java.io.IOException;

public
class StubMailFlagEncoder implements MailFlagEncoder
{
  @Override
  public void encode(AsWriter writer, boolean flag) throws IOException
  {

  }
}

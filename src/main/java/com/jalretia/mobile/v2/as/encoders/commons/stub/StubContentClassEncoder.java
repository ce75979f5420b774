/*
 * Implements the content class encoder with an empty method, so the meeting-response flag is
 * ignored and no tag is written.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.ContentClassEncoder;

import java.io.IOException;

public
class StubContentClassEncoder implements ContentClassEncoder
{
  @Override
  public void encode(AsWriter writer, boolean hasMeetingResponse) throws IOException
  {
    //Stub
  }
}

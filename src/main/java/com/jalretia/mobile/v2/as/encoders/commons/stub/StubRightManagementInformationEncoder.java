/*
 * Implements the rights-management information encoder through its method named encoder, which
 * ignores the event and writes nothing to the writer.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.RightManagementInformationEncoder;
import com.jalretia.mobile.v2.as.events.RightManagementInformationEvent;

import java.io.IOException;

public
class StubRightManagementInformationEncoder implements RightManagementInformationEncoder
{
  @Override
  public void encoder(final AsWriter writer, final RightManagementInformationEvent event)
    throws IOException
  {

  }
}

//EOF

/*
 * Implements the rights-management license encoder with an empty method, so the license event
 * produces no output.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.RightManagementLicenseEncoder;
import com.jalretia.mobile.v2.as.events.RightManagementLicenseEvent;

import java.io.IOException;

public
class StubRightManagementLicenseEncoder implements RightManagementLicenseEncoder
{
  @Override
  public void encode(final AsWriter writer, final RightManagementLicenseEvent event)
    throws IOException
  {

  }
}

//EOF

/*
 * Implements the rights-management template encoder as a no-op in both forms: the single-event
 * overload and the list overload each write nothing, whether the list is empty or not.
 */
package com.jalretia.mobile.v2.as.encoders.commons.stub;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.RightManagementTemplateEncoder;
import com.jalretia.mobile.v2.as.events.RightManagementTemplateEvent;

import java.io.IOException;
import java.util.List;

public
class StubRightManagementTemplateEncoder implements RightManagementTemplateEncoder
{
  @Override
  public void encode(final AsWriter writer, final RightManagementTemplateEvent event)
    throws IOException
  {

  }

  @Override
  public void encode(final AsWriter writer, final List<RightManagementTemplateEvent> events)
    throws IOException
  {

  }
}

//EOF

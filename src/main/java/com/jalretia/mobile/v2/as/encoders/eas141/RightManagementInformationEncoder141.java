/*
 * Writes the rights-management information element by wrapping the template list encoding in a
 * RIGHTS_INFORMATION tag. It does this only when the event carries at least one template, and
 * hands the list to RightManagementTemplateEncoder141.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.RightManagementInformationEncoder;
import com.jalretia.mobile.v2.as.events.RightManagementInformationEvent;

import java.io.IOException;

public class RightManagementInformationEncoder141 implements RightManagementInformationEncoder {

  private static final int RIGHTS_INFORMATION = 0x122B;

  private RightManagementTemplateEncoder141 mRightManagementTemplateEncoder141;

  @Inject
  public RightManagementInformationEncoder141(
    final RightManagementTemplateEncoder141 rightManagementTemplateEncoder141) {
    mRightManagementTemplateEncoder141 = rightManagementTemplateEncoder141;
  }

  @Override
  public void encoder(AsWriter writer, RightManagementInformationEvent event) throws IOException {
    // An empty template list writes nothing at all, not even an empty wrapper. The open tag and
    // writeEndTag are kept inside this branch so they always pair up.
    if (!event.getTemplateEvents().isEmpty()) {
      writer.writeTagWithContent(RIGHTS_INFORMATION);
      mRightManagementTemplateEncoder141.encode(writer, event.getTemplateEvents());
      writer.writeEndTag();
    }
  }
}

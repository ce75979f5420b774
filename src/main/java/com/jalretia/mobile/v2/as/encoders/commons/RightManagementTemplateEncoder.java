/*
 * Declares how rights-management templates are written to an AsWriter, either one template at a
 * time or a whole list through the second overload.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.RightManagementTemplateEvent;

import java.io.IOException;
import java.util.List;

public interface RightManagementTemplateEncoder {
  void encode(AsWriter writer, RightManagementTemplateEvent template) throws IOException;
  void encode(AsWriter writer, List<RightManagementTemplateEvent> templates) throws IOException;
}

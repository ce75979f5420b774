/*
 * Writes rights-management templates. The list overload opens a Get element and a RightsTemplates
 * element inside it, and writes each template through the single-template overload. The
 * single-template overload writes a template's optional ID, name and description and closes it.
 * The list overload then closes both wrappers.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.RightManagementTemplateEncoder;
import com.jalretia.mobile.v2.as.events.RightManagementTemplateEvent;

import java.io.IOException;
import java.util.List;

public class RightManagementTemplateEncoder141 implements RightManagementTemplateEncoder {

  private static final int GET = 0x1207;
  private static final int RIGHTS_TEMPLATES = 0x1806;
  private static final int RIGHT_TEMPLATE = 0x1807;
  private static final int TEMPLATE_NAME = 0x1815;
  private static final int TEMPLATE_ID = 0x1814;
  private static final int TEMPLATE_DESCRIPTION = 0x1816;

  /**
   * Each child is written only when present, so a template with no values becomes an empty
   * RIGHT_TEMPLATE element.
   */
  @Override
  public void encode(final AsWriter writer, final RightManagementTemplateEvent event) throws IOException {
    writer.writeTagWithContent(RIGHT_TEMPLATE);

    if (event.getID().hasValue()) {
      writer.writeTagWithContent(TEMPLATE_ID, event.getID().getValue());
    }
    if (event.getName().hasValue()) {
      writer.writeTagWithContent(TEMPLATE_NAME, event.getName().getValue());
    }
    if (event.getDescription().hasValue()) {
      writer.writeTagWithContent(TEMPLATE_DESCRIPTION, event.getDescription().getValue());
    }

    writer.writeEndTag();
  }

  /**
   * An empty list still writes both wrappers, empty. The two end tags close RIGHTS_TEMPLATES first
   * and then GET, matching the nesting.
   */
  @Override
  public void encode(final AsWriter writer, final List<RightManagementTemplateEvent> events) throws IOException {
    writer.writeTagWithContent(GET);

    writer.writeTagWithContent(RIGHTS_TEMPLATES);
    for (RightManagementTemplateEvent event : events) {
      encode(writer, event);
    }

    writer.writeEndTag();
    writer.writeEndTag();
  }
}

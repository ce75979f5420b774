/*
 * Writes one rights-license element with every optional license field that the event has a value
 * for, each under its own tag, then closes the element. Fields without a value are left out rather
 * than written empty. The output order follows the statements, not the tag numbers: for example,
 * EXPORT_ALLOWED 0x1810 comes before EXTRACT_ALLOWED 0x180E.
 */
package com.jalretia.mobile.v2.as.encoders.eas141;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.RightManagementLicenseEncoder;
import com.jalretia.mobile.v2.as.events.RightManagementLicenseEvent;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;

/**
 * There are no instance fields, so the singleton can be shared across requests.
 */
@Singleton
public class RightManagementLicenseEncoder141 implements RightManagementLicenseEncoder {

  private static final int RIGHTS_LICENSE = 0x1808;
  private static final int CONTENT_EXPIRYDATE = 0x1813;
  private static final int CONTENT_OWNER = 0x1817;
  private static final int EDIT_ALLOWED = 0x1809;
  private static final int EXPORT_ALLOWED = 0x1810;
  private static final int EXTRACT_ALLOWED = 0x180E;
  private static final int FORWARD_ALLOWED = 0x180C;
  private static final int MODIFY_RECIPIENTS_ALLOWED = 0x180D;
  private static final int OWNER = 0x1812;
  private static final int PRINT_ALLOWED = 0x180F;
  private static final int PROG_ACCESS_ALLOWED = 0x1811;
  private static final int REPLY_ALL_ALLOWED = 0x180B;
  private static final int REPLY_ALLOWED = 0x180A;
  private static final int TEMPLATE_DESCRIPTION = 0x1816;
  private static final int TEMPLATE_ID = 0x1814;
  private static final int TEMPLATE_NAME = 0x1815;

  @Override
  public void encode(final AsWriter writer, final RightManagementLicenseEvent event) throws IOException {
    // Opens the license element; the writeEndTag at the end closes it, so every optional child
    // must be written between the two.
    writer.writeTagWithContent(RIGHTS_LICENSE);

    if (event.getContentExpiryDate().hasValue()) {
      // The expiry date's epoch milliseconds are passed to UTCDateFormatter for formatting.
      writer.writeTagWithContent(CONTENT_EXPIRYDATE, new UTCDateFormatter(event.getContentExpiryDate().getValue().getTime(), true).formatUTCDate());
    }
    // Each remaining field follows the same pattern: the hasValue check guards getValue, and the
    // value goes to the AsWriter overload that matches its type.
    if (event.getContentOwner().hasValue()) {
      writer.writeTagWithContent(CONTENT_OWNER, event.getContentOwner().getValue());
    }
    if (event.getEditAllowed().hasValue()) {
      writer.writeTagWithContent(EDIT_ALLOWED, event.getEditAllowed().getValue());
    }
    if (event.getExportAllowed().hasValue()) {
      writer.writeTagWithContent(EXPORT_ALLOWED, event.getExportAllowed().getValue());
    }
    if (event.getExtractAllowed().hasValue()) {
      writer.writeTagWithContent(EXTRACT_ALLOWED, event.getExtractAllowed().getValue());
    }
    if (event.getForwardAllowed().hasValue()) {
      writer.writeTagWithContent(FORWARD_ALLOWED, event.getForwardAllowed().getValue());
    }
    if (event.getModifyRecipientsAllowed().hasValue()) {
      writer.writeTagWithContent(MODIFY_RECIPIENTS_ALLOWED, event.getModifyRecipientsAllowed().getValue());
    }
    if (event.getOwner().hasValue()) {
      writer.writeTagWithContent(OWNER, event.getOwner().getValue());
    }
    if (event.getPrintAllowed().hasValue()) {
      writer.writeTagWithContent(PRINT_ALLOWED, event.getPrintAllowed().getValue());
    }
    if (event.getProgrammaticAccessAllowed().hasValue()) {
      writer.writeTagWithContent(PROG_ACCESS_ALLOWED, event.getProgrammaticAccessAllowed().getValue());
    }
    if (event.getReplyAllAllowed().hasValue()) {
      writer.writeTagWithContent(REPLY_ALL_ALLOWED, event.getReplyAllAllowed().getValue());
    }
    if (event.getReplyAllowed().hasValue()) {
      writer.writeTagWithContent(REPLY_ALLOWED, event.getReplyAllowed().getValue());
    }
    // These three template tags have the same numbers as the ones in
    // RightManagementTemplateEncoder141, so changing one set would split them.
    if (event.getTemplateDescription().hasValue()) {
      writer.writeTagWithContent(TEMPLATE_DESCRIPTION, event.getTemplateDescription().getValue());
    }
    if (event.getTemplateId().hasValue()) {
      writer.writeTagWithContent(TEMPLATE_ID, event.getTemplateId().getValue());
    }
    if (event.getTemplateName().hasValue()) {
      writer.writeTagWithContent(TEMPLATE_NAME, event.getTemplateName().getValue());
    }

    // Always runs, so a license with no values still produces an empty but closed element.
    writer.writeEndTag();
  }
}

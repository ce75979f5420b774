/*
 * Writes an email's attachments as an Attachments wrapper holding one Attachment element per
 * entry. Each entry carries its reference, method code, size, file name and, when present, a
 * content id.
 */
package com.jalretia.mobile.v2.as.encoders.eas25;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.EmailAttachmentsEncoder;
import com.jalretia.mobile.v2.as.events.data.AttachmentEventData;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

public class EmailAttachmentsEncoder25 implements EmailAttachmentsEncoder
{
  private static final int TAG_ATTACHMENT = 517;
  private static final int TAG_ATTACHMENTS = 518;
  private static final int TAG_ATTACHMENT_NAME = 519;
  private static final int TAG_ATTACHMENT_SIZE = 520;
  private static final int TAG_ATTACHMENT_OID = 521;
  private static final int TAG_ATTACHMENT_METHOD = 522;
  private static final int TAG_ATTACHMENT_DISPLAY_NAME = 528;

  @Override
  public void encode(AsWriter writer, EmailEventData syncCommand) throws IOException {
    // Nothing is written unless the event reports attachment data.
    if (syncCommand.hasAttachmentDataEvent()) {
      writer.writeTagWithContent(TAG_ATTACHMENTS);
      for (AttachmentEventData attachment : syncCommand.getAttachmentData()) {
        writer.writeTagWithContent(TAG_ATTACHMENT);
        writer.writeTagWithContent(TAG_ATTACHMENT_NAME, attachment.getAttachmentReference());
        // Element order inside each attachment is fixed: name, method, size, display name, then
        // the optional content id, before the entry is closed.
        writer.writeTagWithContent(TAG_ATTACHMENT_METHOD, resolveMethod(attachment.getMethod()));
        writer.writeTagWithContent(TAG_ATTACHMENT_SIZE, attachment.getAttachmentSize().intValue());
        writer.writeTagWithContent(TAG_ATTACHMENT_DISPLAY_NAME, attachment.getAttachmentFileName());
        // When the content id is absent, its element is left out rather than written empty.
        if (attachment.getAttachmentContentId().hasValue()) {
          writer.writeTagWithContent(TAG_ATTACHMENT_OID, attachment.getAttachmentContentId().getValue());
        }
        writer.writeEndTag();
      }
      writer.writeEndTag();
    }

  }

  /**
   * Embedded maps to 5, and every other method maps to 1.
   */
  private int resolveMethod(AttachmentEventData.Method method) {
    switch (method) {
      case Embedded:
        return 5;
      default:
        return 1;
    }
  }
}

/*
 * Lists a stored message's attachments for sync: from the parsed MIME parts it keeps filterable
 * attachments not nested in another attachment, then gives each a file name, an account/item/part
 * reference, a size, an optional content ID and an Attachment, Embedded or Inline method.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.mobile.NestedPartIdExtractor;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.AttachmentEventData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.mime.MimeMessageSyncHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.MPartInfo;
import org.openzal.zal.Message;
import org.openzal.zal.Mime;

public class AttachmentExtractor
{
  public List<AttachmentEventData> extractInfo(ItemId itemId, Message message) throws IOException, MessagingException
  {
    final MimeMessageSyncHandler mimeMessageSyncHandler = new MimeMessageSyncHandler(message.getMimeMessage());
    List<MPartInfo>              partInfoList           = mimeMessageSyncHandler.getPartList();

    if(partInfoList == null || partInfoList.isEmpty())
    {
      return Collections.emptyList();
    }

    List<AttachmentEventData> attachments = new ArrayList<AttachmentEventData>();
    for(MPartInfo messagePart : partInfoList)
    {
      if(messagePart.isFilterableAttachment())
      {
        // skip parts nested inside another attachment
        MPartInfo tmpParent = messagePart.getParent();
        // String.matches tests the whole disposition as a regular expression, so only an ancestor
        // whose disposition is exactly "attachment" counts; the walk stops there or past the root.
        while(tmpParent != null && ! tmpParent.getDisposition().matches("attachment"))
        {
          tmpParent = tmpParent.getParent();
        }

        // A matching ancestor means the part sits inside another attachment, so it is skipped.
        if(tmpParent != null)
        {
          continue;
        }
      }
      else
      {
        continue;
      }

      String subject = mimeMessageSyncHandler.getSubject();

      String attachmentFilename = messagePart.getFilename();
      // Unnamed parts get generated names: text/plain part 3 becomes "attachment_<item id>_3.txt",
      // application/pdf part 2 of a message with subject "Report" becomes "Report_2.pdf", and a
      // type without a slash gets no extension.
      if(attachmentFilename == null || attachmentFilename.isEmpty())
      {
        String contentType = messagePart.getContentType().toLowerCase();
        if(contentType.startsWith("text/plain"))
        {
          attachmentFilename = "attachment_" + itemId.toString() + "_" + messagePart.getPartNum() + ".txt";
        }
        else if(contentType.contains("/"))
        {
          String extension = contentType.substring(contentType.indexOf('/') + 1);
          attachmentFilename = subject + "_" + messagePart.getPartNum() + "." + extension;
        }
        else
        {
          attachmentFilename = subject + "_" + messagePart.getPartNum();
        }
      }

      // Compared case-insensitively, so WINMAIL.DAT is dropped too.
      if(attachmentFilename.equalsIgnoreCase("winmail.dat"))
      {
        continue;
      }

      AttachmentEventData.Method attachmentType = AttachmentEventData.Method.Attachment;
      // An attached message is renamed to its subject plus .eml, or to a fixed name when its
      // content is not a MimeMessage.
      if (messagePart.getContentType().toLowerCase().startsWith("message/rfc822"))
      {
        attachmentType = AttachmentEventData.Method.Embedded;
        Object messagePartContent = messagePart.getMimePart().getContent();
        if (messagePartContent instanceof MimeMessage)
        {
          MimeMessage embeddedMessage = (MimeMessage) messagePartContent;
          attachmentFilename = Mime.getSubject(embeddedMessage) + ".eml";
        }
        else
        {
          attachmentFilename = "mime-attachment";
        }

      }
      NestedPartIdExtractor partIdExtractor   = new NestedPartIdExtractor();
      String                attachmentReference = partIdExtractor.getPartId(messagePart);

      // This account/item/part form is what AttachmentNameDecoder splits back apart on slashes.
      attachmentReference = message.getMailbox().getAccountId() + '/' + itemId.toString() + '/' + attachmentReference;

      int attachmentSize = messagePart.getMimePart().getSize();

      Optional<String> contentId = new Optional<String>();
      // Inline disposition, and an image with a content ID, override the method chosen above
      // because they are applied afterwards.
      if( "inline".equals(messagePart.getDisposition()))
      {
        attachmentType = AttachmentEventData.Method.Inline;
      }
      if(messagePart.getContentID() != null && !messagePart.getContentID().isEmpty())
      {
        // Angle brackets are stripped: "<logo@x>" becomes "logo@x".
        contentId = new Optional<String>(messagePart.getContentID().replaceAll("[<>]", ""));
        if((messagePart.getContentType() != null) && messagePart.getContentType().contains("image"))
        {
          attachmentType = AttachmentEventData.Method.Inline;
        }

      }
      AttachmentEventData attachment = new AttachmentEventData(attachmentReference, attachmentFilename, attachmentType, attachmentSize, contentId);

      attachments.add(attachment);
    }

    return attachments;
  }
}

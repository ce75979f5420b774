/*
 * Rebuilds a reply or forward as a multipart/mixed message that carries the text of both the
 * stored original and the new message. The merged alternative body comes first, then the
 * original's calendar part if it has one, then the filterable attachments of the original, then
 * those of the new message. The result replaces the new message's content in place, so the
 * caller's newMime object is changed as well as returned.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;
import com.jalretia.mobile.v2.engine.mime.MimeCalendarExtractor;
import com.jalretia.mobile.v2.engine.mime.MimeMergeManager;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.openzal.zal.MPartInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.ParsedMessage;
import org.openzal.zal.ProvisioningImp;

@Singleton
public class InlineMimeMerger implements MimeMerger
{
  private final MimeMergeManager mMimeMergeManager;
  private final MimeProvider     mMimeProvider;

  @Inject
  public InlineMimeMerger(
    MimeMergeManager mimeMergeManager,
    MimeProvider mimeProvider
  )
  {
    mMimeMergeManager = mimeMergeManager;
    mMimeProvider = mimeProvider;
  }

  @Override
  public MimeMessage merge(Mailbox mbox, Optional<ItemId> messageItemId, MimeMessage newMime) throws MimeFixerException
  {
    // Charset handed to the body merge; it falls back to "UTF-8" when the account has no
    // preference set.
    String defaultCharset = mbox.getAccount().getAttr(ProvisioningImp.A_zimbraPrefMailDefaultCharset, "UTF-8");
    // Fetched outside the try block, so a RuntimeException from the provider reaches the caller as
    // is, not wrapped in MimeFixerException.
    MimeMessage originalMessage = mMimeProvider.getMime(mbox, messageItemId.getValue());
    MimeMultipart mixedMultipart = new MimeMultipart("mixed");
    try {
      MimeMultipart multipartAlternative = mMimeMergeManager.getMergeBodyParts(
        originalMessage,
        newMime,
        defaultCharset
      );

      // A Multipart cannot be added straight into another Multipart, so it is wrapped in a body
      // part; adding it first puts the body ahead of every attachment.
      MimeBodyPart wrapperOfMultipartAlternative = new MimeBodyPart();
      wrapperOfMultipartAlternative.setContent(multipartAlternative);
      mixedMultipart.addBodyPart(wrapperOfMultipartAlternative);

      MimeCalendarExtractor mimeCalendarExtractor = new MimeCalendarExtractor(originalMessage);
      if (mimeCalendarExtractor.hasCalendar()) {
        Part part = mimeCalendarExtractor.getCalendarPart();
        // Sets the header on the part taken from the original message, so the invite is carried as
        // an attachment rather than as inline content.
        part.setHeader("Content-Disposition", "attachment");

        // Only a MimeBodyPart can be added as is; any other Part is rebuilt from its data handler.
        if (part instanceof MimeBodyPart) {

          mixedMultipart.addBodyPart((MimeBodyPart) part);
        } else {
          MimeBodyPart calendarPart = new MimeBodyPart();
          calendarPart.setDataHandler(part.getDataHandler());
          calendarPart.setHeader("Content-Type", part.getContentType());
          calendarPart.setHeader("Content-Disposition", "attachment");
          mixedMultipart.addBodyPart(calendarPart);
        }
      }

      // Original attachments go first and then the new message's, so they follow the body and
      // calendar part in that order.
      addAttachmentsToNewMessage(new ParsedMessage(originalMessage, false), mixedMultipart);
      addAttachmentsToNewMessage(new ParsedMessage(newMime, false), mixedMultipart);

      newMime.setContent(mixedMultipart);
      // saveChanges refreshes headers such as Content-Type to match the new multipart before the
      // message is reparsed below.
      newMime.saveChanges();
    }
    catch (Exception e) {
      MimeFixerException ex = new MimeFixerException("Unable to merge mime inline.");
      ex.initCause(e);
      throw ex;
    }
    // Reparses the saved message through ParsedMessage and returns that MimeMessage rather than
    // newMime itself.
    return new ParsedMessage(newMime, false).getMimeMessage();
  }

  private void addAttachmentsToNewMessage(ParsedMessage parsedMessage, MimeMultipart mimeMultiPart) throws MessagingException, IOException
  {
    for (MPartInfo messagePart : parsedMessage.getMessageParts()) {
      if (!messagePart.isFilterableAttachment()) {
        continue;
      }

      // skip parts nested inside an ancestor that is itself an attachment
      MPartInfo tmpParent;
      // Walks up the parents until one has a disposition that matches "attachment" exactly.
      // tmpParent ends up null only when no ancestor is an attachment, so a file inside an
      // attached message stays with that message and is not copied on its own.
      for (tmpParent = messagePart.getParent(); tmpParent != null && !tmpParent.getDisposition().matches("attachment"); tmpParent = tmpParent.getParent())
      {
      }
      if (tmpParent != null) {
        continue;
      }

      MimePart part = messagePart.getMimePart();
      if (part instanceof MimeBodyPart) {
        part.setHeader("Content-Disposition", "attachment");
        // Index getCount() appends at the end, as the other branch does, so attachments keep the
        // order in which the parsed message lists them.
        mimeMultiPart.addBodyPart((MimeBodyPart)part, mimeMultiPart.getCount());
      } else {
        MimeBodyPart newPart = new MimeBodyPart();
        newPart.setDataHandler(part.getDataHandler());
        newPart.setHeader("Content-Type", part.getContentType());
        newPart.setHeader("Content-Disposition", "attachment");
        mimeMultiPart.addBodyPart(newPart);
      }
    }
  }
}

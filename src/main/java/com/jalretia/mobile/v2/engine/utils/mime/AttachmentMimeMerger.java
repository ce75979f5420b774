/*
 * Merges a new MIME message with a stored one. The new content is put into a multipart, and the
 * original message, fetched through the MimeProvider, is appended to it as a message/rfc822
 * attachment. newMime is changed in place and returned, and any exception on the way is rethrown
 * as a MimeFixerException with the cause attached.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.openzal.zal.Mailbox;
import org.openzal.zal.Mime;

public class AttachmentMimeMerger implements MimeMerger
{
  private final MimeProvider mMimeProvider;

  public AttachmentMimeMerger(
      MimeProvider mimeProvider
  )
  {
    mMimeProvider = mimeProvider;
  }

  @Override
  public MimeMessage merge(
      Mailbox mailbox,
      Optional<ItemId> messageItemId,
      MimeMessage newMime
  ) throws MimeFixerException
  {
    try
    {
      MimeMultipart mimeMultiPart;
      final String contentType = newMime.getContentType();
      // A non-multipart body becomes the only part of a new multipart/alternative, so there is a
      // container to append the attachment to.
      if (contentType.toLowerCase().startsWith("multipart/"))
      {
        mimeMultiPart = Mime.getMultipartContent(newMime, contentType);
      }
      else
      {
        mimeMultiPart = new MimeMultipart("alternative");
        final MimeBodyPart mimeBodyPart = new MimeBodyPart();
        mimeBodyPart.setContent(newMime.getContent(), newMime.getContentType());
        mimeMultiPart.addBodyPart(mimeBodyPart);
      }

      final MimeMessage originalMimeMessage = mMimeProvider.getMime(mailbox, messageItemId.getValue());

      MimeBodyPart mimeBodyPart = new MimeBodyPart();
      mimeBodyPart.setHeader("Content-Disposition", "attachment");
      mimeBodyPart.setHeader("Content-Type", "message/rfc822");
      mimeBodyPart.setContent(originalMimeMessage, "message/rfc822");

      // Inserting at index getCount() appends, so the original comes after all the new parts.
      mimeMultiPart.addBodyPart(mimeBodyPart, mimeMultiPart.getCount());

      newMime.setContent(mimeMultiPart);
      // Regenerates the message headers to match the new multipart content.
      newMime.saveChanges();
    }
    catch (Exception e)
    {
      MimeFixerException ex = new MimeFixerException("Unable to attach old mime.");
      ex.initCause(e);
      throw ex;
    }

    return newMime;
  }
}

/*
 * Looks up the Content-Type header of either the whole message or one of its nested MIME parts.
 * Part "0" reads the top-level header without expanding the message. Any other id is searched for
 * in the expanded message, and the result is unfolded into a single line.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.openzal.zal.Message;
import org.openzal.zal.Mime;

/**
 * The content type of one body part of a message, by the part id of an attachment reference;
 * part "0" is the message itself. An unknown part gives IOException.
 */
public class ContentTypeGetter
{
  public String getContentType(Message message, String partId) throws MessagingException, IOException
  {
    MimeMessage mimeMessage = message.getMimeMessage();
    // Part "0" is answered from the message's own header, so the message is never expanded for it.
    if( "0".equals(partId) )
    {
      // unfold removes the line breaks of a folded header, so a Content-Type spread over several
      // header lines comes back as one line.
      return MimeUtility.unfold(mimeMessage.getContentType());
    }
    MimePart part = Mime.getMimePart(Mime.expandMessage(mimeMessage), partId);
    if( part == null )
    {
      throw new IOException("Cannot find attachment " + partId);
    }
    return MimeUtility.unfold(part.getContentType());
  }
}

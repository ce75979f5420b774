/*
 * Parses a MIME message from a stream and removes every body part whose content type contains
 * "x-zimbra". It searches each nesting level, recursing into multipart parts and into attached
 * message/rfc822 messages. The message is then re-saved, and afterwards its original Message-ID is
 * written back, because JavaMail's saveChanges assigns a new one.
 */
package com.jalretia.mobile.v2.engine.mime;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ZimbraSpecificPartStripper
{
  public MimeMessage stripZimbraParts(InputStream inputStream) throws IOException, MessagingException
  {
    MimeMessage mimeMessage = new MimeMessage(null, inputStream);

    removePart(mimeMessage.getContent());
    // The ID is read before saveChanges so that the value from the input can be restored
    // afterwards.
    String messageId = mimeMessage.getMessageID();

    mimeMessage.saveChanges();

    mimeMessage.setHeader("Message-ID", messageId);

    return mimeMessage;
  }

  private void removePart(Object part) throws IOException, MessagingException
  {
    if( part instanceof MimeMultipart)
    {
      MimeMultipart multipart = (MimeMultipart) part;
      for (int x = 0; x < multipart.getCount(); x++)
      {
        BodyPart bodyPart = multipart.getBodyPart(x);
        if (bodyPart.getContentType().contains("x-zimbra"))
        {
          multipart.removeBodyPart(x);
          // After removeBodyPart the following parts shift down by one. Stepping x back makes the
          // next iteration read the part that now sits at index x instead of skipping it.
          x--;
        }

        if ( bodyPart.getContentType().equalsIgnoreCase("message/rfc822") )
        {
          removePart(((MimeMessage) bodyPart.getContent()).getContent());
        }

        if (bodyPart.getContentType().startsWith("multipart/"))
        {
          removePart(bodyPart.getContent());
        }
      }
    }
  }

}

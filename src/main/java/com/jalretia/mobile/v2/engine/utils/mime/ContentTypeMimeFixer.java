/*
 * Rebuilds a message whose top-level multipart has parts with a Content-Type header lacking a
 * leading media type, giving such parts an application/octet-stream type. Messages without a data
 * handler, non-multipart messages, content that is not a MimeMultipart, and multiparts with no
 * part needing change are all returned as the same instance. When a part is rewritten, a new
 * message is built carrying only From, the TO, BCC and CC recipients, the subject, the sent date
 * and the new multipart. Every failure is rethrown as a MimeFixerException with its cause.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

/**
 *  Rewrites multipart body parts whose Content-Type has no media type
 *  as application/octet-stream parts.
 */
public class ContentTypeMimeFixer implements MimeFixer
{
  /**
   * Session with empty properties, used only to create the rebuilt messages.
   */
  private static final Session sFakeSession;

  static
  {
    Properties props = new Properties();
    sFakeSession = Session.getInstance(props);
  }

  @Override
  public MimeMessage fix(Context context, MimeMessage mimeMessage) throws MimeFixerException
  {
    try
    {
      final DataHandler dataHandler = mimeMessage.getDataHandler();
      if(dataHandler == null)
      {
        return mimeMessage;
      }

      if(!dataHandler.getContentType().toLowerCase().startsWith("multipart"))
      {
        return mimeMessage;
      }

      final Object content = dataHandler.getContent();
      if(content == null || !(content instanceof MimeMultipart))
      {
        return mimeMessage;
      }

      MimeMultipart originalMultipart = (MimeMultipart) content;
      MimeMultipart returnMultipart = new MimeMultipart();
      boolean returnNew = false;

      final int size = originalMultipart.getCount();
      for(int i=0; i<size; i++)
      {
        BodyPart part = originalMultipart.getBodyPart(i);
        String contentType = part.getContentType();
        // For example "; name=a.bin" fails containsContentType and becomes
        // "application/octet-stream; name=a.bin", since the prefix is prepended and the original
        // parameters are kept. Parts that are not MimePart implementations are copied unchanged.
        if (!containsContentType(contentType) && MimePart.class.isAssignableFrom(part.getClass()))
        {
          returnNew = true;
          contentType = "application/octet-stream" + contentType;
          BodyPart newBodyPart = new MimeBodyPart();
          // The part's body stream is read fully into memory as the new part's data.
          newBodyPart.setDataHandler(
              new DataHandler(new ByteArrayDataSource(part.getInputStream(), contentType))
          );
          returnMultipart.addBodyPart(newBodyPart);
        }
        else
        {
          returnMultipart.addBodyPart(part);
        }
      }

      // With nothing rewritten, the new multipart is dropped and the caller gets the original
      // object.
      if(!returnNew)
      {
        return mimeMessage;
      }

      MimeMessage returnMessage = new MimeMessage(sFakeSession);
      returnMessage.addFrom(mimeMessage.getFrom());
      copyRecipients(mimeMessage, returnMessage);
      returnMessage.setSubject(mimeMessage.getSubject());
      returnMessage.setSentDate(mimeMessage.getSentDate());
      returnMessage.setContent(returnMultipart);
      return returnMessage;
    }
    catch(Exception e)
    {
      MimeFixerException mimeFixerException = new MimeFixerException("Unable to read new mime content");
      mimeFixerException.initCause(e);
      throw mimeFixerException;
    }
  }

  private void copyRecipients(MimeMessage originalMessage, MimeMessage newMessage) throws MessagingException
  {
    Message.RecipientType type = Message.RecipientType.TO;
    newMessage.addRecipients(type, originalMessage.getRecipients(type));

    type = Message.RecipientType.BCC;
    newMessage.addRecipients(type, originalMessage.getRecipients(type));

    type = Message.RecipientType.CC;
    newMessage.addRecipients(type, originalMessage.getRecipients(type));
  }

  // True when a letter appears before the first ';', i.e. the header starts with a media type
  private boolean containsContentType(String contentType)
  {
    // Any character other than a letter or ';' is skipped: "  text/plain" gives true at 't', while
    // ";x=1", "1/2" and "" give false.
    final int len = contentType.length();
    for(int i=0; i<len; i++)
    {
      final char character = contentType.charAt(i);

      if (character == ';')
      {
        return false;
      }

      if (
          !Character.isWhitespace(character) &&
          Character.isLetter(character)
      )
      {
        return true;
      }
    }

    return false;
  }

}

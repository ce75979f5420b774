/*
 * Parses a raw MIME stream into a MimeMessage, turning a parse failure into an unchecked
 * RuntimeException that carries the MessagingException as its cause.
 */
package com.jalretia.mobile.v2.engine.utils.mime;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MimeMessageProvider
{
  /**
   * One Session from empty properties, built once and shared by every instance and every call.
   */
  private static final Session sFakeSession;
  static {
    final Properties props = new Properties();
    sFakeSession = Session.getInstance(props);
  }

  public MimeMessage getMimeMessage(InputStream mimeContent)
  {
    try {
      return new MimeMessage(sFakeSession, mimeContent);
    }
    catch (MessagingException e) {
      RuntimeException exception = new RuntimeException("Unable to parse the Mime message.");
      exception.initCause(e);
      throw exception;
    }
  }
}

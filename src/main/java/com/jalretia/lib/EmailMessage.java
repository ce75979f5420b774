/*
 * Holds one MIME mail message, either built here as a UTF-8 plain-text mail from a sender,
 * recipients, body and subject, or wrapped as given. Sending code reads it back through
 * getMimeMessage and getAllRecipients.
 */
package com.jalretia.lib;

import com.jalretia.utils.PackageVendor;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.MailSession;
import org.openzal.zal.Mime;

public class EmailMessage
{
  private final MimeMessage         mMimeMessage;
  private final PackageVendor mPackageVendor;

  /**
   * Each recipient string is parsed into an address, so a malformed one throws before the message
   * is filled in.
   */
  public EmailMessage(String from, String[] to, String text, String subject)
    throws javax.mail.MessagingException, UnsupportedEncodingException
  {
    mPackageVendor = PackageVendor.sInstance;
    mMimeMessage = Mime.buildFixedMimeMessage(MailSession.getSession());
    InternetAddress[] recipients = new InternetAddress[to.length];

    for (int i = 0; i < to.length; i++) {
      recipients[i] = new InternetAddress(to[i]);
    }

    InternetAddress fromAddr = new InternetAddress(from);
    // The sender's display name becomes the vendor's commercial name, whatever personal name the
    // from string held.
    fromAddr.setPersonal( mPackageVendor.getCommercialName() );
    mMimeMessage.setFrom(fromAddr);
    mMimeMessage.setText(text, "utf8");
    mMimeMessage.setSubject(subject, "utf8");
    mMimeMessage.addRecipients(Message.RecipientType.TO, recipients);
    mMimeMessage.setSentDate(new Date());
    // Writes the headers derived from the content set above, so the message can be sent as it is.
    mMimeMessage.saveChanges();
  }

  /**
   * Takes the message as it stands, and no headers are set or saved here.
   */
  public EmailMessage(MimeMessage message)
  {
    mPackageVendor = PackageVendor.sInstance;
    mMimeMessage = message;
  }

  public Address[] getAllRecipients() throws MessagingException
  {
    return mMimeMessage.getAllRecipients();
  }

  public MimeMessage getMimeMessage()
  {
    return mMimeMessage;
  }

  public void setRecipient(
    Message.RecipientType type,
    InternetAddress address
  ) throws MessagingException
  {
    // Replaces any recipients of this type with this single address.
    mMimeMessage.setRecipient(type, address);
  }

}
